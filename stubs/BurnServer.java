/*
 * Stand-in for the burn server and its CD/DVD writer, which these machines lack. It is not the
 * real server: it does the file work of each command of the line protocol on a folder ROOT, so
 * that the client's jobs can run here and their results be read on disk. ROOT/disc is the disc
 * being prepared, a SERVERPATH /x/y is ROOT/x/y, tracks become ROOT/disc/trackNN.TYPE, blank
 * empties ROOT/disc, copy copies ROOT/source to ROOT/copy1..N and burn appends its options to
 * ROOT/burn.log.
 *
 * Start: java -cp target/classes BurnServer PORT ROOT (loopback only, one client at a time).
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BurnServer {
    /**
     * a refused request; its message is the reason in the ERROR reply
     */
    static class Refusal extends Exception {
        Refusal(String reason) {
            super(reason);
        }
    }

    private final File root, disc;
    private InputStream in;
    /**
     * the file being sent in parts, between putFileStart and putFileEnd
     */
    private File partFile;
    private OutputStream partStream;
    /**
     * the last track, which putTrack continue appends to
     */
    private File lastTrack;

    BurnServer(File root) throws IOException {
        this.root = root.getCanonicalFile();
        disc = new File(this.root, "disc");
        disc.mkdirs();
        File verifier = new File(this.root, "Server/MD5Verify.jar");
        verifier.getParentFile().mkdirs();
        if (!verifier.exists())
            verifier.createNewFile();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java BurnServer PORT ROOT");
            System.exit(1);
        }
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        File root = new File(args[1]);
        System.out.println("BurnServer stand-in on port " + server.getLocalPort() + ", ROOT " + root);
        while (true) {
            try (Socket socket = server.accept()) {
                new BurnServer(root).serve(socket.getInputStream(), socket.getOutputStream());
            } catch (IOException ex) {
                System.out.println("BurnServer: " + ex);
            }
        }
    }

    void serve(InputStream input, OutputStream out) throws IOException {
        in = new java.io.BufferedInputStream(input);
        String line;
        while ((line = readLine()) != null) {
            String reply;
            try {
                reply = execute(split(line));
            } catch (Refusal ex) {
                reply = "ERROR " + ex.getMessage();
            } catch (IOException ex) {
                reply = "ERROR " + ex;
            }
            System.out.println(line.length() > 200 ? line.substring(0, 200) + "..." : line);
            System.out.println("  " + reply);
            out.write((reply + "\n").getBytes("ISO-8859-1"));
            out.flush();
        }
        if (partStream != null)
            partStream.close();
    }

    /**
     * one request line, one byte a character, or null at the end of the connection
     */
    private String readLine() throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0)
                return line.length() == 0 ? null : line.toString();
            line.append((char)c);
        }
        return line.toString();
    }

    /**
     * the words of the line, split at unescaped spaces, with the escapes undone
     */
    static List<String> split(String line) {
        List<String> words = new ArrayList<String>();
        StringBuilder word = new StringBuilder();
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '\\' && i + 1 < line.length())
                word.append(line.charAt(++i));
            else if (c == ' ') {
                words.add(word.toString());
                word.setLength(0);
            } else
                word.append(c);
        }
        words.add(word.toString());
        return words;
    }

    private String execute(List<String> w) throws IOException, Refusal {
        String command = w.get(0);
        if (command.equals("putFile")) {
            byte[] data = readData(w, 2, 5);
            File file = discFile(w.get(1));
            create(file);
            Files.write(file.toPath(), data);
            finish(file, w.get(3), w.get(4));
        } else if (command.equals("putFileStart")) {
            args(w, 2);
            File file = discFile(w.get(1));
            if (partStream != null)
                partStream.close();
            partStream = null;
            create(file);
            partStream = new FileOutputStream(file);
            partFile = file;
        } else if (command.equals("putFileContinue")) {
            byte[] data = readData(w, 1, 2);
            if (partStream == null)
                throw new Refusal("putFileContinue without putFileStart");
            partStream.write(data);
        } else if (command.equals("putFileEnd")) {
            args(w, 3);
            if (partStream == null)
                throw new Refusal("putFileEnd without putFileStart");
            partStream.close();
            partStream = null;
            finish(partFile, w.get(1), w.get(2));
        } else if (command.equals("linkFile")) {
            args(w, 3);
            File source = serverFile(w.get(1));
            File file = discFile(w.get(2));
            create(file);
            copy(source, file);
        } else if (command.equals("mkdir")) {
            args(w, 4);
            File dir = discFile(w.get(1));
            // the mode is checked but not set, so that the stand-in's disc stays writable
            number(w.get(2), 8);
            long mtime = number(w.get(3), 10);
            if (!dir.isDirectory() && !dir.mkdirs())
                throw new Refusal("cannot make " + w.get(1));
            dir.setLastModified(mtime * 1000);
        } else if (command.equals("putTrack")) {
            byte[] data = readData(w, 2, 3);
            String type = w.get(1);
            if (type.equals("continue")) {
                if (lastTrack == null)
                    throw new Refusal("continue without a track");
                try (OutputStream out = new FileOutputStream(lastTrack, true)) {
                    out.write(data);
                }
            } else
                Files.write(newTrack(type).toPath(), data);
        } else if (command.equals("linkTrack")) {
            args(w, 3);
            File source = serverFile(w.get(1));
            if (!source.isFile())
                throw new Refusal("no file " + w.get(1));
            Files.copy(source.toPath(), newTrack(w.get(2)).toPath());
        } else if (command.equals("blank")) {
            args(w, 4);
            if (!w.get(1).equals("all") && !w.get(1).equals("fast"))
                throw new Refusal("blank mode must be all or fast");
            number(w.get(2), 10);
            delete(disc);
            disc.mkdirs();
            lastTrack = null;
        } else if (command.equals("copy")) {
            args(w, 3);
            number(w.get(1), 10);
            long copies = number(w.get(2), 10);
            File source = new File(root, "source");
            if (!source.isDirectory())
                throw new Refusal("no disc in the reader (" + source + " is missing)");
            for (int i = 1; i <= copies; i++) {
                File copy = new File(root, "copy" + i);
                delete(copy);
                copy(source, copy);
            }
        } else if (command.equals("burn")) {
            String[] files = disc.list();
            if (files == null || files.length == 0)
                throw new Refusal("nothing to burn");
            try (OutputStream log = new FileOutputStream(new File(root, "burn.log"), true)) {
                log.write((String.join(" ", w.subList(1, w.size())) + "\n").getBytes("UTF-8"));
            }
        } else
            throw new Refusal("unknown command " + command);
        return "OK";
    }

    private static void args(List<String> w, int count) throws Refusal {
        if (w.size() < count)
            throw new Refusal("missing argument for " + w.get(0));
    }

    private static long number(String s, int radix) throws Refusal {
        try {
            return Long.parseLong(s, radix);
        } catch (NumberFormatException ex) {
            throw new Refusal("bad number " + s);
        }
    }

    /**
     * Check the arguments and read the LEN bytes of word lenIndex, before anything can be refused
     * for another reason, so that the connection stays in step.
     */
    private byte[] readData(List<String> w, int lenIndex, int count) throws IOException, Refusal {
        if (w.size() <= lenIndex)
            throw new Refusal("missing argument for " + w.get(0));
        long len = number(w.get(lenIndex), 10);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        while (len > 0) {
            int n = in.read(buf, 0, (int)Math.min(buf.length, len));
            if (n < 0)
                throw new IOException("connection closed");
            data.write(buf, 0, n);
            len -= n;
        }
        args(w, count);
        return data.toByteArray();
    }

    /**
     * PATH on the disc; refused when it leaves the disc
     */
    private File discFile(String path) throws IOException, Refusal {
        File file = new File(disc, path).getCanonicalFile();
        if (file.equals(disc) || !file.toPath().startsWith(disc.toPath()))
            throw new Refusal("path leaves the disc: " + path);
        return file;
    }

    /**
     * SERVERPATH under ROOT; refused when it is missing
     */
    private File serverFile(String path) throws IOException, Refusal {
        File file = new File(root, path).getCanonicalFile();
        if (!file.toPath().startsWith(root.toPath()) || !file.exists())
            throw new Refusal("no such file " + path);
        return file;
    }

    /**
     * Make the parent folders and remove what stood at the place of the new file.
     */
    private static void create(File file) throws IOException {
        file.getParentFile().mkdirs();
        delete(file);
    }

    private static void finish(File file, String mode, String mtime) throws IOException, Refusal {
        int bits = (int)number(mode, 8);
        long seconds = number(mtime, 10);
        Set<PosixFilePermission> perms = new HashSet<PosixFilePermission>();
        PosixFilePermission[] all = PosixFilePermission.values();
        // values() runs from OWNER_READ to OTHERS_EXECUTE, the bits from 0400 down to 01
        for (int i = 0; i < all.length; i++)
            if ((bits & (0400 >> i)) != 0)
                perms.add(all[i]);
        Files.setPosixFilePermissions(file.toPath(), perms);
        file.setLastModified(seconds * 1000);
    }

    private File newTrack(String type) throws Refusal {
        if (!Arrays.asList("wav", "mp3", "ogg", "image").contains(type))
            throw new Refusal("unknown track type " + type);
        int number = 1;
        for (String name : disc.list())
            if (name.matches("track\\d\\d\\..*"))
                number = Math.max(number, Integer.parseInt(name.substring(5, 7)) + 1);
        lastTrack = new File(disc, String.format("track%02d.%s", number, type));
        return lastTrack;
    }

    /**
     * Copy a file, or a folder with its content, keeping the modification times.
     */
    private static void copy(File source, File target) throws IOException {
        if (source.isDirectory()) {
            target.mkdirs();
            for (String name : source.list())
                copy(new File(source, name), new File(target, name));
            target.setLastModified(source.lastModified());
        } else
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
    }

    private static void delete(File file) throws IOException {
        File[] files = file.listFiles();
        if (files != null)
            for (File f : files)
                delete(f);
        Files.deleteIfExists(file.toPath());
    }
}
