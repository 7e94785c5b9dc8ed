package midlet;

/**
 * Holder of four strings; each stays null until assigned.
 */
public final class TextRecord {
    public String label;
    public String value;
    public String hint;
    public String extra;
}
