/**
 * Holds burn settings as static fields, so there is one set that is read and written through the
 * class name. NewProjectDialog.apply calls reset and then sets its three choices.
 */
class Options {
    static boolean blankTOC;
    static String bootImage;
    static boolean closeCD;
    static int copies;
    static boolean DAO;
    static boolean DVDVideo;
    static boolean format;
    static boolean HFS;
    static boolean hideContents;
    static boolean joliet;
    static boolean linkedMultisession;
    static boolean MD5File = true;
    static boolean offline;
    static boolean overburn = false;
    static boolean rockRidge;
    static int speed = 4;
    static boolean verbose;
    static boolean verify;
    static boolean simulate;
    static String volumeID;
    static boolean warnIfNotEmpty;

    /**
     * Restores the defaults of the listed fields; speed and overburn are not touched and keep
     * their last values.
     */
    public static void reset() {
        blankTOC = false;
        bootImage = null;
        closeCD = false;
        copies = 1;
        DAO = false;
        DVDVideo = false;
        format = false;
        HFS = false;
        hideContents = false;
        joliet = true;
        linkedMultisession = true;
        MD5File = true;
        offline = false;
        rockRidge = true;
        verbose = false;
        simulate = false;
        verify = false;
        volumeID = "";
        warnIfNotEmpty = false;
    }
}
