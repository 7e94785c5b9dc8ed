/*
 * Field-only holder: a name, two bytes, a byte array and two ints.
 */
package midlet;

final class CacheRecord
{
	String name;
	byte kind;
	byte flags;
	byte[] data;
	int start;
	int length;
	
}
