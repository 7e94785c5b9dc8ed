package midlet;

import javax.microedition.lcdui.Font;

/**
 * Tekst wyświetlany przez ChatPanel: tytuł i pierścień ostatnich wpisów.
 */
public class MessageLog {
	String label;
	TextLabel[] entries = new TextLabel[40];
	int writeIndex;
	int lastIndex;
	int lastLineIndex;

	/**
	 * Dopisuje wpis w miejsce najstarszego i przewija do jego ostatniej linii.
	 */
	public final void add(TextLabel entry) {
		entries[writeIndex] = entry;
		writeIndex = (writeIndex + 1) % entries.length;
		lastIndex = writeIndex + entries.length - 1;
		lastLineIndex = entry.lines.length - 1;
	}

	public final void addText(String[] lines, Font font, int color, int x) {
		add(new TextLabel(lines, font, color, x));
	}

	public final void addText(String line, Font font, int color, int x) {
		add(new TextLabel(new String[] {line}, font, color, x));
	}

	public final boolean isEmpty() {
		return entries[(writeIndex + entries.length - 1) % entries.length] == null;
	}
}
