/*
 * Holds one mutable count that a parser fills to report bytes consumed.
 */
package midlet;

public final class ReadLength 
{                                  
	public int length;
}
