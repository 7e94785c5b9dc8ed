/*
 * Builds an icon from images stacked in insertion order, each at its own offset; paintLayers draws
 * them first to last, so later layers cover earlier ones. Width and height are fixed when the
 * object is created and do not grow when a layer reaches past them.
 */
package midlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageLayers {

    private Vector layers = new Vector();
    private int width;
    private int height;

    public ImageLayers(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public ImageLayers(Image baseLayer) {
        // Takes its size from the base image, which becomes layer 0 at offset 0,0.
        this(baseLayer.getWidth(), baseLayer.getHeight());
        this.addLayer(baseLayer, 0, 0);
    }

    /**
     * paintLayers draws the layer offset by x and y from the position it is given.
     */
    public final void addLayer(Image image, int x, int y) {
        ImageInfo layer;
        (layer = new ImageInfo()).image = image;
        layer.x = x;
        layer.y = y;
        this.layers.addElement(layer);
    }

    public final void setLayer(Image image, int x, int y, int layerIndex) {
        ImageInfo layer;
        (layer = (ImageInfo)this.layers.elementAt(layerIndex)).image = image;
        layer.x = x;
        layer.y = y;
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    public final void paintLayers(Graphics g, int x, int y) {
        for (int i = 0; i < this.layers.size(); ++i) {
            ImageInfo info = (ImageInfo)this.layers.elementAt(i);
            // A layer at offset 0,10 painted at 5,5 is drawn at 5,15.
            g.drawImage(info.image, x + info.x, y + info.y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final Image getLayerImage(int layerIndex) {
        return ((ImageInfo)this.layers.elementAt(layerIndex)).image;
    }
}
