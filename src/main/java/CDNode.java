import java.io.File;

/**
 * A node of the project tree in the main window.
 */
public class CDNode extends DirTreeNode {
    /**
     * a node for the file or folder, named as the file
     */
    public CDNode(File file) {
        super(file.getName(), file);
    }

    /**
     * a root node without a file
     */
    public CDNode(String name) {
        super(name, null);
    }
}
