/**
 * Blanks the rewritable disc in the writer, all of it or fast, at Options.speed.
 */
public class Blank extends Command {
    public Blank(boolean all) {
        super("blank " + (all ? "all" : "fast") + " " + Options.speed + " " + spaceToEsc(Mode.medium));
    }
}
