/*
 * Base of the commands sent to the burn server: one request line, optional raw bytes written by
 * the subclass, one reply line. A command made with a line sends it in run(); subclasses such as
 * PutFiles send their own. status is 0 while all went well.
 */
import java.io.EOFException;
import java.io.IOException;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class Command implements Runnable {
    /**
     * 0 if the command succeeded, 2 if it failed
     */
    int status = 0;
    /**
     * set when the user pressed Cancel on the progress dialog
     */
    volatile boolean cancel = false;
    /**
     * the last reply line of the server
     */
    String lastResult;
    /**
     * the options of the error and info windows
     */
    Object[] okButton = {i18n("OK")};

    private String commandLine;
    private PutDialog dialog;

    Command() {}

    Command(String commandLine) {
        this.commandLine = commandLine;
    }

    /**
     * Run the command and throw a CommandError if it failed.
     */
    void exec() throws CommandError {
        run();
        if (status != 0)
            throw new CommandError();
    }

    /**
     * Send the line, read the reply and throw a CommandError if the server refused it.
     */
    void execCommand(String line) throws IOException, CommandError {
        CDcreator.outStream.writeBytes(line + '\n');
        readResult();
        if (!lastResultOK())
            throw new CommandError();
    }

    /**
     * Show the progress dialog without blocking the running command; Cancel sets cancel.
     */
    void showDialog(final PutDialog dialog) {
        this.dialog = dialog;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                dialog.setVisible(true);
                if (dialog.wasButtonPressed())
                    cancel = true;
            }
        });
    }

    /**
     * Hide the progress dialog; this is no cancel.
     */
    void hideDialog() {
        final PutDialog dialog = this.dialog;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                dialog.setVisible(false);
            }
        });
    }

    /**
     * Show an error or info window.
     */
    void showInfoWin(final JDialog dialog) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                dialog.setVisible(true);
            }
        });
    }

    /**
     * Show the server's last reply in an error window.
     */
    void showLastResult() {
        showInfoWin(new JOptionPane(lastResult, JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION, null, okButton).createDialog(CDcreator.mainWin, i18n("error")));
    }

    static String i18n(String key) {
        return CDcreator.i18n(key);
    }

    boolean lastResultOK() {
        return lastResult != null && (lastResult.equals("OK") || lastResult.startsWith("OK "));
    }

    /**
     * Read one reply line of the server into lastResult.
     */
    void readResult() throws IOException {
        lastResult = CDcreator.inStream.readLine();
        if (lastResult == null)
            throw new EOFException("connection closed");
    }

    public void run() {
        if (commandLine == null)
            return;
        try {
            execCommand(commandLine);
        } catch (Exception ex) {
            status = 2;
        }
    }

    /**
     * Escape spaces and backslashes with a backslash, so that an argument stays one word.
     */
    static String spaceToEsc(String s) {
        return s.replace("\\", "\\\\").replace(" ", "\\ ");
    }
}
