/*
 * Mutable holder for a code, three byte fields, a title and a text.
 */
package midlet;

public final class SearchRequest {
    public int code;
    public byte category;
    public byte priority;
    public byte rank;
    public String title;
    public String text;
}
