/*
 * Holds an enabled flag and a text, which stays null when the two-argument constructor is used.
 */
package midlet;

final class TextFlag {

    boolean enabled;
    String text;


    TextFlag(ServerTask task, boolean enabled) {
        this.enabled = enabled;
    }

    TextFlag(ServerTask task, boolean enabled, String text) {
        this(task, enabled);
        this.text = text;
    }
}
