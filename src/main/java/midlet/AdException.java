/*
 * Checked exception that adds no fields or constructors to Exception.
 */
package midlet;

public final class AdException
        extends Exception {
}
