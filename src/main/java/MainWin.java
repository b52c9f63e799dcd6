/*
 * The main window: the project tree, whose root stands for the disc, and the buttons that start a
 * new project, add local files and folders or paths already on the server, choose the boot image
 * and burn. Burning shows the options, uploads the tree on its own thread (PutFiles for a data
 * project, PutTracks otherwise) and then tells the server to burn with every Options field.
 */
import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class MainWin extends JFrame {
    /**
     * the file node chosen as boot image, null until one is chosen
     */
    static CDNode bootImageNode;

    protected CDNode root = new CDNode("CD");
    protected DefaultTreeModel model = new DefaultTreeModel(root);
    protected JTree tree = new JTree(model);
    protected JButton newButton, addFilesButton, addServerPathButton, bootImageButton, burnButton;

    public MainWin() {
        super(i18n("MainWin.title"));
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        ActionListener handler = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (e.getSource() == newButton)
                        newProject(true);
                    else if (e.getSource() == addFilesButton)
                        addFiles();
                    else if (e.getSource() == addServerPathButton)
                        addServerPath();
                    else if (e.getSource() == bootImageButton)
                        chooseBootImage();
                    else if (e.getSource() == burnButton)
                        burn();
                }
            };
        JPanel buttons = new JPanel();
        newButton = createButton(buttons, "MainWin.newProject", handler);
        addFilesButton = createButton(buttons, "MainWin.addFiles", handler);
        addServerPathButton = createButton(buttons, "MainWin.addServerPath", handler);
        bootImageButton = createButton(buttons, "MainWin.bootImage", handler);
        burnButton = createButton(buttons, "MainWin.burn", handler);
        getContentPane().add(new JScrollPane(tree), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setSize(700, 450);
        setLocationRelativeTo(null);
    }

    private static JButton createButton(JPanel panel, String key, ActionListener handler) {
        JButton button = new JButton(i18n(key));
        button.addActionListener(handler);
        panel.add(button);
        return button;
    }

    static String i18n(String key) {
        return CDcreator.i18n(key);
    }

    /**
     * Show the new-project wizard; after OK on a data, image or audio project the tree is empty.
     */
    void newProject(boolean closable) {
        NewProjectDialog dialog = new NewProjectDialog(closable);
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
        if (!dialog.wasCanceled() && !dialog.copyButton.isSelected() && !dialog.blankButton.isSelected()) {
            root.removeAllChildren();
            model.reload();
            bootImageNode = null;
        }
    }

    /**
     * The selected node, or null.
     */
    private CDNode selectedNode() {
        TreePath path = tree.getSelectionPath();
        return path == null ? null : (CDNode)path.getLastPathComponent();
    }

    /**
     * The selected folder node, or the root.
     */
    private CDNode selectedFolder() {
        CDNode node = selectedNode();
        return node == null || node.isLeaf() ? root : node;
    }

    /**
     * A node for the file, or for the folder with its whole content.
     */
    private static CDNode createNode(File file) {
        CDNode node = new CDNode(file);
        File[] files = file.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (int i = 0; i < files.length; i++)
                node.add(createNode(files[i]));
        }
        return node;
    }

    private void addNode(CDNode node) {
        CDNode parent = selectedFolder();
        parent.add(node);
        model.nodeStructureChanged(parent);
        tree.expandPath(new TreePath(parent.getPath()));
    }

    void addFiles() {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        chooser.setMultiSelectionEnabled(true);
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
            return;
        File[] files = chooser.getSelectedFiles();
        for (int i = 0; i < files.length; i++)
            addNode(createNode(files[i]));
    }

    void addServerPath() {
        String path = JOptionPane.showInputDialog(this, i18n("MainWin.serverPathQuestion"));
        if (path != null && path.length() != 0)
            addNode(new CDNode(new ServerFile(path)));
    }

    void chooseBootImage() {
        CDNode node = selectedNode();
        if (node != null && node.isLeaf())
            bootImageNode = node;
    }

    /**
     * Show the options dialog; true unless it was cancelled.
     */
    private boolean showOptions() {
        OptionsDialog dialog = new OptionsDialog();
        dialog.pack();
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
        return !dialog.wasCanceled();
    }

    /**
     * Send the command line; a refusal shows the server's reply in an error window.
     */
    void send(String line) {
        Command command = new Command(line);
        command.run();
        if (command.status != 0)
            command.showLastResult();
    }

    /**
     * The burn command with every Options field as NAME=VALUE.
     */
    static String burnCommand() {
        StringBuilder line = new StringBuilder("burn");
        Field[] fields = Options.class.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            Object value;
            try {
                value = fields[i].get(null);
            } catch (IllegalAccessException ex) {
                value = null;
            }
            line.append(' ').append(Command.spaceToEsc(fields[i].getName() + '=' + (value == null ? "" : value)));
        }
        return line.toString();
    }

    void burn() {
        if (!showOptions())
            return;
        final PutFiles put = Mode.makeISOImage() ? new PutFiles(root, Mode.mediumSize * 1024)
            : new PutTracks(root, Mode.mediumSize * 1024);
        // the upload's dialogs use invokeAndWait, so it never runs on the event thread
        new Thread() {
            public void run() {
                put.run();
                if (put.status == 0 && !put.cancel)
                    send(burnCommand());
            }
        }.start();
    }

    /**
     * Copy the disc in the reader with the speed and number of copies of the options dialog.
     */
    void burnCopy() {
        Mode.type = Mode.COPY;
        if (showOptions())
            send("copy " + Options.speed + ' ' + Options.copies);
    }
}
