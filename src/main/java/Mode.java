/**
 * The kind of the current project and its medium, as static fields.
 */
class Mode {
    static final int AUDIO = 0;
    static final int DATA = 1;
    static final int COPY = 2;

    /**
     * AUDIO, DATA (data or image project) or COPY
     */
    static int type = DATA;
    /**
     * true: a data project whose files make an ISO image; false: an image project
     */
    static boolean makeImage = true;
    static String medium;
    /**
     * the size of the medium in MB
     */
    static int mediumSize;

    static {
        setMedium("CD-R/RW 80");
    }

    /**
     * Set the medium and its size: "CD-R/RW 74", "CD-R/RW 80", "CD-R 90" or "DVD+RW".
     */
    static void setMedium(String name) {
        medium = name;
        if (name.equals("CD-R/RW 74"))
            mediumSize = 650;
        else if (name.equals("CD-R/RW 80"))
            mediumSize = 700;
        else if (name.equals("CD-R 90"))
            mediumSize = 800;
        else if (name.equals("DVD+RW"))
            mediumSize = 4482;
    }

    static boolean isMedium(String prefix) {
        return medium.startsWith(prefix);
    }

    static boolean audioCD() {
        return type == AUDIO;
    }

    static boolean copyCD() {
        return type == COPY;
    }

    static boolean makeISOImage() {
        return type == DATA && makeImage;
    }
}
