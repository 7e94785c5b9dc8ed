package midlet;

import javax.microedition.lcdui.Graphics;

/**
 * Ekran rysowany na DisplayCanvas. DisplayCanvas wywołuje: onShow przy pokazaniu, onHide przy
 * ukryciu, onLeftSoftKey/onRightSoftKey dla lewego/prawego klawisza, onSizeChanged po zmianie
 * rozmiaru.
 */
public abstract class CanvasScreen {
	private DisplayCanvas canvas;

	public CanvasScreen(DisplayCanvas canvas) {
		this.canvas = canvas;
	}

	protected abstract void paint(Graphics g);

	protected void keyPressed(int keyCode) {
	}

	protected void keyRepeated(int keyCode) {
	}

	protected void onLeftSoftKey() {
	}

	protected void onRightSoftKey() {
	}

	protected void onShow() {
	}

	protected void onHide() {
	}

	protected void onSizeChanged() {
	}

	public final int getWidth() {
		return canvas.getWidth();
	}

	public final int getHeight() {
		return canvas.getHeight();
	}

	public final int getGameAction(int keyCode) {
		try {
			return canvas.getGameAction(keyCode);
		} catch (Exception e) {
			return 0;
		}
	}

	public final void requestRepaint() {
		canvas.repaint();
	}
}
