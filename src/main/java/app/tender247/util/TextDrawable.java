/*
 * Drawable that paints a fixed string in black, anti-aliased 45-pixel text. The text's left edge
 * sits at x 0 and its baseline at y 17 of the canvas, whatever the drawable's bounds.
 */
package app.tender247.util;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class TextDrawable extends Drawable {

    private final String          text;
    private final Paint           paint;

    public TextDrawable(String text) {

        this.text = text;

        this.paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(45f);
        paint.setAntiAlias(true);
        paint.setTextAlign(Align.LEFT);
    }

    @Override
    public void draw(Canvas canvas) {
        // Coordinates are canvas-absolute, so where the text lands depends on how the host
        // positions the canvas, not on setBounds.
        canvas.drawText(text, 0, 17f, paint);
    }

    @Override
    public int getOpacity() { return PixelFormat.TRANSLUCENT; }

    @Override
    public void setAlpha(int alpha) { paint.setAlpha(alpha); }

    @Override
    public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
}
