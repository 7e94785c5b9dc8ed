/*
 * Declares an empty interface that has no methods.
 */
package midlet;

public interface Marker
{
}
