/*
 * Start of the client and its shared state: connects to the burn server, creates the main window
 * and shows the new-project wizard. Every command goes through outStream and every reply is read
 * from inStream. Texts come from the resource bundle CDcreator; the support flags tell the dialogs
 * what the server's writer can do.
 */
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.URL;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.SwingUtilities;

public class CDcreator {
    /**
     * port of the burn server when none is given on the command line
     */
    static final int DEFAULT_PORT = 7373;

    static MainWin mainWin;
    /**
     * the connection to the burn server: requests are written to outStream, replies read from
     * inStream, one line each
     */
    static DataOutputStream outStream;
    static BufferedReader inStream;
    static Locale locale = Locale.getDefault();

    static boolean DVDplusRWSupport = true;
    static boolean audioCDSupport = true;
    static boolean copySupport = true;
    static boolean overburnSupport = true;
    static boolean verifySupport = true;
    static boolean cdrdao = false;
    static int maxSpeed = 16;
    static int maxCopies = 10;

    /**
     * Translate the specified key; a key the bundle lacks is returned as it is.
     */
    static String i18n(String key) {
        try {
            return ResourceBundle.getBundle("CDcreator", locale).getString(key);
        } catch (MissingResourceException ex) {
            return key;
        }
    }

    /**
     * The resource at the specified path of the class path, or null.
     */
    static URL getURL(String path) {
        return CDcreator.class.getClassLoader().getResource(path);
    }

    static boolean isNetscapeVM() {
        return System.getProperty("java.vendor", "").startsWith("Netscape");
    }

    /**
     * Open the connection to the burn server.
     */
    static void connect(String host, int port) throws IOException {
        Socket socket = new Socket(host, port);
        outStream = new DataOutputStream(socket.getOutputStream());
        inStream = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
    }

    /**
     * Arguments: [HOST [PORT]], this machine and DEFAULT_PORT when left out.
     */
    public static void main(String[] args) throws Exception {
        connect(args.length > 0 ? args[0] : "localhost",
                args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                mainWin = new MainWin();
                mainWin.setVisible(true);
                mainWin.newProject(false);
            }
        });
    }
}
