package javay.microedition.lcdui;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stands in a converted game for javax.microedition.lcdui.Canvas, whose paint the conversion
 * renamed pai_m. The game paints at the initial size it was made for, into an image, which is
 * shown scaled to the created size. The four sizes come from the resource /csjiloveu, written by
 * the conversion as big-endian ints: initial width, initial height, created width, created height.
 */
public abstract class encode extends Canvas {
    protected int initialWidth, initialHeight, createdWidth, createdHeight;
    private Image frame, scaled;
    private int[] source, line;

    protected encode() {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/csjiloveu"));
            initialWidth = in.readInt();
            initialHeight = in.readInt();
            createdWidth = in.readInt();
            createdHeight = in.readInt();
            in.close();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    protected abstract void pai_m(Graphics g);

    // Nearest-neighbour scaling, one row at a time, into an image drawn at the canvas's top-left.
    protected void paint(Graphics g) {
        if (frame == null) {
            frame = Image.createImage(initialWidth, initialHeight);
            scaled = Image.createImage(createdWidth, createdHeight);
            source = new int[initialWidth];
            line = new int[createdWidth];
        }
        pai_m(frame.getGraphics());
        Graphics rows = scaled.getGraphics();
        for (int y = 0; y < createdHeight; y++) {
            frame.getRGB(source, 0, initialWidth, 0, y * initialHeight / createdHeight, initialWidth, 1);
            for (int x = 0; x < createdWidth; x++) line[x] = source[x * initialWidth / createdWidth];
            rows.drawRGB(line, 0, createdWidth, 0, y, createdWidth, 1, false);
        }
        g.drawImage(scaled, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
}
