import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Splits one packed image into frames at load time.
 */
public class SpriteSheet {
    /**
     * x and y are the frame's top-left corner.
     */
    public static final int ANCHOR_TOP_LEFT = Graphics.TOP | Graphics.LEFT;
    /**
     * Draws the frame centred on x and y.
     */
    public static final int ANCHOR_CENTER = Graphics.HCENTER | Graphics.VCENTER;
    public Image[] images;

    public SpriteSheet(DataInputStream stream) throws IOException {
        Image image = GameScreen.readImage(stream);
        // A single unsigned byte gives the frame count, so at most 255 frames; a stream at its end
        // gives -1 and throws.
        this.images = new Image[stream.read()];
        for (int i = 0; i < this.images.length; i++) {
            // x, y, width and height of the frame packed one byte each
            int packed = stream.readInt();
            this.images[i] = Image.createImage(image, packed & 255, packed >> 8 & 255, packed >> 16 & 255, packed >> 24 & 255, 0);
        }
    }

    public int getFrameWidth(int index) {
        return this.images[index].getWidth();
    }

    public int getFrameHeight(int index) {
        return this.images[index].getHeight();
    }

    public void drawFrame(Graphics graphics, int frame, int x, int y) {
        graphics.drawImage(this.images[frame], x, y, ANCHOR_TOP_LEFT);
    }

    public void drawFrameCentered(Graphics graphics, int frame, int x, int y) {
        graphics.drawImage(this.images[frame], x, y, ANCHOR_CENTER);
    }
}
