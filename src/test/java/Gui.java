/*
 * Test helper: starts the burn-server stand-in on a free loopback port and a temporary ROOT,
 * starts the program against it, and finds and presses the buttons of its windows.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

class Gui {
    static File root;

    /** A fresh server and program, with the wizard showing. */
    static void start() throws Exception {
        SwingUtilities.invokeAndWait(() -> { for (Window w : Window.getWindows()) w.dispose(); });
        Mode.type = Mode.DATA;
        Mode.makeImage = true;
        Mode.setMedium("CD-R/RW 80");
        Options.reset();
        Options.speed = 4;
        Options.overburn = false;
        root = Files.createTempDirectory("burnroot").toFile();
        ServerSocket free = new ServerSocket(0);
        String port = "" + free.getLocalPort();
        free.close();
        Thread server = new Thread(() -> {
            try { BurnServer.main(new String[] {port, root.getPath()}); } catch (Exception ex) {}
        });
        server.setDaemon(true);
        server.start();
        for (int i = 0; ; i++) {
            try {
                CDcreator.main(new String[] {"localhost", port});
                break;
            } catch (ConnectException ex) {
                if (i > 100) throw ex;
                Thread.sleep(50);
            }
        }
        window("New project");
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; !condition.call(); i++) {
            if (i > 200) throw new AssertionError("timed out");
            Thread.sleep(50);
        }
    }

    static String title(Window w) {
        return w instanceof Dialog ? ((Dialog)w).getTitle() : w instanceof Frame ? ((Frame)w).getTitle() : null;
    }

    /** The showing window with this title. */
    static Window window(String title) throws Exception {
        Window[] found = new Window[1];
        waitFor(() -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && title.equals(title(w)))
                    found[0] = w;
            return found[0] != null;
        });
        return found[0];
    }

    static boolean showing(String title) {
        for (Window w : Window.getWindows())
            if (w.isShowing() && title.equals(title(w)))
                return true;
        return false;
    }

    /** The showing component of the class whose text is this text (any text for null). */
    static <T extends Component> T find(Container c, Class<T> cls, String text) {
        for (Component child : c.getComponents()) {
            String s = child instanceof AbstractButton ? ((AbstractButton)child).getText()
                : child instanceof JLabel ? ((JLabel)child).getText() : null;
            if (cls.isInstance(child) && child.isShowing() && (text == null || text.equals(s)))
                return cls.cast(child);
            if (child instanceof Container) {
                T t = find((Container)child, cls, text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The volume ID field of the showing burn options. */
    static javax.swing.JTextField volumeIDField() throws Exception {
        return find(find(window("Burn options"), JLabel.class, "Volume ID").getParent(), javax.swing.JTextField.class, null);
    }

    /** Press the button of the window with this text; a modal window it opens may stay open. */
    static void click(String title, String text) throws Exception {
        Window w = window(title);
        AbstractButton b = find(w, AbstractButton.class, text);
        if (b == null) throw new AssertionError("no button " + text + " in " + title);
        SwingUtilities.invokeLater(b::doClick);
        SwingUtilities.invokeAndWait(() -> {});
    }

    /** Take the wizard through its steps with these mode and medium choices, then OK. */
    static void wizard(String mode, String... medium) throws Exception {
        click("New project", mode);
        click("New project", "Continue");
        for (String m : medium)
            click("New project", m);
        click("New project", "Continue");
        click("New project", "OK");
    }

    static void add(File... files) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (File f : files)
                CDcreator.mainWin.root.add(node(f));
            CDcreator.mainWin.model.reload();
        });
    }

    private static CDNode node(File f) {
        CDNode n = new CDNode(f);
        File[] files = f.listFiles();
        if (files != null)
            for (File c : files) n.add(node(c));
        return n;
    }

    static File write(File f, byte[] bytes) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes);
        return f;
    }

    static File log() {
        return new File(root, "burn.log");
    }

    static File disc(String path) {
        return new File(root, "disc/" + path);
    }
}
