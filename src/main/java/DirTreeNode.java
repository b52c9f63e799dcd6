import java.io.File;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A tree node standing for a file or folder; its name is the user object. A folder, even an empty
 * one, and a root without a file are no leaves.
 */
public class DirTreeNode extends DefaultMutableTreeNode {
    private File file;

    public DirTreeNode(String name, File file) {
        super(name);
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public boolean isExecutable() {
        return file != null && file.canExecute();
    }

    public boolean isLeaf() {
        return file != null && !file.isDirectory();
    }
}
