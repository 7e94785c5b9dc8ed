/*
 * Turns a byte array into a Bluetooth DATSEQ data element of INT_1 entries, one per byte, tagged
 * with an id. toBytes reverses this.
 */
package midlet;

import java.util.Enumeration;

import javax.bluetooth.DataElement;

public class ByteSequence {
	
		int id;
		DataElement element;
		
		public ByteSequence(int id, byte[] bytes)
		{
			this.id = id;
			element = new DataElement(DataElement.DATSEQ);
			for(int i=0;i<bytes.length;i++)
			{
				element.addElement(new DataElement(DataElement.INT_1, LittleEndianBytes.readByte(bytes, i)));
			}
		}
		
		public static byte[] toBytes(DataElement dataelement)
		{
			// For a DATSEQ, getSize returns the number of contained elements, so there is one byte
			// per entry.
			byte result[] = new byte[dataelement.getSize()];
			Enumeration elements = (Enumeration)dataelement.getValue();
			for(int i=0;i<result.length;i++)
			{
				 LittleEndianBytes.writeByte(result,i,(byte)((DataElement)elements.nextElement()).getLong());
			}
			return result;
		}

		public ByteSequence()
		{
		}
}
