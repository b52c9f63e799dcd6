/*
 * One test for each job of the program, run against the burn-server stand-in.
 */
import static org.junit.Assert.*;

import java.awt.Container;
import java.awt.Dimension;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Random;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.Before;
import org.junit.Test;

/**
 * Each test starts from a fresh server, program, Mode and Options through Gui.start, and treats
 * burn.log under Gui.root as the sign that the burn command arrived.
 */
public class JobsTest {
    /**
     * The main window's title as the tests expect it from the resource bundle; Gui.window matches
     * windows by exact title.
     */
    static final String MAIN = "CD creator";
    /**
     * A new temporary folder per test for local source files, kept apart from Gui.root so that
     * sources and uploaded copies never mix.
     */
    File src;

    @Before
    public void setUp() throws Exception {
        // Returns only once the new-project wizard is showing, so every test begins at the
        // wizard's first step.
        Gui.start();
        src = Files.createTempDirectory("src").toFile();
    }

    /**
     * The generator is seeded with the size, so equal sizes give equal bytes; random(10) holds the
     * same content in every test.
     */
    static byte[] random(int size) {
        byte[] b = new byte[size];
        new Random(size).nextBytes(b);
        return b;
    }

    /** A RIFF/WAVE file of this many data bytes. */
    static byte[] wave(int size) {
        // A 44-byte PCM header: the RIFF size is the file length minus 8 (36 + size), then 2
        // channels, 44100 Hz, 176400 bytes per second (44100 × 2 × 2), 4-byte blocks of 16-bit
        // samples; bytes 8 to 11 spell WAVE, which is what Wave checks.
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + size).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16).putShort((short)1)
            .putShort((short)2).putInt(44100).putInt(176400).putShort((short)4).putShort((short)16)
            .put("data".getBytes()).putInt(size).put(random(size));
        // The buffer was allocated to exactly 44 + size bytes, so the whole backing array is the
        // file; wave(100000) gives 100044 bytes.
        return b.array();
    }

    /**
     * The upload runs on its own thread, so after this returns callers must wait for its results.
     */
    static void burn() throws Exception {
        Gui.click(MAIN, "Burn");
        Gui.click("Burn options", "Continue");
    }

    /** The upload stopped: this later file never arrived and nothing was burnt. */
    static void assertNothingAfter(String name) throws Exception {
        // Nothing marks an upload that has stopped, so the wait gives a wrongly continuing upload
        // time to deliver the later file or the log.
        Thread.sleep(500);
        assertFalse(Gui.disc(name).exists());
        assertFalse(Gui.log().exists());
    }

    static void assertSame(File expected, File actual) throws Exception {
        assertArrayEquals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath()));
    }

    @Test
    public void startShowsMainWindowAndWizard() throws Exception {
        assertTrue(Gui.showing(MAIN));
        assertTrue(Gui.showing("New project"));
    }

    @Test
    public void wizardSetsModeAndOptions() throws Exception {
        // Choosing audio and continuing moves the wizard to its medium step, whose pane must then
        // be at least its preferred size so that its controls fit.
        Gui.click("New project", "Make an audio CD");
        Gui.click("New project", "Continue");
        Container pane = ((JDialog)Gui.window("New project")).getContentPane();
        Dimension wanted = pane.getPreferredSize();
        assertTrue(pane.getWidth() >= wanted.width && pane.getHeight() >= wanted.height);
        for (String button : new String[] {"CD-R", "74/650 MB", "Warn me", "Continue", "OK"})
            Gui.click("New project", button);
        assertTrue(Mode.audioCD());
        assertEquals(650, Mode.mediumSize);
        assertTrue(Options.warnIfNotEmpty);
        assertFalse(Gui.showing("New project"));
    }

    @Test
    public void wizardHelpAndBack() throws Exception {
        // The help page loads on its own thread, so the test polls for its text, about ten seconds
        // at most (200 tries of 50 ms).
        Gui.click("New project", "Help");
        JEditorPane page = Gui.find(Gui.window("New project"), JEditorPane.class, null);
        // the page loads on its own thread
        Gui.waitFor(() -> page.getText().contains("data disc"));
        Gui.click("New project", "Back");
        assertNotNull(Gui.find(Gui.window("New project"), JRadioButton.class, "Store files on a data disc"));
    }

    @Test
    public void blankEmptiesTheDisc() throws Exception {
        // A file already on the disc, which blanking all of it must remove.
        Gui.write(Gui.disc("old.txt"), random(10));
        Gui.wizard("Blank a rewritable disc", "All (the whole disc)");
        Gui.waitFor(() -> Gui.disc("").list().length == 0);
        assertTrue(Gui.showing(MAIN));
    }

    @Test
    public void refusedBlankShowsTheReply() throws Exception {
        // The next reply is read from this line instead of the server, so the blank is refused:
        // the line does not start with OK, and its text must appear in the error window.
        CDcreator.inStream = new java.io.BufferedReader(new java.io.StringReader("ERROR no rewritable disc\n"));
        Gui.wizard("Blank a rewritable disc");
        assertNotNull(Gui.find(Gui.window("Error"), JLabel.class, "ERROR no rewritable disc"));
        // A refused command leaves the program running with its main window open.
        assertTrue(Gui.showing(MAIN));
    }

    @Test
    public void copyMakesCopiesOfTheSource() throws Exception {
        // The server copies from its source folder into copy1, so the copied file must match this
        // one byte for byte.
        File a = Gui.write(new File(Gui.root, "source/a.bin"), random(100));
        Gui.wizard("Copy a disc");
        Gui.click("Burn options", "Continue");
        Gui.waitFor(() -> new File(Gui.root, "copy1/a.bin").exists());
        assertSame(a, new File(Gui.root, "copy1/a.bin"));
    }

    @Test
    public void optionsVolumeIDReachesTheBurn() throws Exception {
        Gui.wizard("Store files on a data disc");
        Gui.add(Gui.write(new File(src, "a.txt"), random(10)));
        Gui.click(MAIN, "Burn");
        JTextField field = Gui.volumeIDField();
        // The field keeps only the first 32 characters, in upper case: "MY BACKUP OF THE YEAR 2026
        // AND M" is exactly 32 long.
        SwingUtilities.invokeAndWait(() -> field.setText("my backup of the year 2026 and more"));
        assertEquals("MY BACKUP OF THE YEAR 2026 AND M", field.getText());
        Gui.click("Burn options", "Continue");
        Gui.waitFor(() -> Gui.log().exists());
        // burnCommand escapes the spaces with backslashes, and the log must still show the ID as
        // one whole value.
        assertTrue(new String(Files.readAllBytes(Gui.log().toPath())).contains("volumeID=MY BACKUP OF THE YEAR 2026 AND M"));
    }

    @Test
    public void dataProjectLandsOnTheDisc() throws Exception {
        File big = Gui.write(new File(src, "dir/sub/big.bin"), random(300000));
        File small = Gui.write(new File(src, "dir/small.txt"), "hello\n".getBytes());
        // An empty folder must still arrive on the disc as a folder.
        new File(src, "dir/empty").mkdirs();
        File boot = Gui.write(new File(src, "boot.img"), random(2048));
        // Placed under the server root and added as the server path "shared", so it is never
        // uploaded from src.
        Gui.write(new File(Gui.root, "shared/s.txt"), random(50));
        Gui.wizard("Store files on a data disc");
        Gui.click(MAIN, "Add files");
        JFileChooser chooser = Gui.find(Gui.window("Open"), JFileChooser.class, null);
        SwingUtilities.invokeAndWait(() -> {
            // Approving on the event thread closes the chooser with APPROVE_OPTION, and addFiles
            // adds both entries under the root.
            chooser.setSelectedFiles(new File[] {new File(src, "dir"), boot});
            chooser.approveSelection();
        });
        Gui.click(MAIN, "Add server path");
        JTextField path = Gui.find(Gui.window("Input"), JTextField.class, null);
        SwingUtilities.invokeAndWait(() -> path.setText("shared"));
        Gui.click("Input", "OK");
        SwingUtilities.invokeAndWait(() -> {
            MainWin w = CDcreator.mainWin;
            // The root's children are dir, boot.img and shared in that order, so index 1 selects
            // boot.img, a leaf, which Boot image accepts.
            w.tree.setSelectionPath(new TreePath(((CDNode)w.root.getChildAt(1)).getPath()));
        });
        Gui.click(MAIN, "Boot image");
        burn();
        Gui.waitFor(() -> Gui.log().exists());
        assertSame(big, Gui.disc("dir/sub/big.bin"));
        assertSame(small, Gui.disc("dir/small.txt"));
        assertSame(boot, Gui.disc("boot.img"));
        assertTrue(Gui.disc("dir/empty").isDirectory());
        assertTrue(Gui.disc("shared/s.txt").exists());
        assertTrue(Gui.disc("MD5Verify.jar").exists());
        File[] sums = Gui.disc("").listFiles((d, n) -> n.endsWith(".md5"));
        byte[] md5 = MessageDigest.getInstance("MD5").digest("hello\n".getBytes());
        // Each line of the checksum list is the hex digest, two spaces and the path on the disc.
        assertTrue(new String(Files.readAllBytes(sums[0].toPath())).contains(PutFiles.bytesToHex(md5) + "  dir/small.txt\n"));
        assertTrue(new String(Files.readAllBytes(Gui.log().toPath())).contains("bootImage=/boot.img"));
    }

    @Test
    public void longNameIsShortened() throws Exception {
        // The 74-character name is too long: Shorten gives 58 n's, then ~1 and the extension, 64
        // characters in all.
        String name = "n".repeat(70) + ".txt";
        File f = Gui.write(new File(src, name), random(10));
        Gui.wizard("Store files on a data disc");
        Gui.add(f);
        burn();
        Gui.click("Warning", "Shorten");
        Gui.waitFor(() -> Gui.log().exists());
        assertSame(f, Gui.disc("n".repeat(58) + "~1.txt"));
    }

    /** A file that has a size but cannot be opened. */
    static File unreadable(File dir, String name) {
        // The file is never written, so opening it fails, while the length of 10 makes it look
        // like a file with content.
        return new File(dir, name) {
            public long length() { return 10; }
        };
    }

    @Test
    public void unreadableFileIsIgnored() throws Exception {
        File f = Gui.write(new File(src, "b.txt"), random(10));
        Gui.wizard("Store files on a data disc");
        // a.txt comes first; Ignore skips it and the upload goes on with b.txt.
        Gui.add(unreadable(src, "a.txt"), f);
        burn();
        Gui.click("Error", "Ignore");
        Gui.waitFor(() -> Gui.log().exists());
        assertFalse(Gui.disc("a.txt").exists());
        assertSame(f, Gui.disc("b.txt"));
    }

    @Test
    public void audioProjectMakesTracks() throws Exception {
        File wav = Gui.write(new File(src, "song.wav"), wave(100000));
        File mp3 = Gui.write(new File(src, "song.mp3"), random(5000));
        Gui.wizard("Make an audio CD");
        Gui.add(wav, mp3);
        burn();
        Gui.waitFor(() -> Gui.log().exists());
        // Tracks are numbered from 01 in tree order and keep each file's extension.
        assertSame(wav, Gui.disc("track01.wav"));
        assertSame(mp3, Gui.disc("track02.mp3"));
    }

    @Test
    public void refusedCommandShowsTheReply() throws Exception {
        Gui.wizard("Store files on a data disc");
        // No such path exists under the server root, so the server refuses it; the upload dialog
        // must close and no burn follows.
        Gui.add(new ServerFile("missing"));
        burn();
        JLabel reply = Gui.find(Gui.window("Error"), JLabel.class, "ERROR no such file missing");
        assertNotNull(reply);
        assertFalse(Gui.showing("Uploading"));
        assertFalse(Gui.log().exists());
    }

    @Test
    public void cancelStopsBeforeTheNextFile() throws Exception {
        File a = Gui.write(new File(src, "a".repeat(70)), random(10));
        File b = Gui.write(new File(src, "b.txt"), random(10));
        Gui.wizard("Store files on a data disc");
        Gui.add(a, b);
        burn();
        // Waiting for the long-name warning makes Cancel arrive while the upload is paused at the
        // first file, which Ignore then lets finish.
        Gui.window("Warning");
        Gui.click("Uploading", "Cancel");
        Gui.click("Warning", "Ignore");
        Gui.waitFor(() -> Gui.disc("a".repeat(70)).exists());
        assertNothingAfter("b.txt");
    }

    @Test
    public void selectionDialogSelectsTheLastItem() throws Exception {
        SelectionDialog[] d = new SelectionDialog[1];
        // The dialog is built on the event thread and passed out through a one-element array;
        // setVisible goes through invokeLater because a modal dialog would block here.
        SwingUtilities.invokeAndWait(() -> {
            d[0] = new SelectionDialog(CDcreator.mainWin, "Pick", "Which one?");
            d[0].addItem("first");
            d[0].addItem("second");
        });
        SwingUtilities.invokeLater(() -> d[0].setVisible(true));
        assertTrue(Gui.find(Gui.window("Pick"), JRadioButton.class, "second").isSelected());
        assertFalse(Gui.find(Gui.window("Pick"), JRadioButton.class, "first").isSelected());
        // The dialog must be centred horizontally on the main window, to within one pixel.
        assertEquals(CDcreator.mainWin.getBounds().getCenterX(), d[0].getBounds().getCenterX(), 1);
        Gui.click("Pick", "OK");
        assertFalse(d[0].isShowing());
    }
}
