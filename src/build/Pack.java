import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Build step: packs every folder under the source into an archive of the same name in the target,
 * in the format ResourceArchive reads: three big-endian ints (total length with the 12 header
 * bytes, index length, entry count), the index, then the bodies in index order, stored as they
 * are. An index line is a 4-byte big-endian size, the file name and a '\r'.
 */
public class Pack {

    public static void main(String[] args) throws IOException {
        File[] folders = new File(args[0]).listFiles(File::isDirectory);
        new File(args[1]).mkdirs();
        for (File folder : folders) {
            File[] files = folder.listFiles(File::isFile);
            Arrays.sort(files);
            ByteArrayOutputStream index = new ByteArrayOutputStream();
            ByteArrayOutputStream bodies = new ByteArrayOutputStream();
            DataOutputStream indexData = new DataOutputStream(index);
            for (File file : files) {
                byte[] body = Files.readAllBytes(file.toPath());
                if (body.length > Short.MAX_VALUE) {
                    throw new IOException(file + " is over 32767 bytes");
                }
                indexData.writeInt(body.length);
                indexData.write(file.getName().getBytes("UTF-8"));
                indexData.write('\r');
                bodies.write(body);
            }
            DataOutputStream archive = new DataOutputStream(Files.newOutputStream(new File(args[1], folder.getName() + ".pak").toPath()));
            archive.writeInt(12 + index.size() + bodies.size());
            archive.writeInt(index.size());
            archive.writeInt(files.length);
            index.writeTo(archive);
            bodies.writeTo(archive);
            archive.close();
        }
    }
}
