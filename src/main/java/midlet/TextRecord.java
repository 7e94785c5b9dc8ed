/*
 * A plain holder for login, password, version and email strings, with no behaviour of its own.
 */
package midlet;

public final class TextRecord {
    public String login;
    public String password;
    public String appVersion;
    public String email;
}
