/*
 * Stand-in for Netscape's netscape.security.PrivilegeManager, which no package serves. Only
 * Netscape's browser VM knows privileges; in any other VM nothing needs enabling, so this does
 * nothing. PutFiles calls it only when CDcreator.isNetscapeVM() is true.
 */
package netscape.security;

public class PrivilegeManager {
    public static void enablePrivilege(String target) {
    }
}
