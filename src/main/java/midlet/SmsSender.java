package midlet;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender {
   private String[] prefixes = null;
   private String[] numbers = null;
   private char[] codes = null;
   private byte[] bytes = null;
   private String message = null;
   private String phoneNumber = null;
   private boolean[] filled;

   public SmsSender(String[] prefixes, String[] numbers, char[] codes, byte[] bytes, String phoneNumber) {
      this.prefixes = prefixes;
      this.numbers = numbers;
      this.codes = codes;
      this.bytes = bytes;
      this.filled = new boolean[this.numbers.length];
      this.phoneNumber = phoneNumber;
   }

   public final String getNumber(int index) {
      return this.numbers[index];
   }

   public final int count() {
      return this.numbers.length;
   }

   public final byte getByte(int index) {
      return this.bytes[index];
   }

   public final byte getCodeType(int index) {
      if(this.codes[index] == 'A') {
         return 0;
      } else if(this.codes[index] == 'D') {
         return 5;
      } else if(this.codes[index] == 'E') {
         return 1;
      } else if(this.codes[index] == 'N') {
         return 2;
      } else if(this.codes[index] == 'P') {
         return 3;
      } else {
         return (byte)(this.codes[index] == 'U'?4:0);
      }
   }

   public final void setNumber(int index, String number) {
      this.numbers[index] = number;
      this.filled[index] = number.length() > 0;
   }

   public final void send() throws EmptyFieldsException {
      try {
         for(int i = 0; i < this.filled.length; ++i) {
            if(!this.filled[i]) {
               throw new EmptyFieldsException();
            }
         }

         this.message = "";

         for(int i = 0; i < this.numbers.length; ++i) {
            this.message = (new StringBuffer()).append(this.message).append(this.prefixes[i]).toString();
            this.message = (new StringBuffer()).append(this.message).append(this.numbers[i]).toString();
         }

         if(this.prefixes.length > this.filled.length) {
            this.message = (new StringBuffer()).append(this.message).append(this.prefixes[this.filled.length]).toString();
         }

         if(this.message != null) {
            System.out.println((new StringBuffer()).append("Tel:").append(this.phoneNumber).toString());
            System.out.println((new StringBuffer()).append("Sms:").append(this.message).toString());
            MessageConnection connection = (MessageConnection)Connector.open((new StringBuffer()).append("sms://").append(this.phoneNumber).toString());
            TextMessage textMessage;
            (textMessage = (TextMessage)connection.newMessage("text")).setPayloadText(this.message);
            connection.send(textMessage);
            if(this.numbers != null && this.numbers.length != 0) {
               this.message = null;
               System.gc();
            }
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   // Throws the given exception unchanged without declaring it.
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
