/*
 * Checked exception that adds no fields or methods to Exception.
 */
package midlet;

@SuppressWarnings("serial")
public final class ConnectionException extends Exception {
}
