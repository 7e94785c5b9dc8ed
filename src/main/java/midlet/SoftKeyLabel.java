/*
 * Lays out and paints a bottom soft-key bar: left, center (replaced by the app's clock text when
 * set) and right labels, an unread-count badge, left and right icons placed mirror-wise, and an
 * optional icon centred above the bar. The constructor measures everything once and stores the bar
 * height and anchor positions; paint only draws from them, every y being a bottom anchor measured
 * up from the display's bottom edge. getSize gives the bar height plus the top icon's.
 */
package midlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SoftKeyLabel implements Drawable {

	public static final Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	/**
	 * Gap reserved after the count badge before the left icon: the bold 'W' width plus 15 pixels.
	 */
	private static final int labelPadding = boldFont.stringWidth("W") + 15;
	private static AppController app = AppController.instance;
	private String leftText;
	private String centerText;
	private String rightText;
	private String countText;
	private boolean hasText;
	private boolean hasLeftText;
	private boolean hasCenterText;
	private boolean hasRightText;
	private int count;
	private int height;
	private int countIconX;
	private int iconX;
	private int topIconHeight;
	private int countIconY;
	private int countTextY;
	private int leftIconY;
	private int rightIconY;
	private int countTextX;
	private Image topIcon;
	private Image leftIcon;
	private Image rightIcon;
	private Image countIcon;

	public SoftKeyLabel(int count, Image topIcon, Image leftIcon, Image rightIcon, String leftText, String centerText, String rightText) {
		this.count = count;
		countText = String.valueOf(count);
		this.topIcon = topIcon;
		if(topIcon == null) {
			topIconHeight = 0;
		} else {
			// One extra pixel separates the top icon from the bar.
			topIconHeight = topIcon.getHeight() + 1;
		}
		this.leftIcon = leftIcon;
		this.rightIcon = rightIcon;
		this.leftText = leftText;
		// When clockText is set, it replaces the centerText argument.
		if(app.clockText != null) {
			this.centerText = app.clockText;
		} else {
			this.centerText = centerText;
		}
		this.rightText = rightText;
		countIcon = app.imageResources.getNewMessageIcon();
		hasText = false;
		hasLeftText = false;
		hasCenterText = false;
		hasRightText = false;
		if(app.clockText != null) {
			this.centerText = app.clockText;
		}
		if(this.leftText != null && this.leftText.length() != 0) {
			hasText = true;
			hasLeftText = true;
		}
		if(this.centerText != null && this.centerText.length() != 0) {
			hasText = true;
			hasCenterText = true;
		}
		if(this.rightText != null && this.rightText.length() != 0) {
			hasText = true;
			hasRightText = true;
		}
		// Nothing to show gives height 0 and leaves all positions at 0; a top icon still counts in
		// getSize.
		if(this.count == 0 && !hasText && this.leftIcon == null && this.rightIcon == null) {
			height = 0;
			return;
		}
		// Height is the tallest of the plain font, the bold font and count icon when count is
		// positive, and the side icons.
		height = plainFont.getHeight();
		if(this.count > 0) {
			if(boldFont.getHeight() > height) {
				height = boldFont.getHeight();
			}
			if(countIcon.getHeight() > height) {
				height = countIcon.getHeight();
			}
		}
		if(this.leftIcon != null) {
			if(this.leftIcon.getHeight() > height) {
				height = this.leftIcon.getHeight();
			}
		}
		if(this.rightIcon != null) {
			if(this.rightIcon.getHeight() > height) {
				height = this.rightIcon.getHeight();
			}
		}
		boolean iconsRaised;
		int leftBoundary;
		countIconX = 1;
		iconX = countIconX + countIcon.getHeight() + labelPadding;
		countTextX = countIconX + countIcon.getWidth() + 5;
		if(this.leftIcon == null) {
			iconsRaised = false;
		} else {
			// leftBoundary is where whatever sits left of the icon ends: the badge area, or the
			// left text when present.
			leftBoundary = iconX - 1;
			if(hasLeftText) {
				leftBoundary = countIconX + plainFont.stringWidth(this.leftText);
			}
			int centerTextLeft = app.display.getWidth();
			if(hasCenterText) {
				centerTextLeft = app.display.getWidth() / 2 - plainFont.stringWidth(this.centerText) / 2;
			}
			// Icons move up a row when the center text and left content leave a gap under the icon
			// width plus 2. On a 176-pixel display, center text 40 wide starts at 68 and left text
			// 60 wide ends at 61, so a 10-pixel icon (gap 7 < 12) is raised.
			if(hasCenterText && (hasLeftText || this.count > 0) && centerTextLeft - leftBoundary < this.leftIcon.getWidth() + 2) {
				iconsRaised = true;
			} else {
				iconsRaised = false;
				// Otherwise the icon is pushed right past the left text, or left to end before the
				// center text.
				if(leftBoundary + 1 > iconX) {
					iconX = leftBoundary + 1;
				} else if(centerTextLeft - this.leftIcon.getWidth() - 1 < iconX) {
					iconX = centerTextLeft - this.leftIcon.getWidth() - 1;
				}
			}
		}
		boolean badgeRaised;
		// With both a count and left text, the badge moves up a row above the text.
		if(this.count != 0 && hasLeftText) {
			badgeRaised = true;
		}else {
			badgeRaised = false;
		}
		if(badgeRaised) {
			// Each y centres its item vertically in the bar's base height, one font row higher
			// when raised.
			countIconY = app.display.getHeight() - plainFont.getHeight() - (height - countIcon.getHeight()) / 2;
			countTextY = app.display.getHeight() - plainFont.getHeight() - (height - boldFont.getHeight()) / 2;
		} else {
			countIconY = app.display.getHeight() - (height - countIcon.getHeight()) / 2;
			countTextY = app.display.getHeight() - (height - boldFont.getHeight()) / 2;
		}
		if(this.rightIcon != null) {
			if(iconsRaised) {
				rightIconY = app.display.getHeight() - boldFont.getHeight() - (height - this.rightIcon.getHeight()) / 2;
			} else {
				rightIconY = app.display.getHeight() - (height - this.rightIcon.getHeight()) / 2;
			}
		}
		if(this.leftIcon != null) {
			if(iconsRaised) {
				leftIconY = app.display.getHeight() - boldFont.getHeight() - (height - this.leftIcon.getHeight()) / 2;
			} else {
				leftIconY = app.display.getHeight() - (height - this.leftIcon.getHeight()) / 2;
			}
		}
		// A raised row adds one plain-font height to the bar.
		if(iconsRaised || badgeRaised) {
			height += plainFont.getHeight();
		}
	}

	public final int getSize() {
		return height + topIconHeight;
	}

	public final void paint(Graphics g) {
		g.setColor(0xffffff);
		if(hasLeftText) {
			g.setFont(plainFont);
			g.drawString(leftText, 1, app.display.getHeight() - 1, Graphics.BOTTOM | Graphics.LEFT);
		}
		if(count > 0) {
			g.drawImage(countIcon, countIconX, countIconY, Graphics.BOTTOM | Graphics.LEFT);
			g.setFont(boldFont);
			g.drawString(countText, countTextX, countTextY, Graphics.BOTTOM | Graphics.LEFT);
		}
		if(leftIcon != null) {
			g.drawImage(leftIcon, iconX, leftIconY, Graphics.BOTTOM | Graphics.LEFT);
		}
		if(rightIcon != null) {
			// The right icon sits as far from the right edge as the left icon does from the left.
			g.drawImage(rightIcon, app.display.getWidth() - iconX, rightIconY, Graphics.BOTTOM | Graphics.RIGHT);
		}
		if(hasCenterText) {
			g.setFont(plainFont);
			g.drawString(centerText, app.display.getWidth() / 2, app.display.getHeight() - 1, Graphics.BOTTOM | Graphics.HCENTER);
		}
		if(hasRightText) {
			g.setFont(plainFont);
			g.drawString(rightText, app.display.getWidth() - 1, app.display.getHeight() - 1, Graphics.BOTTOM | Graphics.RIGHT);
		}
		if(topIcon != null) {
			g.drawImage(topIcon, app.display.getWidth() / 2, app.display.getHeight() - height - 1, Graphics.BOTTOM | Graphics.HCENTER);
		}
	}
}
