package javay.microedition.lcdui.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import javay.microedition.lcdui.encode;

/**
 * Stands in a converted game for javax.microedition.lcdui.game.GameCanvas: the off-screen image
 * has the initial size, and flushGraphics shows it through encode's scaling.
 */
public class GameCanvas extends encode {
    private Image buffer;
    private int keyStates;
    private int latchedKeys;

    protected GameCanvas(boolean suppressKeyEvents) {
        buffer = Image.createImage(initialWidth, initialHeight);
    }

    protected Graphics getGraphics() {
        return buffer.getGraphics();
    }

    public void flushGraphics() {
        repaint();
        serviceRepaints();
    }

    public void flushGraphics(int x, int y, int width, int height) {
        flushGraphics();
    }

    // A key pressed and released between two calls is still reported once.
    public int getKeyStates() {
        int states = keyStates | latchedKeys;
        latchedKeys = 0;
        return states;
    }

    protected void keyPressed(int keyCode) {
        int bit = 1 << getGameAction(keyCode);
        keyStates |= bit;
        latchedKeys |= bit;
    }

    protected void keyReleased(int keyCode) {
        keyStates &= ~(1 << getGameAction(keyCode));
    }

    protected void pai_m(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
}
