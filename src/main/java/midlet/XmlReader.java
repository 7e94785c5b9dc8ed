/*
 * Small pull parser over a UTF-8 byte stream. Each next() call reads one event and returns its
 * code: 1 end of document, 2 start tag, 3 end tag, 4 text. After that call, getName, getAttribute
 * and getText describe the event. The lookahead character ch and the intag flag carry state
 * between calls, so events must be read in order. Processing instructions and '<!' declarations
 * are skipped, and entities become single characters.
 */
package midlet;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class XmlReader {

    public XmlReader(InputStream stream) {
        attributes = new Hashtable();
        type = 0;
        input = stream;
        intag = false;
    }

    /**
     * Decodes one UTF-8 character of up to three bytes; a continuation byte below 0x80 raises
     * IOException. The end of stream gives -1 once; a read past it (a document cut off inside a
     * tag, text or element) raises IOException.
     */
    private int readChar()
            throws IOException {
        int ch;
        int tmp;
        tmp = ch = input.read();
        if (tmp == -1 && this.ch == -1)
            throw new IOException("XmlReader: Unexpected end of stream");
        // A lead byte of 0xC0 or above takes one continuation byte, or two from 0xE0 up; for
        // example C3 B3 gives (3 << 6) | 0x33 = 0xF3.
        if (tmp != -1 && (tmp | 0xc0) == tmp) {
            if ((tmp = input.read()) == 255) {
                ch = -1;
            } else {
                if (tmp < 128) {
                    throw new IOException("XmlReader: Bad UTF-8 Encoding encountered");
                }
                if ((ch | 0xe0) == ch) {
                    int tmp2;
                    if ((tmp2 = input.read()) == 255) {
                        ch = -1;
                    } else {
                        if (tmp2 < 128) {
                            throw new IOException("XmlReader: Bad UTF-8 Encoding encountered");
                        }
                        ch = ((ch & 0xf) << 12 | (tmp & 0x3f) << 6) | tmp2 & 0x3f;
                    }
                } else {
                    ch = (ch & 0x1f) << 6 | tmp & 0x3f;
                }
            }
        }
        return ch;
    }

    public final void close() {
        try {
            input.close();
        } catch (Exception _ex) {
        }
    }

    public final int next()
            throws IOException {
        ch = readChar();
        // Whitespace, meaning any code up to 32, is skipped before every event.
        if (ch <= 32 && ch != -1) {
            do {
                ch = readChar();
            } while (ch <= 32 && ch != -1);
        }
        if (ch == -1) {
            type = 1;
        } else if (ch == 60 || ch == 47 && !intag) {
            intag = true;
            tag = null;
            text = null;
            attributes.clear();
            if (ch == 60) {
                ch = readChar();
            }
            if (ch == 47) {
                type = 3;
                ch = readChar();
                tag = readName(62);
            } else if (ch == 63 || ch == 33) {
                do {
                    ch = readChar();
                } while (ch != 62);
                // The declaration is skipped up to its first '>', and the call recurses so the
                // caller gets the next real event.
                next();
            } else {
                type = 2;
                tag = readName(32);
                // Attributes must be written name="value", one space apart and with no spaces
                // around '='. After each one, ch holds the character past the closing quote.
                while (ch == 32) {
                    ch = readChar();
                    String key = readName(61);
                    int quote = readChar();
                    ch = readChar();
                    String value = readValue(quote);
                    ch = readChar();
                    attributes.put(key, value);
                }

                // A '/' here means a self-closing tag: intag stays set so the next call turns the
                // '>' into an end event that keeps this tag's name.
                if (ch != 47) {
                    intag = false;
                }
            }
        } else if (ch == 62 && intag) {
            type = 3;
            intag = false;
        } else {
            tag = null;
            attributes.clear();
            type = 4;
            text = readValue(60);
        }
        return type;
    }

    public final int getEventType() {
        return type;
    }

    public final String getName() {
        return tag;
    }

    public final String getAttribute(String name) {
        return (String) attributes.get(name);
    }

    public final String getText() {
        return text;
    }

    private String readValue(int delimiter)
            throws IOException {
        StringBuffer buf = new StringBuffer("");
        while (ch != delimiter) {
            // Entities are picked by their first letter and the rest is skipped to ';'. "&amp;"
            // gives '&' because 'm' follows the 'a', "&apos;" gives an apostrophe, "&nbsp;" gives
            // a space, and unknown ones give '?'.
            if (ch == 38) {
                ch = readChar();
                switch (ch) {
                    case 108: // 'l'
                        buf.append('<');
                        break;

                    case 103: // 'g'
                        buf.append('>');
                        break;

                    case 97: // 'a'
                        if (readChar() == 109) {
                            buf.append('&');
                        } else {
                            buf.append('\'');
                        }
                        break;

                    case 113: // 'q'
                        buf.append('"');
                        break;

                    case 110: // 'n'
                        buf.append(' ');
                        break;

                    default:
                        buf.append('?');
                        break;
                }
                while ((ch = readChar()) != 59)
                    ;
            } else if (ch == 92) {
                // A backslash makes the next character literal, except that a backslash before '<'
                // ends the value.
                if ((ch = readChar()) == 60) {
                    break;
                }
                buf.append((char) ch);
            } else {
                buf.append((char) ch);
            }
            ch = readChar();
        }
        return buf.toString();
    }

    private String readName(int delimiter)
            throws IOException {
        StringBuffer buf = new StringBuffer("");
        // The current ch is always taken as the first character, and the name also stops at '>' or
        // '/', so "<br/>" gives "br".
        do {
            buf.append((char) ch);
        } while ((ch = readChar()) != delimiter && ch != 62 && ch != 47);
        return buf.toString();
    }
    private InputStream input;
    private boolean intag;
    private String tag;
    private String text;
    private final Hashtable attributes;
    private int ch;
    private int type;
}
