/*
 * Declares an empty abstract base type with no fields or methods.
 */
package midlet;

public abstract class AbstractNode
{
}
