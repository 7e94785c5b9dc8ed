package midlet;

public final class Header2 {
    public int code;
    public byte category;
    public byte priority;
    public byte rank;
    public String title;
    public String text;
}
