/*
 * Custom view painting a gray 270-degree track, a blue arc over setProgress's share and the number
 * as text; each setProgress redraws, and onDraw derives all sizes from the current width and
 * height.
 */
package com.meldalin.mobilepowercleaner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A gauge: an arc filled to setProgress's share, 0 to 100, with the percentage in its middle.
 */
public class ArcProgress extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress;

    public ArcProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Stroke is a twelfth of the width and the oval is inset by it, so a 120-pixel view draws
        // a 10-pixel line on an oval from 10 to 110.
        float stroke = getWidth() / 12f;
        oval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(oval, 135, 270, false, paint);
        paint.setColor(Color.rgb(0x19, 0x76, 0xD2));
        // Same start as the track; at 75 the sweep is 270 × 75 / 100 = 202.5 degrees.
        canvas.drawArc(oval, 135, 270 * progress / 100f, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(getHeight() / 5f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(progress + "%", getWidth() / 2f, getHeight() / 2f, paint);
    }
}
