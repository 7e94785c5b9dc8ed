package midlet;

public abstract class ByteCodec2 {
   public static byte readByte(byte[] data, int offset) {
      return (byte)data[offset];
   }

   public static int writeByte(byte[] data, int offset, int value) {
      data[offset] = (byte)value;
      return 1;
   }
}
