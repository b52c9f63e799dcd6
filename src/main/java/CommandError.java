/**
 * Thrown when the server refused a command or a command failed; the reply is in
 * Command.lastResult.
 */
public class CommandError extends Exception {
}
