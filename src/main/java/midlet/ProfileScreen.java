/*
 * Shows one nearby user's profile as a scrollable canvas. The constructor draws the photo and each
 * labelled field into its own image sprite, painted on a 0x0000FF fill that is then made
 * transparent. It stacks them in two LayerManagers: a fixed header holding the title, and a
 * content manager holding the photo and field rows. Each paint lays the rows out top to bottom
 * from scrollY, while UP and DOWN move scrollY by one lineHeight within limits checked against the
 * photo and ID rows. onShow and updateSoftKeys build the soft-key bar and onHide drops it; the
 * soft keys lead back to the navigator or to the newest unread chat.
 */
package midlet;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;

public final class ProfileScreen extends CanvasScreen implements CommandListener, KeyRefreshable {
	
	private AppController app;
	private NearbyUser profile;
	private ContactActionMenu navigator;
	/**
	 * The soft-key bar, null while the screen is hidden; paint and DOWN scrolling both subtract
	 * its height when it is present.
	 */
	private Drawable softKeys;
	
	private LayerManager contentLayers;
	private LayerManager headerLayers;
	
	private ImageSprite photoLayer;
	private ImageSprite headerBackground;
	private ImageSprite contentBackground;
	
	private ImageSprite titleLayer;
	private ImageSprite listLayer;
	private ImageSprite nickLayer;
	private ImageSprite ageLayer;
	private ImageSprite eyeColorLayer;
	private ImageSprite hairColorLayer;
	private ImageSprite educationLayer;
	private ImageSprite genderLayer;
	private ImageSprite goalLayer;
	private ImageSprite descriptionLayer;
	private ImageSprite interestsLayer;
	private ImageSprite idLayer;
	
	private static final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	private static final Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM); 
	
	private int leftMargin;
	/**
	 * Top y of the photo on screen. Every row below it is placed relative to this value on each
	 * paint.
	 */
	private int scrollY;
	/**
	 * Static, so it is shared by every ProfileScreen and overwritten by whichever method ran last.
	 */
	private static int rowIndex;
	/**
	 * Static baseline height of the default font, reset by the layer builders and by paint, and
	 * used as the scroll step.
	 */
	private static int lineHeight;
	private boolean firstPaint;
	
	
	private Command backCommand = new Command("Wróc", Command.EXIT, 0);
	
	public ProfileScreen(AppController app, NearbyUser profile, ContactActionMenu navigator) {
		super(app.display);
		this.app = app;
		this.profile = profile;
		this.navigator = navigator;
		// An eye or hair color or an education code outside the listed values leaves that layer
		// null, so the later LayerManager.insert throws and control reaches the catch below.
		rowIndex = 6;
		firstPaint = true;
		try {
			photoLayer = createPhotoLayer();
			contentBackground = createBackgroundLayer();
			titleLayer = createTitleLayer();
			nickLayer = createFieldLayer("Nick: ", profile.getTitle());
			ageLayer = createFieldLayer("Wiek: ", String.valueOf(profile.getAge()));
			
			if(profile.isMale())
				genderLayer = createFieldLayer("Płeć: ", "Mężczyzna");
			else
				genderLayer = createFieldLayer("Płeć: ", "Kobieta");
			
			String goal = null;
			
			// Goal bits 1, 2, 4 and 8 each add one goal on its own line. Goals 1 and 4 give
			// "Znajomość\nRandka", and none gives "Nie określono".
			if(profile.hasGoal((byte) 1))
				goal = "Znajomość";
			if(profile.hasGoal((byte) 2))
				goal = (goal == null) ? "Przyjaźń" : goal + "\nPrzyjaźń";
			if(profile.hasGoal((byte) 4))
				goal = (goal == null) ? "Randka" : goal + "\nRandka";
			if(profile.hasGoal((byte) 8))
				goal = (goal == null) ? "Związek" : goal + "\nZwiązek";
			if(goal == null)
				goal = "Nie określono";
			
			goalLayer = createFieldLayer("Cel kontaktu: ", goal);
			
			
			if(profile.getEyeColor() == 1)
				eyeColorLayer = createFieldLayer("Kolor oczu: " , "Brązowe");
			else if(profile.getEyeColor() == 2)
				eyeColorLayer = createFieldLayer("Kolor oczu: ", "Niebieskie");
			else if(profile.getEyeColor() == 3)
				eyeColorLayer = createFieldLayer("Kolor oczu: ", "Zielone");
			else if(profile.getEyeColor() == 4)
				eyeColorLayer = createFieldLayer("Kolor oczu: ", "Czarne");
			else if(profile.getEyeColor() == 5)
				eyeColorLayer = createFieldLayer("Kolor oczu: ", "Piwne");
			else if(profile.getEyeColor() == 6)
				eyeColorLayer = createFieldLayer("Kolor oczu: ", "Szare");
			else if(profile.getEyeColor() == 0)
				eyeColorLayer = createFieldLayer("Kolor oczu: ", "Inne");
			
			if( profile.getHairColor() == 1)
				hairColorLayer = createFieldLayer("Kolor włosów: ", "Blond");
			else if(profile.getHairColor() == 2)
				hairColorLayer = createFieldLayer("Kolor włosów: ", "Brąz");
			else if(profile.getHairColor() == 3)
				hairColorLayer = createFieldLayer("Kolor włosów: ", "Czarne");
			else if(profile.getHairColor() == 4)
				hairColorLayer = createFieldLayer("Kolor włosów: ", "Rude");
			else if(profile.getHairColor() == 5)
				hairColorLayer = createFieldLayer("Kolor włosów: ", "Siwe");
			else if(profile.getHairColor() == 0)
				hairColorLayer = createFieldLayer("Kolor włosów: ", "Inne");
			
			if(profile.getEducation() == 0)
				educationLayer = createFieldLayer("Wykształcenie: ", "Inne");
			else if(profile.getEducation() == 2)
				educationLayer = createFieldLayer("Wykształcenie: ", "Podstawowe");
			else if(profile.getEducation() == 1)
				educationLayer = createFieldLayer("Wykształcenie: ", "Podstawowe niepełne");
			else if(profile.getEducation() == 6)
				educationLayer = createFieldLayer("Wykształcenie: ", "Średnie");
			else if(profile.getEducation() == 5)
				educationLayer = createFieldLayer("Wykształcenie: ", "Średnie niepełne");
			else if(profile.getEducation() == 8)
				educationLayer = createFieldLayer("Wykształcenie: ", "Wyższe");
			else if(profile.getEducation() == 7)
				educationLayer = createFieldLayer("Wykształcenie: ", "Wyższe niepełne");
			else if(profile.getEducation() == 4)
				educationLayer = createFieldLayer("Wykształcenie: ", "Zawodowe");
			else if(profile.getEducation() == 3)
				educationLayer = createFieldLayer("Wykształcenie: ", "Zawodowe niepełne");
			
			// An empty description or interests string is replaced by a fixed notice, so the row
			// is never blank.
			if(profile.getDescription((byte)1).equals(""))
				descriptionLayer = createFieldLayer("Opis: ", "Dane nie uzupełnione przez użytkownika!");
			else 
				descriptionLayer = createFieldLayer("Opis: ", profile.getDescription((byte)1));
				
			if(profile.getInterests((byte)1).equals(""))
				interestsLayer = createFieldLayer("Zainteresowania: ", "Dane nie uzupełnione przez użytkownika!");
			else 
				interestsLayer = createFieldLayer("Zainteresowania: ", profile.getInterests((byte)1));
				
			// A profile that is both selected and blocked is listed as "Ulubione", because the
			// selected check comes first.
			if(profile.isSelected())
				listLayer = createFieldLayer("Lista: ", "Ulubione");
			else if(profile.isBlocked())
				listLayer = createFieldLayer("Lista: ", "Blokowane");
			else
				listLayer = createFieldLayer("Lista: ", "Nie wybrano");					
				
			idLayer = createFieldLayer("ID: ", String.valueOf(profile.getUid())); 
			
			// Built again here because createFieldLayer has now set lineHeight, which sizes the
			// title image; the header offset titleLayer.getHeight()+10 used in paint and
			// keyPressed comes from this second image.
			titleLayer = createTitleLayer();
			headerBackground = createBackgroundLayer();
			headerLayers = new LayerManager();
			contentLayers = new LayerManager();
				
			// Index 0 is drawn on top, so the title lies over the header background.
			headerLayers.insert(this.titleLayer, 0);
			headerLayers.insert(this.headerBackground, 1);
			
			contentLayers.insert(this.photoLayer, 0);
			contentLayers.insert(this.nickLayer, 1);
			// Each later insert at index 2 pushes the ones before it down, so contentBackground
			// ends at the last index and is drawn beneath every row. The final order is photo,
			// nick, id, list, and so on back up to age.
			contentLayers.insert(contentBackground, 2);
			contentLayers.insert(ageLayer, 2);
			contentLayers.insert(genderLayer, 2);
			contentLayers.insert(goalLayer, 2);
			contentLayers.insert(eyeColorLayer, 2);
			contentLayers.insert(hairColorLayer, 2);
			contentLayers.insert(educationLayer, 2);
			contentLayers.insert(descriptionLayer, 2);
			contentLayers.insert(interestsLayer, 2);
			contentLayers.insert(listLayer, 2);
			contentLayers.insert(idLayer, 2);
				
			// The header keeps only a band titleLayer height + 10 tall at the top of the screen,
			// which clips its background image to that band.
			headerLayers.setViewWindow(0,0, getWidth(), titleLayer.getHeight()+10);
		
		} catch (Exception e) {
			e.printStackTrace();
			// A screen without its layers cannot paint: the caller does not show it.
			throw new RuntimeException(e.toString());
		}
	}
	
	/**
	 * Scales the photo to fit within width-10 by height-20, or uses the stock user icon when there
	 * is none. If scaling runs out of memory, the unscaled photo already assigned is kept after a
	 * gc and a short pause. A null result becomes a 1x1 pixel of the transparent key color.
	 */
	private ImageSprite createPhotoLayer() {
		Image photo = null;
		try {
			photo = profile.getImage();
	        if (photo == null)
	            photo =  app.imageResources.getUserIcon();
	        else 
	  		  photo = ImageResources.scaleToFit(profile.getImage(), this.getWidth()-10, this.getHeight()-20);
	    } catch (OutOfMemoryError e) {
	        System.gc();
	        try {
	            Thread.sleep(100);
	        } catch (InterruptedException e1) {}
	    }
		if (photo == null) {
	          photo = Image.createImage(1, 1);
	          Graphics g = photo.getGraphics();
	          g.setColor(0x0000FF);
	          g.fillRect(0, 0, photo.getWidth(), photo.getHeight());
	        }
			
		return new ImageSprite(this, photo);
	}
	
	
	/**
	 * Falls back to a 1x1 pixel of 0x0000FF when no background image is available.
	 */
	private ImageSprite createBackgroundLayer() {
	        Image background = ImageResources.getBackground();
	        if (background == null) {
	          background = Image.createImage(1, 1);
	          Graphics g = background.getGraphics();
	          g.setColor(0x0000FF);
	          g.fillRect(0, 0, background.getWidth(), background.getHeight());
	        }
		return new ImageSprite(this, background);
	}
	
	/**
	 * The row image is full screen width. Its height is the taller of the two wrapped-text
	 * heights, plus one line and 5 px when the value has to wrap below the label.
	 */
	private ImageSprite createFieldLayer(String field, String value) {
		boolean tooMuch = false;
		int margin = this.getWidth() / 15;
		int width = this.getWidth();
		// At least the height of the value as drawn below, wrapped at its own width.
		int h = Math.max(ImageResources.wrappedTextHeight(field + value, boldFont, width),
				ImageResources.wrappedTextHeight(value, plainFont, width-margin*4));
		
		String line  = field + value;
		// A scratch 1x1 image supplies a Graphics whose default font is used to measure the line.
		Image probe = Image.createImage(1, 1);
		Graphics g = probe.getGraphics();
		lineHeight = g.getFont().getBaselinePosition();
		
		// A line that does not fit puts the value below the label
		if(g.getFont().stringWidth(line) > this.getWidth() - (margin*2)) {
			tooMuch = true;
			h += lineHeight + 5;
		}
		
		Image row = Image.createImage(width, h);
		g = row.getGraphics();
		g.setColor(0x0000FF);
		g.fillRect(0, 0, row.getWidth(), row.getHeight());
		lineHeight = g.getFont().getBaselinePosition();
		rowIndex = 2;
		ImageResources.drawWrappedText(field, g, boldFont, 0x000000, margin , 0, width-margin);
		g.setFont(plainFont);
		if(tooMuch) {
			// Below the label, the value is indented two margins, starts lineHeight+5 down and
			// wraps at width-4*margin (176 px on a 240 px screen).
			ImageResources.drawWrappedText(value, g, plainFont, 0xFFFFFF, margin*2, lineHeight+5, width-margin*4);
			System.out.println("tooMuch");
		}
		else {
			// On the same line, the value starts right after the label, whose width is measured in
			// the bold font it was drawn with.
			ImageResources.drawWrappedText(value, g, plainFont, 0xFFFFFF, margin+boldFont.stringWidth(field) , 0, width-margin*4); 
		}
		// Every pixel still 0x0000FF becomes transparent, so the label (black) and value (white)
		// must stay off that color.
		Image transparent = ImageResources.makeTransparent(row, 0x0000FF);
		return new ImageSprite(this, transparent);
	} 
	
	private ImageSprite createTitleLayer() {
		// Two lines tall plus 2 px, sized from the lineHeight current at the time of the call.
		Image image = Image.createImage(this.getWidth(), (lineHeight << 1) + 2);
		Graphics g = image.getGraphics();
		g.setColor(0x0000FF);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		lineHeight = g.getFont().getBaselinePosition();
		g.setFont(boldFont);
		g.setColor(0xFFFFFF);
		// The baseline sits at 1.25 lineHeight, and a 2 px rule is drawn at 2 lineHeight from
		// width/6 to 5·width/6 (x 40 to 200 on a 240 px screen).
		g.drawString("Profil Użytkownika", this.getWidth() / 2, lineHeight + (lineHeight / 4), Graphics.HCENTER | Graphics.BASELINE);
		g.fillRect(this.getWidth() / 6, (lineHeight << 1), this.getWidth() - (2 * (this.getWidth() / 6)), 2);
		Image transparent = ImageResources.makeTransparent(image, 0x0000FF);
		return new ImageSprite(this, transparent);
	}
	
	protected  void paint(Graphics g) {
		// Taken from the canvas font on every paint; keyPressed then scrolls by this value.
		lineHeight = g.getFont().getBaselinePosition();
		Image bg = ImageResources.getBackground();
		g.setColor(0x0000FF);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
		if(bg != null)
		g.drawImage(bg, 0, 0, Graphics.TOP | Graphics.LEFT);
		
		// On the first paint the photo starts just under the header band. Later paints keep
		// whatever scrollY the keys have set.
		if(firstPaint) {
			leftMargin = 10;
			scrollY = titleLayer.getHeight() + 10; 
			firstPaint = false;
		}
		
		int y = scrollY;
		

		// Positions are set on every paint, so the keyPressed bounds checks read the layout of the
		// most recent paint.
		photoLayer.setPosition((this.getWidth() - photoLayer.getWidth()) / 2, y);
		y += photoLayer.getHeight() + 10;
				
		nickLayer.setPosition(leftMargin, y);
		y += nickLayer.getHeight() + 10;
		
		ageLayer.setPosition(leftMargin, y);
		y += ageLayer.getHeight() + 10;
		
		genderLayer.setPosition(leftMargin, y);
		y += genderLayer.getHeight() + 10;
		
		goalLayer.setPosition(leftMargin, y);
		y += goalLayer.getHeight() + 10;
	
		eyeColorLayer.setPosition(leftMargin, y);
		y += eyeColorLayer.getHeight() + 10;
		
		hairColorLayer.setPosition(leftMargin, y);
		y += hairColorLayer.getHeight() + 10;
	
		educationLayer.setPosition(leftMargin, y);
		y += educationLayer.getHeight() + 10;
		
		descriptionLayer.setPosition(leftMargin, y);
		y += descriptionLayer.getHeight() + 10;
		
		interestsLayer.setPosition(leftMargin, y);
		y += interestsLayer.getHeight() + 10;
	
		listLayer.setPosition(leftMargin, y);
		y += listLayer.getHeight() + 10;
	
		idLayer.setPosition(leftMargin, y);
		
		// While the soft keys are shown, the view window leaves out the header and their height, so
		// content stops above it.
		if(softKeys != null) {
			contentLayers.setViewWindow(0,titleLayer.getHeight()+10, this.getWidth(), 
				this.getHeight()-softKeys.getSize()-(titleLayer.getHeight()+10));
		}
		else {
			contentLayers.setViewWindow(0,titleLayer.getHeight()+10, this.getWidth(), this.getHeight()-(titleLayer.getHeight()+10));
		}
		
		if(softKeys != null) 
			softKeys.paint(g);
		
		// The view window origin and the paint offset are both titleLayer height + 10, so layer
		// positions equal screen positions. The header is painted last, over any content.
		contentLayers.paint(g, 0,titleLayer.getHeight()+10);
		headerLayers.paint(g, 0,0);
		
	}
	
	public void onShow() {
		// Only the right soft key is labelled; onRightSoftKey handles it.
		softKeys = app.buildMenu(null, "Wróć");
	}

	public void onHide() {
		softKeys = null;
	}
	
	public void updateSoftKeys() {
		softKeys = app.buildMenu(null, "Wróć");
		this.requestRepaint();
	}
	
	public void keyPressed(int keyCode) {
		int action = this.getGameAction(keyCode);
		switch (action) {
		   case Canvas.UP:          
		        // UP moves the content down only while the photo top is still hidden under the
		        // header. Example: a header of 40 px and a lineHeight of 14 take scrollY from 40
		        // to 54 but stop at 50 px above.
		        if(photoLayer.getY() < titleLayer.getHeight()+10) {
		        	scrollY += lineHeight;
		        	rowIndex ++;
		        }
		        this.requestRepaint();
				break;
		        
		   case Canvas.DOWN: 
		        int softKeysHeight=0;
		        if(softKeys != null) 
		        	softKeysHeight = softKeys.getSize();
		        // DOWN moves content up only while the ID row still reaches below the visible area
		        // above the soft keys.
		        if(idLayer.getY()+idLayer.getHeight()>this.getHeight()-softKeysHeight-5) {
		        	scrollY-= lineHeight;
		        	rowIndex --;
		        }
		        this.requestRepaint();
				break;
		        
		    default:
		        System.out.println("Key Code: " + action);
		  }
	}

	/**
	 * DisplayCanvas calls this for each repeat of a held key, which scrolls one more line.
	 */
	public void keyRepeated(int keyCode) {
		// Each repeat is handled exactly as a fresh press.
		this.keyPressed(keyCode);
	}

	/**
	 * Back leaves through onRightSoftKey, which shows the navigator.
	 */
	public void commandAction(Command c, Displayable d) {
        if(c == backCommand)
        	onRightSoftKey();
    }
	
	public void onLeftSoftKey() {
		// Passes this screen to recentChats.openNewestUnread.
		app.recentChats.openNewestUnread(this);
	}
	
	public void onRightSoftKey() {
		// Returns to the navigator that was passed to the constructor.
		app.display.setScreen(navigator);
	}
}
