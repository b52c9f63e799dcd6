/**
 * Counters of the running program.
 */
class State {
    /**
     * the number of files put onto the disc
     */
    static int numOfFiles;
}
