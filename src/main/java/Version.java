/**
 * Debug output, printed only when the system property CDcreator.debug is set to a level of 1 or
 * more.
 */
class Version {
    static int debugLevel = Integer.getInteger("CDcreator.debug", 0);

    static void showDebugInfo(int level, String s) {
        if (level <= debugLevel)
            System.out.println(s);
    }

    static void debug(String cls, String msg) {
        showDebugInfo(1, cls + ": " + msg);
    }
}
