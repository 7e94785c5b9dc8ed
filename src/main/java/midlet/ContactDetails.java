/*
 * Plain holder of three public strings: a login, a password hash and a version.
 */
package midlet;

public final class ContactDetails {
    public String login;
    public String passwordHash;
    public String version;
}
