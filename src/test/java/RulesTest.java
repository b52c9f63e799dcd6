/*
 * The rules that the jobs rest on, grouped by class, each through the running program.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import javax.swing.JComboBox;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RulesTest {
    /**
     * The console stream as it was before setUp, kept in a static so that tearDown can put it back
     * after every test.
     */
    static final PrintStream out = System.out;
    /**
     * Everything written to standard output during a test lands here, so a test can search the
     * request lines it contains, such as putFile or putFileStart.
     */
    ByteArrayOutputStream requests = new ByteArrayOutputStream();
    File src;

    @Before
    public void setUp() throws Exception {
        // Autoflush is on, so each line printed is in requests at once, before a test reads it.
        System.setOut(new PrintStream(requests, true));
        Gui.start();
        // Each test gets a new temporary folder, so file names from one test never meet those of
        // another.
        src = Files.createTempDirectory("src").toFile();
    }

    @After
    public void tearDown() {
        System.setOut(out);
        // A test may switch overburn support off; the field is static, so without this reset the
        // later tests would run without it.
        CDcreator.overburnSupport = true;
    }

    /**
     * Writes a file of SIZE random bytes under the test folder and returns it.
     */
    File file(String name, int size) throws Exception {
        return Gui.write(new File(src, name), JobsTest.random(size));
    }

    /**
     * Runs the data-disc wizard, adds the files and starts the burn, in that order.
     */
    void upload(File... files) throws Exception {
        Gui.wizard("Store files on a data disc");
        Gui.add(files);
        JobsTest.burn();
    }

    // PutFiles: long names

    @Test
    public void shortenAllGivesSiblingsUniqueNumbers() throws Exception {
        // Both names share their first 70 characters, so cutting them alone would give the same
        // name twice; the expected ~1 and ~2 keep them apart.
        File a = file("n".repeat(70) + "a.txt", 10), b = file("n".repeat(70) + "b.txt", 20);
        upload(a, b);
        Gui.click("Warning", "Shorten all");
        Gui.waitFor(() -> Gui.log().exists());
        // The expected name has 58 n, then ~1, then .txt: 58 + 2 + 4 = 64 characters.
        JobsTest.assertSame(a, Gui.disc("n".repeat(58) + "~1.txt"));
        JobsTest.assertSame(b, Gui.disc("n".repeat(58) + "~2.txt"));
    }

    @Test
    public void shorteningCountsUtf8Bytes() throws Exception {
        // Each é is two bytes in UTF-8, so this 64-character name is 124 bytes long.
        File f = file("\u00e9".repeat(60) + ".txt", 10);
        upload(f);
        Gui.click("Warning", "Shorten");
        Gui.waitFor(() -> Gui.log().exists());
        // The expected stem of 26 é is 52 bytes, so the cut is measured in bytes, not characters.
        JobsTest.assertSame(f, Gui.disc("\u00e9".repeat(26) + "~1.txt"));
    }

    @Test
    public void neverShortenKeepsAllNamesWithoutAsking() throws Exception {
        File a = file("a".repeat(70), 10), b = file("b".repeat(70), 10);
        upload(a, b);
        Gui.click("Warning", "Never shorten");
        Gui.waitFor(() -> Gui.log().exists());
        JobsTest.assertSame(a, Gui.disc(a.getName()));
        JobsTest.assertSame(b, Gui.disc(b.getName()));
    }

    @Test
    public void cancelAtALongNameStopsTheUpload() throws Exception {
        // b.txt comes after the long name, so the check can tell whether the upload went on past
        // the cancelled warning.
        upload(file("a".repeat(70), 10), file("b.txt", 10));
        Gui.click("Warning", "Cancel");
        JobsTest.assertNothingAfter("b.txt");
    }

    // PutFiles: unreadable files

    @Test
    public void ignoreAllSkipsEveryUnreadableFile() throws Exception {
        File c = file("c.txt", 10);
        // Two unreadable files come before c.txt, and only one Error answer is given, so Ignore
        // all must also cover the second one.
        upload(JobsTest.unreadable(src, "a.txt"), JobsTest.unreadable(src, "b.txt"), c);
        Gui.click("Error", "Ignore all");
        Gui.waitFor(() -> Gui.log().exists());
        JobsTest.assertSame(c, Gui.disc("c.txt"));
        assertFalse(Gui.disc("b.txt").exists());
    }

    @Test
    public void cancelAtAnUnreadableFileStopsTheUpload() throws Exception {
        upload(JobsTest.unreadable(src, "a.txt"), file("b.txt", 10));
        Gui.click("Error", "Cancel");
        JobsTest.assertNothingAfter("b.txt");
    }

    // PutFiles: one command up to the chunk size, parts beyond it

    @Test
    public void aFileOfTheChunkSizeGoesInOneCommand() throws Exception {
        // 65536 bytes is exactly the chunk size, so one putFile request carries the whole file
        // with its length.
        File f = file("a.bin", 65536);
        upload(f);
        Gui.waitFor(() -> Gui.log().exists());
        assertTrue(requests.toString().contains("putFile /a.bin 65536 "));
        JobsTest.assertSame(f, Gui.disc("a.bin"));
    }

    @Test
    public void aFileAboveTheChunkSizeGoesInParts() throws Exception {
        // One byte over the chunk size, so the file must go as putFileStart followed by its parts.
        File f = file("a.bin", 65537);
        upload(f);
        Gui.waitFor(() -> Gui.log().exists());
        assertTrue(requests.toString().contains("putFileStart /a.bin\n"));
        JobsTest.assertSame(f, Gui.disc("a.bin"));
    }

    // PutTracks

    @Test
    public void waveDataIsAWavTrackWhateverItsName() throws Exception {
        // The data is wave content but the name ends in .dat; it must still become the first
        // track, as track01.wav.
        File f = Gui.write(new File(src, "song.dat"), JobsTest.wave(3000));
        Gui.wizard("Make an audio CD");
        Gui.add(f);
        JobsTest.burn();
        Gui.waitFor(() -> Gui.log().exists());
        JobsTest.assertSame(f, Gui.disc("track01.wav"));
    }

    // NewProjectDialog

    @Test
    public void dvdPlusRWForces4482MB() throws Exception {
        Gui.wizard("Store files on a data disc", "DVD+RW");
        assertEquals(4482, Mode.mediumSize);
        assertTrue(Mode.isMedium("DVD+RW"));
    }

    @Test
    public void eightHundredMBNeedsOverburnSupport() throws Exception {
        // With overburn support off, the 90/800 MB choice must be disabled once CD-R is picked.
        CDcreator.overburnSupport = false;
        Gui.click("New project", "Store files on a data disc");
        Gui.click("New project", "Continue");
        Gui.click("New project", "CD-R");
        assertFalse(Gui.find(Gui.window("New project"), JRadioButton.class, "90/800 MB").isEnabled());
    }

    @Test
    public void blankSpeedOnlyForCDRW() throws Exception {
        Gui.click("New project", "Blank a rewritable disc");
        Gui.click("New project", "Continue");
        Gui.click("New project", "DVD+RW");
        // The same combo box is checked before and after the medium changes, so its enabled state
        // must follow the choice.
        JComboBox<?> speed = Gui.find(Gui.window("New project"), JComboBox.class, null);
        assertFalse(speed.isEnabled());
        Gui.click("New project", "CD-RW");
        assertTrue(speed.isEnabled());
    }

    // OptionsDialog

    @Test
    public void cancelKeepsTheOptions() throws Exception {
        Gui.wizard("Store files on a data disc");
        String volumeID = Options.volumeID;
        Gui.click("CD creator", "Burn");
        JTextField field = Gui.volumeIDField();
        // The edit runs on the event thread and is complete before Cancel is clicked.
        SwingUtilities.invokeAndWait(() -> field.setText("other"));
        Gui.click("Burn options", "Cancel");
        assertEquals(volumeID, Options.volumeID);
        // No burn log means no burn was started.
        assertFalse(Gui.log().exists());
    }

    // PutDialog, CDcreator, Command

    @Test
    public void longMessagesLoseTheirMiddle() throws Exception {
        PutDialog d = new PutDialog();
        // The message is 1 + 79 + 1 + 19 = 100 characters long. The expected text keeps the file
        // name whole and cuts the folder to 46 characters plus "...", which gives 70.
        d.setMessage("/" + "d".repeat(79) + "/" + "f".repeat(19));
        assertEquals("/" + "d".repeat(46) + ".../" + "f".repeat(19), d.label.getText());
    }

    @Test
    public void i18nFallsBackToTheKey() {
        assertEquals("74/650 MB", CDcreator.i18n("74/650 MB"));
        // The lower-case key cancel has a translation, Cancel, while 74/650 MB has none and comes
        // back unchanged.
        assertEquals("Cancel", CDcreator.i18n("cancel"));
    }

    @Test
    public void spaceToEscEscapesSpacesAndBackslashes() {
        // In the input, the space turns into "\ " and the single backslash is doubled.
        // BurnServer.split undoes exactly these escapes.
        assertEquals("a\\ b\\\\c", Command.spaceToEsc("a b\\c"));
    }
}
