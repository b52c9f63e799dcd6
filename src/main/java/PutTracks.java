/*
 * Uploads CD tracks instead of a file tree: it reuses the traversal and run() of PutFiles but
 * keeps names unchanged and replaces putFile() with track commands. Each leaf is either linked
 * from the server with linkTrack or streamed in 64 KB putTrack commands, the first carrying the
 * track type and later ones "continue", each reply checked before the next piece. The path built
 * from the tree is only shown and logged; no track command carries it.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class PutTracks extends PutFiles {
    public PutTracks(CDNode CDRootNode, int sessionSizeKB) {
        super(CDRootNode, getSessionSizeKB(CDRootNode, sessionSizeKB));
    }

    /**
     * Track names are never sent, so no name editing or long-name dialog is needed.
     */
    protected void editFileName(DirTreeNode node, int i) {}

    /**
     * Static because it runs inside the super() call, before the object exists. For audio CDs the
     * given size is replaced by the sum of the track file sizes, each rounded down to whole KB; in
     * other modes the given value is kept.
     */
    private static int getSessionSizeKB(CDNode CDRootNode, int sessionSizeKB) {
        if (Mode.audioCD()) {
            // for audio CDs the size is the sum of the sizes of the track files
            sessionSizeKB=0;
            for (int i = 0; i < CDRootNode.getChildCount(); i++)
                sessionSizeKB += ((CDNode)CDRootNode.getChildAt(i)).getFile().length()/1024;
        }
        return sessionSizeKB;
    }

    protected void putFile(String dirName, DirTreeNode node) throws IOException, CommandError, Exception {
        File file    = node.getFile();
        String path  = dirName + "/" + node.toString();

        Version.debug("PutTracks", "putFile: "+path+" "+file);
        view.setMessage(path);
        {
            // The type defaults to "image" and is otherwise taken from the extension, ignoring
            // case.
            String trackType= "image";
            if (file.getName().toLowerCase().endsWith(".wav"))
                trackType= "wav";
            else if (file.getName().toLowerCase().endsWith(".mp3"))
                trackType= "mp3";
            else if (file.getName().toLowerCase().endsWith(".ogg"))
                trackType= "ogg";

            if (file instanceof ServerFile) {
                execute("linkTrack "+Command.spaceToEsc(file.getPath())+" "+Command.spaceToEsc(trackType));
                // Progress rounds up to whole KB, e.g. 1025 bytes add 2; an empty file adds
                // nothing.
                if (file.length() > 0)
                    transmittedKB += (file.length()-1)/1024 + 1;
                view.setProgress(transmittedKB);
               return;
            }

            // detect wave data regardless of the file name
            try {
                // If Wave can parse the file, it is sent as "wav" whatever its extension.
                new Wave(file);
                trackType="wav";
            } catch (Exception ex) {
                // not a wave file
            }

            int length;
            // null means the user chose to skip this unreadable file.
            FileInputStream stream=open(file);
            if (stream == null)
                return;

            try {
                while (! cancel) {
                    byte[] buf=new byte[65536];
                    length=stream.read(buf);
                    if (length == -1)
                        break;
                    outStream.writeBytes("putTrack "+trackType+' '+length+'\n');
                    outStream.write(buf, 0, length);
                    // Each piece is rounded down to whole KB here, unlike the linked case above.
                    transmittedKB += length/1024;
                    view.setProgress(transmittedKB);
                    readResult();
                    if (!lastResultOK()) {
                        throw new CommandError();
                    }
                    // Every piece after the first continues the same track.
                    trackType="continue";
                }
            } finally {
                stream.close();
            }
        }
    }
}
