/*
 * Loads a packed archive into memory and serves its entries by name. The stream holds three 4-byte
 * integers (total length, index length and entry count), then an index of CR-separated lines, each
 * a 4-byte size followed by a name, then all entry bytes back to back. parseEntries turns the
 * index into parallel name, offset and size arrays. indexOf finds an entry so that createImage,
 * readString or getBytes can slice it out of data. load must finish before any lookup; the
 * no-argument constructor leaves the archive empty until load is called.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ResourceArchive {

    private byte[][] entryNames;
    private short[] entrySizes;
    public int[] entryOffsets;
    public byte[] data;
    private int indexLength;
    private int entryCount;
    private int totalLength;
    public boolean loaded;
    public static final byte[] LZSS_SIGNATURE = {10, 11, 12, 33};
    public static final byte[] PACKED_SIGNATURE = {10, 11, 12, 46};

    public ResourceArchive(String resourceName) {
        load(openResource(resourceName));
    }

    public ResourceArchive() {
    }

    /**
     * A null stream or an IOException leaves loaded false.
     */
    public void load(InputStream input) {
        if (input != null) {
            try {
                byte[] header = new byte[4];
                input.read(header);
                totalLength = Game.bytesToInt(header);
                input.read(header);
                indexLength = Game.bytesToInt(header);
                input.read(header);
                entryCount = Game.bytesToInt(header);
                byte[] entries = new byte[indexLength];

                for (int i = 0; i < entries.length; i++) {
                    entries[i] = (byte) input.read();
                }
                parseEntries(entries);
                // totalLength counts the 12 header bytes and the index, so the entry data is what
                // remains: a total of 1000 with an 88-byte index leaves 900.
                data = new byte[totalLength - indexLength - 12];

                for (int i = 0; i < data.length; i++) {
                    data[i] = (byte) input.read();
                }
                input.close();
                input = null;
                System.gc();
                loaded = true;
            } catch (IOException ex) {
                loaded = false;
            }
        }
        System.gc();
    }

    /**
     * Resolves the name through the String class, so names starting with '/' are looked up from
     * the classpath root. A missing resource gives null.
     */
    public static InputStream openResource(String name) {
        Object o = "o";
        InputStream input = null;
        try {
            input = o.getClass().getResourceAsStream(name);
            return input;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns null when the name is absent or the bytes do not decode as an image.
     */
    public Image createImage(String name) {
        Image image = null;
        int index = indexOf(name);
        if (index == -1) {
            return null;
        }
        try {
            image = Image.createImage(data, entryOffsets[index], entrySizes[index]);
            return image;
        } catch (Exception ex) {
            return null;
        }
    }

    public String getText(String key) {
        return readString(indexOf(key));
    }

    public String readString(int index) {
        return Game.decodeUtf8Bytes(data, entryOffsets[index], entrySizes[index]);
    }

    /**
     * Returns a copy of the entry. The copy is decompressed only when its first four bytes match
     * LZSS_SIGNATURE exactly. Anything else, including the PACKED_SIGNATURE case, comes back as
     * the raw copy with its header.
     */
    public byte[] getBytes(String key) {
        int index = indexOf(key);
        byte[] entry = new byte[entrySizes[index]];
        System.arraycopy(data, entryOffsets[index], entry, 0, entry.length);

        int format = 0;
        ByteArrayInputStream input = new ByteArrayInputStream(entry);
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        try {
            byte[] signature = new byte[4];
            input.read(signature);

            // format stays 0 only if bytes 0 to 2 match. Byte 3 then picks 0 for LZSS, 2 for the
            // packed marker or 1 otherwise.
            for (int i = 2; i >= 0; i--) {
                if (signature[i] != LZSS_SIGNATURE[i]) {
                    format = 1;
                }
            }

            if (format == 0 && signature[3] != LZSS_SIGNATURE[3]) {
                if (signature[3] == PACKED_SIGNATURE[3]) {
                    format = 2;
                } else {
                    format = 1;
                }
            }

            if (format == 0) {
                // The signature was already read from input, so decompression starts at the fifth
                // byte.
                decompress(input, output, 0, 1);
                entry = output.toByteArray();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return entry;
    }

    /**
     * Searches in index order and returns the first match. A miss prints a message and returns -1.
     */
    public int indexOf(String name) {
        if (name == null) {
            return -1;
        }

        byte[] bytes = name.getBytes();

        for (int i = 0; i < entryOffsets.length; i++) {
            if (matchesEntry(i, bytes)) {
                return i;
            }
        }
        System.out.println(name + " not found");
        return -1;
    }

    /**
     * Stored names lack the lookup name's first byte, so the lookup's bytes from 1 onward are
     * compared. For example "/a.png" (6 bytes) matches the stored 5-byte "a.png".
     */
    private boolean matchesEntry(int index, byte[] name) {
        int length = name.length;

        if (entryNames[index].length != length - 1) {
            return false;
        }
        for (int i = 1; i < length; i++) {
            if (entryNames[index][i - 1] != name[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each line's first four bytes form a big-endian size, truncated to a short, and the rest of
     * the line is the name. Offsets are running sums of the sizes, so entry i starts where entry i
     * - 1 ends. For example, bytes 0, 0, 1, 44 followed by "a.png" give size 300.
     */
    private void parseEntries(byte[] source) {
        entryNames = new byte[entryCount][];
        entryOffsets = new int[entryCount];
        entrySizes = new short[entryCount];
        int lineStart = 0;
        int index = 0;
        int offset = 0;

        for (int i = 0; i < source.length; i++) {
            // A line is taken only when it has at least one byte after the size. A shorter line
            // leaves lineStart unchanged, so its bytes join the next line.
            if ((source[i] == 13
                    || i == source.length - 1)
                    && i - lineStart - 4 > 0) {
                entrySizes[index] = (short) ((source[lineStart] << 24)
                        | (source[lineStart + 1] << 16)
                        | (source[lineStart + 2] << 8)
                        | (source[lineStart + 3] & 255));

                entryOffsets[index] = offset;
                offset += entrySizes[index];

                int lineLength = (i - lineStart) - 4;
                entryNames[index] = new byte[lineLength];
                for (int j = 0; j < lineLength; j++) {
                    entryNames[index][j] = source[lineStart + 4 + j];
                }
                lineStart = i + 1;
                index++;
            }
        }
        System.gc();
    }

    // LZSS decoder: each flag bit selects a literal byte or a 12-bit offset / 4-bit length back-reference.
    public static final int decompress(ByteArrayInputStream input, ByteArrayOutputStream output, int totalWritten, int streamSize) {
        // The window write position starts at 4096 - 18 = 4078 and the window is zero-filled, so
        // early back-references read zeros.
        int windowSize = 4096;
        int maxMatch = 18;
        int matchThreshold = 2;
        int status = 0;
        int flags = 0;
        int windowPos = 0;
        int repeatPos = 0;
        int repeatLength = 0;
        int reference = 0;
        byte dictionary[] = new byte[windowSize + maxMatch - 1];
        int bytesWritten = 0;

        if (status == 0) {
            windowPos = windowSize - maxMatch;
            flags = 0;
        }

        do {
            // While a back-reference is pending, each pass copies one byte from the window
            // position, wrapping at 4096, to the output and back into the window.
            if (status == 2 && repeatPos <= repeatLength) {
                byte value = dictionary[(reference + repeatPos) & (windowSize - 1)];
                dictionary[windowPos++] = value;
                output.write(value & 0xff);
                totalWritten++;
                windowPos &= windowSize - 1;
                repeatPos++;
                bytesWritten++;
            } else {
                // Each shift uses up one flag bit. Bit 8 comes from the 0xff00 marker, so it
                // clears after eight flag bits are used and a fresh flag byte is read.
                if (((flags >>>= 1) & 0x100) == 0) {
                    int flagByte;
                    if ((flagByte = input.read()) == -1) {
                        break;
                    }
                    flags = flagByte | 0xff00;
                }

                // A set bit means the next byte is a literal, copied to both the output and the
                // window.
                if ((flags & 1) == 1) {
                    int literal;
                    if ((literal = input.read()) == -1) {
                        break;
                    }
                    dictionary[windowPos++] = (byte) literal;
                    windowPos &= windowSize - 1;
                    output.write(literal & 0xff);
                    totalWritten++;
                    bytesWritten++;
                    status = 1;
                    continue;
                }

                // A clear bit means two bytes follow. The low byte plus the high nibble of the
                // second byte give a 12-bit window position, and the low nibble plus 2 gives
                // repeatLength. Copying runs repeatPos from 0 to repeatLength inclusive, so 3 to
                // 18 bytes. For 0x34, 0x12 the position is 0x134 = 308, repeatLength is 4 and five
                // bytes are copied.
                int lowByte;
                int highByte;
                if ((lowByte = input.read()) != -1 && (highByte = input.read()) != -1) {
                    reference = lowByte | ((highByte & 0xf0) << 4);
                    repeatLength = (highByte & 0xf) + matchThreshold;
                    repeatPos = 0;
                    status = 2;
                } else {
                    break;
                }
            }
        } while (true);

        // The loop ends when input runs out. Returns the number of bytes produced, or -1 when none
        // were.
        if (bytesWritten == 0) {
            return -1;
        } else {
            return bytesWritten;
        }
    }
}
