package midlet;

public abstract class BitUtils
{                        
	/** Returns a bit of a byte in an array
	 * 
	 *  @param array source byte array
	 *  @param byteIndex index of the byte containing the bit
	 *  @param pos number of bit (0..7), 0 being the most significant
  	 */
	public static boolean getBit(byte[] array, int byteIndex, int pos) 
	{
   		return ((array[byteIndex] >> 7 - pos & 1) == 1);
	}

	/** Modifies a bit of a byte in an array
	 * 
     *  @param array destination byte array
     *  @param byteIndex destination byte index
     *  @param bitPos destination bit position (0..7), 0 being the most significant
	 *  @param bitValue true for 1, false for 0
     */
	public static int setBit(byte[] array, int byteIndex, int bitPos,
							boolean bitValue) 
	{
   		if (bitValue) 
		{
      		array[byteIndex] |= (128 >> bitPos);
   		} 
		else 
		{
      		array[byteIndex] &= ~(128 >> bitPos);
   		}
   		return 1;
	}
}
