/*
 * Builds archives in memory in the layout Pack writes and loads them into ResourceArchive through
 * Phone's reflective make and call. It then checks the lookups by name and the static LZSS decoder
 * against known output.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The archive's index and lookups, and its LZSS decoder, on streams the tests build.
 */
public class ArchiveTest {

    /**
     * Flag bits 1, 1, 1, 0: the literals a, b and c, then a reference to window offset 0xFEE,
     * where the first literal landed, copying 3 + 3 bytes over its own output.
     */
    private static final byte[] LZSS = {0x07, 'a', 'b', 'c', (byte) 0xEE, (byte) 0xF3};

    @BeforeClass
    public static void phone() {
        Phone.start();
    }

    /**
     * This uses the same layout as Pack but without its sort or size check, so each test sets the
     * entry order: index line i holds the length of bodies[i], its name and a '\r'.
     */
    private static byte[] archive(String[] names, byte[][] bodies) throws IOException {
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream indexOut = new DataOutputStream(index);
        for (int i = 0; i < names.length; i++) {
            indexOut.writeInt(bodies[i].length);
            indexOut.write(names[i].getBytes("UTF-8"));
            indexOut.write('\r');
            data.write(bodies[i]);
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(all);
        // The total counts the 12 header bytes; one 5-byte body named "p.m" would give 12 + (4 + 3
        // + 1) + 5 = 25.
        out.writeInt(12 + index.size() + data.size());
        out.writeInt(index.size());
        out.writeInt(names.length);
        index.writeTo(out);
        data.writeTo(out);
        return all.toByteArray();
    }

    private static Object load(byte[] bytes) {
        Object archive = Phone.make("ResourceArchive");
        Phone.call(archive, "load", new ByteArrayInputStream(bytes));
        return archive;
    }

    @Test
    public void indexFindsEntriesByTheirNameWithoutTheLeadingSlash() throws IOException {
        // Four bytes sit ahead of the same stream as LZSS, and the last assertion expects getBytes
        // on this entry to return the nine decoded bytes.
        byte[] packed = new byte[]{10, 11, 12, 33, 0x07, 'a', 'b', 'c', (byte) 0xEE, (byte) 0xF3};
        Object archive = load(archive(new String[]{"a.s", "map.m", "p.m"},
                new byte[][]{"\ufeffhello\r".getBytes("UTF-8"), {5, 6, 7, 8, 9}, packed}));
        // indexOf gives the entry's position in index order, and -1 both for an absent name and
        // for a name without the leading slash.
        assertEquals(0, Phone.call(archive, "indexOf", "/a.s"));
        assertEquals(1, Phone.call(archive, "indexOf", "/map.m"));
        assertEquals(-1, Phone.call(archive, "indexOf", "/b.s"));
        assertEquals(-1, Phone.call(archive, "indexOf", "a.s"));
        // trim strips the '\r' but not U+FEFF, so this passes only if getText drops the byte-order
        // mark itself.
        assertEquals("hello", ((String) Phone.call(archive, "getText", "/a.s")).trim());
        assertArrayEquals(new byte[]{5, 6, 7, 8, 9}, (byte[]) Phone.call(archive, "getBytes", "/map.m"));
        assertArrayEquals("abcabcabc".getBytes(), (byte[]) Phone.call(archive, "getBytes", "/p.m"));
    }

    @Test
    public void anArchiveOver32KiBLoadsWhole() throws IOException {
        // Two 20000-byte bodies make 40000 data bytes, past 32767; reading the last byte of the
        // second entry shows the load did not stop early.
        byte[] body = new byte[20000];
        body[19999] = 7;
        Object archive = load(archive(new String[]{"a.m", "b.m"}, new byte[][]{body, body}));
        assertEquals(7, ((byte[]) Phone.call(archive, "getBytes", "/b.m"))[19999]);
    }

    @Test
    public void decoderCopiesLiteralsAndOverlappingReferences() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Object written = Phone.call(Phone.type("ResourceArchive"), "decompress",
                new ByteArrayInputStream(LZSS), out, 0, 1);
        // Three literals plus the six bytes the reference copies give 9.
        assertEquals(9, written);
        assertEquals("abcabcabc", out.toString());
    }

    @Test
    public void decoderStopsAtAReferenceCutShortAndReportsAnEmptyStream() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Object written = Phone.call(Phone.type("ResourceArchive"), "decompress",
                new ByteArrayInputStream(new byte[]{0x01, 'x', (byte) 0xEE}), out, 0, 1);
        assertEquals(1, written);
        assertEquals("x", out.toString());
        // An empty stream reports -1 rather than 0.
        assertEquals(-1, Phone.call(Phone.type("ResourceArchive"), "decompress",
                new ByteArrayInputStream(new byte[0]), new ByteArrayOutputStream(), 0, 1));
    }
}
