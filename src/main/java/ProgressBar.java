/*
 * Draws a single progress bar whose geometry, colours and value are static fields, so constructing
 * a new ProgressBar replaces the state that paint and addValue use. addValue adds to progress and
 * sets complete once it reaches MAX_VALUE; only the constructor clears complete.
 */
import javax.microedition.lcdui.Graphics;

public class ProgressBar {

    static final int MAX_VALUE = 100;

    static short barX, barY, barWidth, barHeight;
    static int progress;

    static int borderColor, fillColor, emptyColor;

    static boolean complete;

    public ProgressBar(short x, short y, short width, short height,
                       int borderColor_, int fillColor_,
                       int emptyColor_) {

        barX = x;
        barY = y;
        barWidth = width;
        barHeight = height;

        progress = 0;

        borderColor = borderColor_;
        fillColor = fillColor_;
        emptyColor = emptyColor_;

        complete = false;
    }

    final static void paint(Graphics g, boolean setClip, boolean drawEmpty,
                           boolean border) {
        if (setClip)
            g.setClip(barX, barY, barWidth + 1, barHeight + 1);
        g.setColor(fillColor);
        // The filled part is progress * barWidth / 100 minus one pixel wide, inset one pixel from
        // the border. With barWidth 50 and progress 40, it is 19 wide, and the empty part starts
        // at barX + 20 and is 30 wide.
        g.fillRect(barX + 1, barY + 1, (progress * barWidth / MAX_VALUE) - 1,
                barHeight - 1);

        if (drawEmpty) {
            g.setColor(emptyColor);
            g.fillRect(barX + 1 + (progress * barWidth / MAX_VALUE) - 1, barY + 1,
                    barWidth - ((progress * barWidth / MAX_VALUE) - 1) - 1,
                    barHeight - 1);
        }

        if (border) {
            g.setColor(borderColor);
            g.drawRect(barX, barY, barWidth, barHeight);
        }
    }

    /**
     * complete is set once progress reaches 100.
     */
    final static void addValue(byte amount) {
        progress += amount;
        if (progress >= MAX_VALUE)
            complete = true;
    }
}
