/*
 * Draws the text of a TextView twice per frame: first as a stroked outline in the outline colour,
 * then normally, with the paint restored between the two passes.
 */
package com.belronor.android.framework.ui.controlls;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that can draw an outline around its text. The outline (set by the skin through
 * {@link #setStroke(int, int)}) is drawn first, then the text itself on top of it.
 */
public class StrokableTextView extends TextView {

	private int strokeWidth;
	private int strokeColor;
	/**
	 * Set while the outline pass changes the text colour, so that change does not ask for another
	 * draw.
	 */
	private boolean drawingStroke;

	public StrokableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Sets the outline of the text.
	 *
	 * @param widthPx outline width in pixels; 0 draws no outline
	 * @param color outline colour
	 */
	public void setStroke(int widthPx, int color) {
		strokeWidth = widthPx;
		strokeColor = color;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (strokeWidth > 0) {
			// The paint style, width, join and colour list are saved so that the normal pass below
			// draws exactly as it would with no outline.
			TextPaint paint = getPaint();
			Paint.Style style = paint.getStyle();
			float width = paint.getStrokeWidth();
			Paint.Join join = paint.getStrokeJoin();
			ColorStateList textColors = getTextColors();

			// The flag is set before setTextColor and cleared only after the colours are restored,
			// so both colour changes in this pass skip the redraw request.
			drawingStroke = true;
			setTextColor(strokeColor);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(strokeWidth);
			// Round joins keep sharp glyph corners from turning into spikes in a wide outline.
			paint.setStrokeJoin(Paint.Join.ROUND);
			super.onDraw(canvas);

			paint.setStyle(style);
			paint.setStrokeWidth(width);
			paint.setStrokeJoin(join);
			setTextColor(textColors);
			drawingStroke = false;
		}
		// Always runs, so with a width of 0 or less only the plain text is drawn.
		super.onDraw(canvas);
	}

	@Override
	public void invalidate() {
		if (!drawingStroke) {
			super.invalidate();
		}
	}
}
