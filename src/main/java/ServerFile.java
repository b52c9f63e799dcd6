import java.io.File;

/**
 * A file or folder that is already on the server, named by its path there.
 */
public class ServerFile extends File {
    public ServerFile(String path) {
        super(path);
    }
}
