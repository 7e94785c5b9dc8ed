/*
 * Collects the values of a fixed set of form fields and sends them as one SMS to a fixed number. A
 * UI can read each field's default text, size limit and TextField constraint, store input with
 * setField, and then call send. send refuses to send until every field has been set to a non-empty
 * value, then joins prefixes and fields into the message text.
 */
package midlet;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender {
   private String[] prefixes = null;
   private String[] fields = null;
   private char[] fieldTypes = null;
   private byte[] maxSizes = null;
   private String message = null;
   private String phoneNumber = null;
   /**
    * One flag per field; all start false, so even fields given text in the constructor count as
    * empty until setField is called.
    */
   private boolean[] filled;

   public SmsSender(String[] prefixes, String[] fields, char[] fieldTypes, byte[] maxSizes, String phoneNumber) {
      this.prefixes = prefixes;
      this.fields = fields;
      this.fieldTypes = fieldTypes;
      this.maxSizes = maxSizes;
      this.filled = new boolean[this.fields.length];
      this.phoneNumber = phoneNumber;
   }

   public final String getField(int index) {
      return this.fields[index];
   }

   public final int count() {
      return this.fields.length;
   }

   public final byte getMaxSize(int index) {
      return this.maxSizes[index];
   }

   public final byte getConstraints(int index) {
      // Letters A, D, E, N, P and U map to TextField constraints; any other letter falls back to
      // ANY.
      if(this.fieldTypes[index] == 'A') {
         return TextField.ANY;
      } else if(this.fieldTypes[index] == 'D') {
         return TextField.DECIMAL;
      } else if(this.fieldTypes[index] == 'E') {
         return TextField.EMAILADDR;
      } else if(this.fieldTypes[index] == 'N') {
         return TextField.NUMERIC;
      } else if(this.fieldTypes[index] == 'P') {
         return TextField.PHONENUMBER;
      } else {
         return (byte)(this.fieldTypes[index] == 'U'?TextField.URL:TextField.ANY);
      }
   }

   public final void setField(int index, String value) {
      this.fields[index] = value;
      // value must not be null; an empty string marks the field as unfilled again.
      this.filled[index] = value.length() > 0;
   }

   public final void send() throws EmptyFieldsException {
      try {
         for(int i = 0; i < this.filled.length; ++i) {
            if(!this.filled[i]) {
               throw new EmptyFieldsException();
            }
         }

         this.message = "";

         // Prefix i precedes field i, and an extra prefix beyond the fields is appended last:
         // prefixes {"A ", " B", "!"} with fields {"x", "y"} give "A x By!". prefixes must hold at
         // least as many entries as fields.
         for(int i = 0; i < this.fields.length; ++i) {
            this.message = (new StringBuffer()).append(this.message).append(this.prefixes[i]).toString();
            this.message = (new StringBuffer()).append(this.message).append(this.fields[i]).toString();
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
            if(this.fields != null && this.fields.length != 0) {
               this.message = null;
               System.gc();
            }
         }
      } catch (Throwable thrown) {
         // Any failure, including the EmptyFieldsException above and errors opening or sending the
         // message, leaves through here unchanged.
         throw rethrow(thrown);
      }
   }

   // Throws the given exception unchanged without declaring it.
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
