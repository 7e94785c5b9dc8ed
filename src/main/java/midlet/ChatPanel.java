/*
 * Draws a scrollable, clipped view of a MessageLog over a solid colour and a centred background
 * image, with an optional underlined title. The log is read as a ring: entries are visited from
 * writeIndex through writeIndex + entries.length - 1, each index taken modulo the array length.
 * lastIndex and lastLineIndex mark the line shown at the bottom when the text is scrolled. paint
 * uses fitsInArea to choose a top-down layout or a bottom-up one from that mark, and keyPressed
 * moves the mark two lines per UP or DOWN press.
 */
package midlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ChatPanel extends CanvasScreen {
   private MessageLog text;
   /**
    * Height of the clipped text area as computed by the last paint; fitsInArea reads it.
    */
   private int textAreaHeight;
   private static final Font titleFont;
   private Image background;
   private int backgroundColor;
   /**
    * Bottom limit of the text area set through setHeight; 0 means the full canvas height, which
    * paint then stores here.
    */
   private int areaHeight;

   public ChatPanel(DisplayCanvas display) {
      super(display);
   }

   public final void setBackgroundColor(int color) {
      this.backgroundColor = color;
   }

   public final void setBackground(Image image) {
      this.background = image;
   }

   public final void setText(MessageLog log) {
      this.text = log;
   }

   public final MessageLog getText() {
      return this.text;
   }

   public final void setHeight(int height) {
      this.areaHeight = height;
   }

   protected void paint(Graphics g) {
      g.setColor(this.backgroundColor);
      g.fillRect(0, 0, this.getWidth(), this.getHeight());
      int centerX = this.getWidth() / 2;
      if (this.background != null) {
         g.drawImage(this.background, centerX, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
      }

      if (this.text != null) {
         int top = 2;
         if (this.text.label != null && this.text.label.length() > 0) {
            // With a title font 20 pixels high the underline sits at y 24 and text starts at top =
            // 2 + 24 + 4 = 30.
            int lineY = titleFont.getHeight() + 4;
            top += lineY + 4;
            g.setColor(16777215);
            g.setFont(titleFont);
            g.drawString(this.text.label, centerX, 2 + titleFont.getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
            g.fillRect(15, lineY, this.getWidth() - 30, 2);
         }

         if (this.text.entries != null) {
            if (this.areaHeight == 0) {
               this.areaHeight = this.getHeight();
            }

            // Example: areaHeight 320 and top 30 give a 288-pixel area ending at 318; the clip
            // keeps partial lines inside it.
            this.textAreaHeight = this.areaHeight - top - 2;
            int bottom = top + this.textAreaHeight;
            g.setClip(0, top, this.getWidth(), this.textAreaHeight);
            if (this.fitsInArea()) {
               // Everything fits: draw from the oldest entry downwards
               int y = top;

               drawForward:
               for(int index = this.text.writeIndex; index < this.text.entries.length + this.text.writeIndex; ++index) {
                  TextLabel entry;
                  if ((entry = this.text.entries[index % this.text.entries.length]) != null) {
                     g.setFont(entry.font);
                     g.setColor(entry.color);

                     for(int i = 0; i < entry.lines.length; ++i) {
                        if (y > bottom) {
                           break drawForward;
                        }

                        // The baseline advances before drawing because strings are anchored at
                        // their bottom; empty lines still use a line of height, and the y > bottom
                        // check can let the last line be partly clipped.
                        y += entry.font.getHeight();
                        if (entry.lines[i] != null && entry.lines[i].length() > 0) {
                           g.drawString(entry.lines[i], entry.x, y, Graphics.BOTTOM | Graphics.LEFT);
                        }
                     }
                  }
               }
            } else {
               // Too much text: draw upwards from the current scroll position
               int y = bottom;

               // The first entry starts at the mark's line index and every earlier entry from its
               // last line; the walk ends once y moves above top.
               drawBackward:
               for(int index = this.text.lastIndex; index >= this.text.writeIndex; --index) {
                  TextLabel entry;
                  if ((entry = this.text.entries[index % this.text.entries.length]) != null) {
                     g.setFont(entry.font);
                     g.setColor(entry.color);
                     int startLine;
                     if (index == this.text.lastIndex) {
                        startLine = this.text.lastLineIndex;
                     } else {
                        startLine = entry.lines.length - 1;
                     }

                     for(int i = startLine; i >= 0; --i) {
                        if (entry.lines[i] != null && entry.lines[i].length() > 0) {
                           g.drawString(entry.lines[i], entry.x, y, Graphics.BOTTOM | Graphics.LEFT);
                        }

                        if ((y -= entry.font.getHeight()) < top) {
                           break drawBackward;
                        }
                     }
                  }
               }
            }

            // Restores the full clip so later drawing, such as a subclass's menu, is not cut to
            // the text area.
            g.setClip(0, 0, this.getWidth(), this.getHeight());
         }
      }
   }

   /**
    * Adds one font height per line from the scroll mark back to the oldest entry and returns false
    * as soon as the total reaches textAreaHeight; lines below the mark are not counted. With
    * 20-pixel lines and a 288-pixel area, 14 lines (280) fit and the 15th (300) does not. Before
    * the first paint textAreaHeight is 0, so any line gives false.
    */
   private boolean fitsInArea() {
      int usedHeight = 0;

      for(int index = this.text.lastIndex; index >= this.text.writeIndex; --index) {
         TextLabel entry;
         if ((entry = this.text.entries[index % this.text.entries.length]) != null) {
            int startLine;
            if (index == this.text.lastIndex) {
               startLine = this.text.lastLineIndex;
            } else {
               startLine = entry.lines.length - 1;
            }

            for(int i = startLine; i >= 0; --i) {
               if ((usedHeight += entry.font.getHeight()) >= this.textAreaHeight) {
                  return false;
               }
            }
         }
      }

      return true;
   }

   protected void keyPressed(int keyCode) {
      keyCode = this.getGameAction(keyCode);
      switch(keyCode) {
      case Canvas.UP:
         if (this.text != null && this.text.entries != null) {
            // When everything fits there is nothing above to reveal, so the mark stays put.
            if (this.fitsInArea()) {
               break;
            }

            int skip = 2;

            scrollUp:
            for(int index = this.text.lastIndex; index >= this.text.writeIndex; --index) {
               TextLabel entry;
               if ((entry = this.text.entries[index % this.text.entries.length]) != null) {
                  int startLine;
                  if (index == this.text.lastIndex) {
                     startLine = this.text.lastLineIndex;
                  } else {
                     startLine = entry.lines.length - 1;
                  }

                  for(int i = startLine; i >= 0; --i) {
                     this.text.lastIndex = index;
                     this.text.lastLineIndex = i;
                     if (skip == 0) {
                        break scrollUp;
                     }

                     --skip;
                  }
               }
            }

            this.requestRepaint();
         }
         break;
      case Canvas.DOWN:
         if (this.text != null && this.text.entries != null) {
            // Same two-line step forwards, ending on the newest line if fewer remain; no fit check
            // is made here.
            int skip = 2;

            scrollDown:
            for(int index = this.text.lastIndex; index < this.text.entries.length + this.text.writeIndex; ++index) {
               TextLabel entry;
               if ((entry = this.text.entries[index % this.text.entries.length]) != null) {
                  int startLine;
                  if (index == this.text.lastIndex) {
                     startLine = this.text.lastLineIndex;
                  } else {
                     startLine = 0;
                  }

                  for(int i = startLine; i < entry.lines.length; ++i) {
                     this.text.lastIndex = index;
                     this.text.lastLineIndex = i;
                     if (skip == 0) {
                        break scrollDown;
                     }

                     --skip;
                  }
               }
            }

            this.requestRepaint();
         }
         break;
      default:
         break;
      }
   }

   /**
    * Held keys repeat the same two-line scroll.
    */
   protected final void keyRepeated(int keyCode) {
      this.keyPressed(keyCode);
   }

   static {
      titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
   }
}
