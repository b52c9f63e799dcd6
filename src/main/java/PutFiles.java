/*
 * Uploads a tree of DirTreeNodes to the server over a line-based command protocol. run() clears
 * the per-run choices, calls putTree() on the root and, when MD5 sums are on, uploads a checksum
 * list and links a verifier jar. putTree() walks the tree depth first, lets editFileName() rename
 * each child before it is used, and hands leaves to putFile(). putFile() either links a file that
 * is already on the server or streams local bytes through execute() and copy(). Each command goes
 * over the shared outStream and its reply is read before the next command is sent. Progress, the
 * adaptive chunk size and the running MD5 digest are instance state shared by every file of one
 * run.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import netscape.security.PrivilegeManager;

/**
 * Copy the content of a tree of DirTreeNodes to the server. Subclasses can change how file names are edited and how files are copied.
 */
public class PutFiles extends Command {
    /**
     * Progress dialog; its ignoreAllUnreadableBox and shortenAllBox checkboxes also hold the
     * user's "for all" answers, which run() clears at the start of each upload.
     */
    PutDialog view = new PutDialog();
    /**
     * Connection to the server, taken from CDcreator when the command is created; every request
     * and every file byte is written through it.
     */
    protected DataOutputStream outStream = CDcreator.outStream;
    DirTreeNode CDRootNode;
    /**
     * MessageDigest for the file being sent, or null when MD5 sums are off, unavailable or running
     * in the Netscape VM; every use checks for null, so hashing is simply skipped then.
     */
    MessageDigest MD5Sum;
    /**
     * Collects one "hex digest, two spaces, path" line per file as UTF-8 bytes, uploaded as a .md5
     * file after the tree; it is only used while MD5Sum is set.
     */
    ByteArrayOutputStream MD5Sums;
    /**
     * The size of one data command to the server. It is raised according to the measured transfer speed.
     */
    long maxCommandDataSize = 64*1024;

    /**
     * The maximum size of the tree stored in this command as number of KBytes.
     */
    int sessionSizeKB;
    /**
     * The number of bytes transmitted since the start of the copying as number of KBytes;
     */
    int transmittedKB;

    /**
     * set if file names shall never be shortened
     */
    boolean doNotShorten = false;
    /**
     * set if the user chose to ignore the current unreadable file
     */
    boolean ignoreUnreadable;
    /**
     * Answer from the last long-name dialog: set alone by "shorten" and together with doNotShorten
     * by "cancel"; cleared before each dialog is shown.
     */
    boolean shorten;

    /**
     * @param CDRootNode is the root node of the tree which to copy to the server.
     * @param sessionSizeKB the maximum size of the tree in KBytes.
     */
    public PutFiles(DirTreeNode CDRootNode, int sessionSizeKB) {
        this.CDRootNode = CDRootNode;
        // MD5 sums need both the option and a non-Netscape VM; if the MD5 algorithm is missing the
        // upload still goes ahead without sums, and MD5Sums stays unset because getInstance threw
        // first.
        if (Options.MD5File && !CDcreator.isNetscapeVM())
            try {
                MD5Sum = MessageDigest.getInstance("MD5");
                MD5Sums = new ByteArrayOutputStream();
            } catch (NoSuchAlgorithmException ex) {
                MD5Sum = null;
            }
        else
            MD5Sum = null;

        this.sessionSizeKB = sessionSizeKB;
        this.transmittedKB = 0;
    }

    /**
     * encode into 2 digit Hex numbers and return the result.
     */
    static String bytesToHex(byte[] bytes) {
        // Each byte gives two lowercase hex digits, high nibble first: values below 10 are shifted
        // to ASCII '0' (48), values 10 to 15 to 'a' (87 + 10 = 97). Example: 0x3F gives 3 -> '3'
        // and 15 -> 'f', so "3f"; an empty array gives "".
        String str = "";
        for (int i=0; i < bytes.length; i++) {
            // Masking before the shift keeps the nibble in 0..15 even for negative bytes, which
            // are sign-extended when promoted to int.
            int highDigit = (bytes[i] & 0xf0) >> 4 ;
            if (highDigit < 10)
                highDigit += 48;
            else
                highDigit += 87;
            int lowDigit = bytes[i] & 0x0f;
            if (lowDigit < 10)
                lowDigit += 48;
            else
                lowDigit += 87;
            str += (char)(highDigit) + "" + (char)(lowDigit);
        }
        return str;
    }

    /**
     * Copy len bytes from the stream to the output stream, updating the MD5 sum and the progress.
     * If the stream ends early or fails, the remaining bytes are written as zeroes.
     */
    private void copy(InputStream srcStream, long len) throws IOException {
        try {
            // Reads in blocks of at most 64 KB; a read may return fewer bytes than asked for, so
            // len is lowered by what actually arrived.
            while (len>0) {
                int size=65536;
                if (size>len) size=(int)len;
                byte[] buf=new byte[size];
                size=srcStream.read(buf); //returns EOF if necessary
                // End of stream before len bytes have arrived: stop reading and let the finally
                // block pad the rest.
                if (size==-1)
                    break;
                outStream.write(buf, 0, size);
                if (MD5Sum != null)
                    MD5Sum.update(buf, 0, size);
                len-=size;
                // Progress rounds each block up to whole KB, e.g. a 1500-byte read adds
                // (1500+1023)/1024 = 2, so the total can run slightly above the true size.
                transmittedKB+=(size+1023)/1024;
                view.setProgress(transmittedKB);
            }
        } finally {
            // Runs on early end and on exceptions alike, so the server always receives exactly the
            // len bytes announced in the command; the zero padding is neither hashed nor counted
            // as progress.
            while (len--> 0)
                outStream.write(0);
        }
    }

    /**
     * If necessary, edit the filename of the child with the index index of the tree of DirTreeNodes, specified by node. This might result in changing the name of the node.
     * Subclasses can override this method to change how file names are edited.
     */
    protected void editFileName(DirTreeNode node, int index) throws Exception {
        to64Characters(node, index);
    }

    /**
     * Execute the specified command on the server.
     */
    protected void execute(String command) throws IOException, CommandError, Exception {
        // Commands are single lines, and the reply is read before returning so the next command
        // never starts while one is pending.
        outStream.writeBytes(command+'\n');
        readResult();
        // A rejected command becomes a CommandError, which run() reports to the user with the
        // server's lastResult.
        if (!lastResultOK())
            throw new CommandError();
    }

    /**
     * Send the specified command to the server, followed by len bytes of the specified src stream.
     */
    protected void execute(String command, InputStream srcStream, long len) throws IOException, CommandError, Exception {
        // The timing covers the command line, the data and the wait for the reply.
        long time=new Date().getTime();
        outStream.writeBytes(command+'\n');
        copy(srcStream, len);
        readResult();
        if (!lastResultOK())
            throw new CommandError();

        //raise maxCommandDataSize to the amount of data transferred in about two seconds
        long bytesPerSecond;
        // Example: 65536 bytes in 250 ms give 262144 bytes per second; twice that, 524288, exceeds
        // 64 KB and becomes the new size, already a multiple of 1024. The size only grows, and a
        // time of 0 ms is skipped to avoid dividing by zero.
        time=new Date().getTime()-time;
        if (time>0) {
            bytesPerSecond=1000*len/time;
            if (2*bytesPerSecond>maxCommandDataSize) {
                maxCommandDataSize=2*bytesPerSecond;
                //align on 1 KB
                maxCommandDataSize=1024*((maxCommandDataSize+1023)/1024);
                System.out.println("bytesPerSecond = " + bytesPerSecond);
            }
        }
    }

    /**
     * Opens a local file; on failure it asks the user on the Swing event thread and blocks until
     * answered. Returns null when this file or all unreadable files are to be skipped, otherwise
     * throws "open cancelled"; once "ignore all" is ticked, later failures return null without
     * asking.
     */
    FileInputStream open(File file) throws Exception {
        try {
            return new FileInputStream(file);
        } catch(IOException ex) {
            if (!view.ignoreAllUnreadableBox.isSelected()) {
                final String name=file.getPath();
                try {
                    // Reset so an "ignore" answer given for an earlier file does not carry over to
                    // this one.
                    ignoreUnreadable = false;
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            String[] options={i18n("PutFiles.ignore"), i18n("PutFiles.ignoreAll"), i18n("cancel")};
                            JPanel panel=new JPanel();
                            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
                            JLabel label=new JLabel(i18n("PutFiles.cannotRead"));
                            label.setAlignmentX(JLabel.LEFT_ALIGNMENT);
                            panel.add(label);
                            JTextArea textArea=new JTextArea(name);
                            textArea.setAlignmentX(JLabel.LEFT_ALIGNMENT);
                            textArea.setEditable(false);
                            panel.add(textArea);
                            int selection= JOptionPane.showOptionDialog(CDcreator.mainWin,
                                                                        panel,
                                                                        i18n("error"),
                                                                        JOptionPane.DEFAULT_OPTION,
                                                                        JOptionPane.ERROR_MESSAGE,
                                                                        null, options, options[0]);
                            // Option 0 skips only this file and option 1 ticks the ignore-all box;
                            // cancel or closing the dialog (-1) leaves both unset, which leads to
                            // the exception below.
                            if (selection==0)
                                ignoreUnreadable = true;
                            else if (selection==1)
                                view.ignoreAllUnreadableBox.setSelected(true);
                        }
                    });
                } catch(Exception ex2) {/* ignore*/}
            }

            // If invokeAndWait failed, no answer was recorded either, so the upload is cancelled
            // here.
            if(!(ignoreUnreadable || view.ignoreAllUnreadableBox.isSelected()))
                throw new Exception("open cancelled");
            else
                return null;
        }
    }

    /**
     * Copy the file to the server and execute the appropriate putFile() commands on the server.
     * 1-to-1 parameters just like in putTree().
     */
    protected void putFile(String dirName, DirTreeNode node) throws IOException, CommandError, Exception {
        // path is the target name on the server, e.g. dirName "/docs" and node "a.txt" give
        // "/docs/a.txt"; at the top level dirName is empty, which gives "/a.txt".
        File file    = node.getFile();
        String path  = dirName + "/" + node.toString();

        Version.showDebugInfo(1,path+" "+file);
        view.setMessage(path);
        // A file already on the server is linked by its server path instead of being uploaded, and
        // no MD5 line is written for it.
        if (file instanceof ServerFile)
            execute("linkFile "+Command.spaceToEsc(file.getPath())+" "+Command.spaceToEsc(path));
        else {
            FileInputStream stream=null;
            int mode;    //file mode

            long len=file.length();
            // Empty files are never opened, so an unreadable empty file is still created; stream
            // stays null and copy() with length 0 reads nothing.
            if (len>0) {
                stream=open(file);
                if (stream == null)
                    return;
            }

            try {
                // The digest must cover only this file's bytes.
                if (MD5Sum != null)
                    MD5Sum.reset();

                // Octal mode 0444 for every file, 0555 when executable; it is sent as "444" or "555",
                // followed by the modification time in seconds.
                mode=0444; // read access to all
                if (node.isExecutable()) mode|=0111;

                // Files up to the current chunk size go in one putFile command, larger ones in parts.
                // Example with 64 KB chunks that never grow: 200 KB is sent as putFileContinue parts
                // of 64, 64, 64 and 8 KB.
                if (len<=maxCommandDataSize)
                    execute("putFile "+Command.spaceToEsc(path)+' '+len+' '+Integer.toOctalString(mode)+' '+file.lastModified()/1000, stream, len);
                else {
                    // transmit the file in several parts
                    execute("putFileStart "+Command.spaceToEsc(path));
                    while (!cancel && len>0) {
                        // Read again for each part because execute() may have raised
                        // maxCommandDataSize after the previous part.
                        long partialLen= maxCommandDataSize;
                        if (partialLen>len)
                            partialLen=len;
                        execute("putFileContinue "+partialLen, stream, partialLen);
                        len-=partialLen;
                    }
                    execute("putFileEnd "+Integer.toOctalString(mode)+' '+file.lastModified()/1000);
                }

                // md5sum-style line: hex digest, two spaces, path without its leading '/'; digest()
                // also resets the digest.
                if (MD5Sum != null)
                    MD5Sums.write((bytesToHex(MD5Sum.digest())+"  " + path.substring(1) + "\n").getBytes("UTF-8"));
            } finally {
                // closed also when a command fails, so no failed upload keeps the file open
                if (stream != null)
                    stream.close();
            }
         }
        view.setProgress(transmittedKB);
        State.numOfFiles++;
        // Remembers the server path of the node chosen as boot image.
        if (node == MainWin.bootImageNode)
            Options.bootImage=path;
    }

    /**
     * recursively copy a tree of DirTreeNodes to the server.<BR>
     * editFileName() is used to compute the Unix filename of each file.<BR>
     * putFile() is used to copy each file to the server.<BR>
     * In case an exception occurs, the catching of the exception and the logging needs to be done outside of this function.<BR>
     * This method has to be called first with "/" as parentDirName.
     *
     * @param parentDirName   the path of the parent directory (with leading, but not ending '/').
     * @param node is the root of the tree (usually is the CD folder).
     */
    void putTree(String parentDirName, DirTreeNode node) throws IOException, CommandError, Exception {
        // The top call with "/" yields the empty string, so top-level children get paths like
        // "/name"; deeper calls append '/' and the node name, e.g. "" and "docs" give "/docs".
        String dirName = parentDirName.equals("/") ? "" : parentDirName + '/' + node.toString();
        File   file    = node.getFile();

        // A directory that already exists on the server is linked as a whole, and its children are
        // not visited.
        if (file instanceof ServerFile) {
            execute("linkFile "+Command.spaceToEsc(file.getPath()) +" " +Command.spaceToEsc(dirName));
            return;
        }

        for (int i = 0; i < node.getChildCount(); i++) {
            // Checked before each child, so a cancelled upload stops between files.
            if (cancel)
                return;
            // The child is renamed before it is fetched and used, so its path on the server is
            // built from the edited name.
            editFileName(node, i);
            DirTreeNode child = (DirTreeNode)node.getChildAt(i);
            if (child.isLeaf())
                 putFile(dirName, child);
            else
                 putTree(dirName, child);
        }
        // set the permissions and modification time of the directory; the top level directory is skipped
        if (file != null && dirName.length()!=0)
            this.execCommand("mkdir "+Command.spaceToEsc(dirName)+" "+"555 "+file.lastModified()/1000);
    }

    public void run() {
        // The progress range is the expected session size in KB, the same unit as transmittedKB.
        view.setTitle(i18n("titlePutFiles"));
        view.setRange(0, sessionSizeKB);
        showDialog(view);

        if (CDcreator.isNetscapeVM()) {
            try {
                PrivilegeManager.enablePrivilege("UniversalFileRead");
            } catch (Exception ex) {
                // without this privilege the files may not be readable
            }
        }

        boolean commandFailed=false;
        // Answers given for all files in an earlier run are cleared so that each upload asks
        // again.
        doNotShorten = false;
        view.ignoreAllUnreadableBox.setSelected(false);
        view.shortenAllBox.setSelected(false);
        try {
            putTree("/", CDRootNode);
            // After the tree, the collected sums go up as a read-only file named from local time
            // (year, month, day, '_', hour, minute, ".md5"); Calendar months count from zero, so
            // MONTH minus JANUARY plus 1 turns March (2) into 3.
            if (MD5Sum != null) {
                Calendar date=new GregorianCalendar();
                execute("putFile "+Command.spaceToEsc(Format.right(date.get(Calendar.YEAR),4,'0') + Format.right(date.get(Calendar.MONTH)-Calendar.JANUARY+1,2,'0') + Format.right(date.get(Calendar.DAY_OF_MONTH),2,'0')+"_"+Format.right(date.get(Calendar.HOUR_OF_DAY),2,'0')+Format.right(date.get(Calendar.MINUTE),2,'0')+".md5")
                            +' '+MD5Sums.size()+' '+Integer.toOctalString(0444)+' '+new Date().getTime()/1000, new ByteArrayInputStream(MD5Sums.toByteArray()), MD5Sums.size());
                // Links a verifier jar from the server into the root, next to the sums.
                execute("linkFile "+Command.spaceToEsc("/Server/MD5Verify.jar")+" "+Command.spaceToEsc("/MD5Verify.jar"));

            }
        } catch (IOException ex) {
            status = 2;
            System.out.println("PutFiles: " + ex);
        } catch (CommandError ex) {
            // Only a CommandError shows the server's last reply to the user; any other exception,
            // including a cancel from open() or to64Characters(), ends the run with status 2 and
            // no message.
            commandFailed= true;
            status = 2;
        } catch (Exception ex) {
            status = 2;
        }

        // The progress dialog is closed before any error window opens, and super.run() runs last.
        hideDialog();
        if (commandFailed)
            showLastResult();
        super.run();
    }

    /**
     * Ask the user whether to shorten the name of the child with index i if it is longer than 64 bytes in UTF-8, and shorten it if requested.
     */
    private void to64Characters(final DirTreeNode node, int i) throws Exception {
        final String name = node.getChildAt(i).toString();
        final int len = name.length();
        // the limit is 64 bytes in UTF-8, converted to a number of characters
        int maxLen;
        try {
            // maxLen is the number of leading characters that fit in 64 bytes: of a 70-character
            // name that starts with three 2-byte characters, 61 characters fit.
            maxLen = len;
            while (name.substring(0, maxLen).getBytes("UTF-8").length > 64)
                maxLen--;
        } catch (Exception ex) {
            maxLen = 64;
        }

        if (len<=maxLen)
            return;

        // No dialog appears once the user chose never to shorten or to shorten all.
        if (!doNotShorten && !view.shortenAllBox.isSelected()) {
            try {
                shorten = false;
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        String[] options={i18n("PutFiles.shorten"), i18n("PutFiles.shortenAll"),i18n("PutFiles.ignore"), i18n("PutFiles.ignoreAlways"),  i18n("cancel")};
                        JPanel panel=new JPanel();
                        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
                        JLabel label=new JLabel(i18n("PutFiles.above64characters"));
                        label.setAlignmentX(JLabel.LEFT_ALIGNMENT);
                        panel.add(label);
                        JTextArea textArea=new JTextArea(name);
                        textArea.setAlignmentX(JLabel.LEFT_ALIGNMENT);
                        textArea.setEditable(false);
                        panel.add(textArea);
                        textArea.setAlignmentX(JLabel.LEFT_ALIGNMENT);
                        panel.add(new JLabel(i18n("PutFiles.problem")));
                        int selection= JOptionPane.showOptionDialog(CDcreator.mainWin,
                                                                    panel,
                                                                    i18n("warning"),
                                                                    JOptionPane.DEFAULT_OPTION,
                                                                    JOptionPane.WARNING_MESSAGE,
                                                                    null, options, options[0]);
                        // Options: 0 shortens this name, 1 shortens all, 2 or closing (-1) keeps
                        // this name, 3 never shortens, 4 cancels. Cancel is encoded as shorten and
                        // doNotShorten both true, a pair no other option produces.
                        if (selection==0)
                            shorten = true;
                        else if (selection==1)
                            view.shortenAllBox.setSelected(true);
                        else if (selection==3)
                            doNotShorten = true;
                        else if (selection==4) {
                            doNotShorten = true;
                            shorten = true;
                        }
                    }
                });
            } catch(Exception ex2) {/* ignore*/}
        }
        if (shorten && doNotShorten)
            throw new Exception("shorten cancelled");

        if (shorten || view.shortenAllBox.isSelected()) {
            // shorten to name~number.ext, using the first name not yet used in this directory
            int dotPos=name.lastIndexOf('.');
            if (dotPos<len-5)
                dotPos=len;
            int extLen=len-dotPos;
            // the leading part also gives up one character for each byte of the extension
            int extBytes=name.substring(dotPos).getBytes("UTF-8").length;
            int number=1;
            outer:
            for(int digits=2;digits<=maxLen;digits++) {
                for(int n=number;n<10*number;n++) {
                    String checkName=name.substring(0, maxLen-digits-extBytes)+"~"+n+name.substring(len-extLen);
                    int c;
                    // A candidate is taken only if no sibling already has that name; if no free
                    // candidate is found, the name stays unchanged.
                    for (c=0;c<node.getChildCount();c++)
                        if (node.getChildAt(c).toString().equals(checkName))
                            break;
                    if (c==node.getChildCount()) {
                        ((DirTreeNode)node.getChildAt(i)).setUserObject(checkName);
                        break outer;
                    }
                }
                number*=10;
            }
        }
    }
}
