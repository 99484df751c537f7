/*
 * Draws the text twice: first the layout stroked in the outline color, then the normal fill by the
 * superclass on top, so only the outer part of the stroke shows around the letters. Each setter
 * redraws the view, and a width of zero or less skips the outline pass.
 */
package com.obrarel.ekyc110.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextView drawing its text with an outline (stroke) under the fill, readable over the camera preview.
 */
public class StrokeTextView extends AppCompatTextView {
    private int strokeColor = 0xFF000000;
    /**
     * Zero means no outline until a positive width is set.
     */
    private float strokeWidth = 0f;

    public StrokeTextView(Context context) {
        super(context);
    }

    public StrokeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StrokeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
        invalidate();
    }

    public void setStrokeWidth(float width) {
        strokeWidth = width;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        if (strokeWidth > 0 && layout != null) {
            Paint paint = getPaint();
            int fillColor = paint.getColor();
            // Room for text inside the extended padding, used to place the outline by vertical
            // gravity where the fill will land; e.g. a 100 px view with 10 px padding on each side
            // leaves 80, and a 40 px centered layout is offset (80 - 40) / 2 = 20.
            int box = getHeight() - getExtendedPaddingTop() - getExtendedPaddingBottom();
            int offset = 0;
            int vertical = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
            if (vertical == Gravity.CENTER_VERTICAL) {
                offset = Math.max(0, (box - layout.getHeight()) / 2);
            } else if (vertical == Gravity.BOTTOM) {
                offset = Math.max(0, box - layout.getHeight());
            }
            canvas.save();
            canvas.translate(getCompoundPaddingLeft() - getScrollX(), getExtendedPaddingTop() + offset - getScrollY());
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(strokeColor);
            layout.draw(canvas);
            // The paint is shared with super.onDraw, so its fill style, zero width and own color
            // must be restored here or the fill pass would draw outlines too.
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(0f);
            paint.setColor(fillColor);
            canvas.restore();
        }
        super.onDraw(canvas);
    }
}
