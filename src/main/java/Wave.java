import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * The RIFF/WAVE header of a file; the constructor throws an IOException when the file is no WAVE
 * file.
 */
class Wave {
    Wave(File file) throws IOException {
        byte[] header = new byte[12];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(header);
        }
        String s = new String(header, "ISO-8859-1");
        if (!s.startsWith("RIFF") || !s.endsWith("WAVE"))
            throw new IOException("no WAVE file: " + file);
    }
}
