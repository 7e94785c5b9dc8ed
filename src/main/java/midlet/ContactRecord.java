/*
 * Parses a semicolon-separated line into a contact: field 3 (counting from 0) becomes caption and
 * field 6 the uin, and an empty caption or non-numeric uin throws IllegalArgumentException.
 */
package midlet;

public final class ContactRecord {

	public int uin;
	public String caption;

	ContactRecord(String line) {
		int fieldStart = 0;
		int fieldIndex = 0;
		// A field counts only when a ';' ends it, so a last field without one is ignored.
		for(int offset = 0; offset < line.length(); offset++) {
			if(line.charAt(offset) == ';') {
				String token = line.substring(fieldStart, offset);
				switch(fieldIndex) {
				case 3:
					caption = token;
					if(caption == null || caption.length() == 0) {
						throw new IllegalArgumentException("caption == null");
					}
					break;
				case 6:
					try {
						uin = Integer.parseInt(token);
					} catch(NumberFormatException e) {
						throw new IllegalArgumentException("invalid uin");
					}
					break;
				}
				fieldStart = offset + 1;
				fieldIndex++;
			}
		}
	}
}
