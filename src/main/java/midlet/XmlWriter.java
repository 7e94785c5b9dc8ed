/*
 * Builds XML text in memory. startTag leaves the tag open so attribute can append to it, and the
 * next startTag, text or endTag closes it. A stack of tag names lets endTag write the matching
 * closing tag, or self-close an element that got no content. toBytes encodes the text as UTF-8.
 */
package midlet;

import java.io.UnsupportedEncodingException;
import java.util.EmptyStackException;
import java.util.Stack;

public final class XmlWriter {
  private StringBuffer buffer = new StringBuffer();

  private Stack tagStack = new Stack();

  private boolean tagOpen = false;

  public final void startTag(String name) {
    if (this.tagOpen)
      this.buffer.append('>');
    this.buffer.append('<');
    this.buffer.append(name);
    this.tagStack.push(name);
    this.tagOpen = true;
  }

  /**
   * Works only while a tag is still open, that is, before any text or child; a null value writes
   * nothing.
   */
  public final void attribute(String key, String val) {
    if (val == null)
      return;
    this.buffer.append(' ');
    this.buffer.append(key);
    this.buffer.append("='");
    escape(val);
    this.buffer.append('\'');
  }

  public final void endTag() {
    try {
      String tagName = (String) this.tagStack.pop();
      // Example: startTag("a") then endTag() gives "<a/>", while startTag("a"), text("x"),
      // endTag() gives "<a>x</a>".
      if (this.tagOpen) {
        this.buffer.append("/>");
        // Clearing the flag makes the parent's later endTag write a full closing tag.
        this.tagOpen = false;
      } else {
        this.buffer.append("</");
        this.buffer.append(tagName);
        this.buffer.append('>');
      }
    } catch (EmptyStackException ignored) {
    }
  }

  public final void text(String text) {
    if (this.tagOpen) {
      this.buffer.append('>');
      this.tagOpen = false;
    }
    escape(text);
  }

  private void escape(String text) {
    for (int i = 0; i < text.length(); i++) {
      char ch = text.charAt(i);
      // Attribute values are quoted with ', so &apos; is needed as well as the other four
      // entities.
      switch (ch) {
        case '"':
          this.buffer.append("&quot;");
          continue;
        case '&':
          this.buffer.append("&amp;");
          continue;
        case '\'':
          this.buffer.append("&apos;");
          continue;
        case '<':
          this.buffer.append("&lt;");
          continue;
        case '>':
          this.buffer.append("&gt;");
          continue;
      }
      this.buffer.append(ch);
    }
  }

  public final byte[] toBytes() {
    try {
      return this.buffer.toString().getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      // Falls back to the platform default encoding if UTF-8 is not supported.
      return this.buffer.toString().getBytes();
    }
  }
}
