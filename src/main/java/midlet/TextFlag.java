package midlet;

/**
 * Holds an enabled flag and optional text; the task argument is not kept.
 */
final class TextFlag {

    boolean enabled;
    String text;


    TextFlag(ExportTask task, boolean enabled) {
        this.enabled = enabled;
    }

    TextFlag(ExportTask task, boolean enabled, String text) {
        this(task, false);
        this.text = text;
    }
}
