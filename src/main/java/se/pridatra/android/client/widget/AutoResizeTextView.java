/*
 * A TextView that shrinks its font during layout so the text fits its box. A text change resets
 * the size to the maximum, and a size change marks a resize. onLayout then steps down 2 px at a
 * time from the starting size until the measured height fits or the minimum is reached. Explicit
 * setTextSize calls redefine the maximum, and setLineSpacing values are stored so measuring uses
 * the same spacing as drawing. With sizeToFit on, text still too tall at the minimum is cut with
 * "..." at the last fully visible line.
 */
package se.pridatra.android.client.widget;

import android.content.Context;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class AutoResizeTextView extends TextView {

	private boolean needsResize = false;
	/**
	 * Starting size for the shrink loop, capped by maxTextSize; it is reset to the maximum on each
	 * text change.
	 */
	private float lastFitSize = 0;
	/**
	 * Lower bound in pixels for the shrink loop, the same unit getTextSize returns.
	 */
	private float minTextSize = 15;
	private float lineSpacingMultiplier = 1.0f;
	private float lineSpacingExtra = 0.0f;
	private boolean sizeToFit = false;
	private MapMarker sizeListener;

	/**
	 * Size in pixels taken from the XML or theme at construction, and from every later setTextSize
	 * call.
	 */
	private float maxTextSize;

	public AutoResizeTextView(Context context) {
		this(context, null);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		maxTextSize = getTextSize();
	}

	@Override
	protected void onTextChanged(final CharSequence text, final int start,
			final int before, final int after) {
		needsResize = true;
		if (maxTextSize > 0) {
			// Calls super so this reset does not go through the overridden setter.
			super.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize);
			lastFitSize = maxTextSize;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (w != oldw || h != oldh) {
			needsResize = true;
		}
	}

	@Override
	public void setTextSize(float size) {
		super.setTextSize(size);
		maxTextSize = getTextSize();
	}

	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		maxTextSize = getTextSize();
	}

	@Override
	public void setLineSpacing(float add, float mult) {
		super.setLineSpacing(add, mult);
		lineSpacingMultiplier = mult;
		lineSpacingExtra = add;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		if (changed || needsResize) {
			// Space for the text is the view bounds minus the compound paddings, which include any
			// compound drawables.
			int widthLimit = (right - left) - getCompoundPaddingLeft() - getCompoundPaddingRight();
			int heightLimit = (bottom - top) - getCompoundPaddingBottom() - getCompoundPaddingTop();
			CharSequence text = getText();
			if (text != null && text.length() != 0 && heightLimit > 0 && widthLimit > 0 && maxTextSize != 0) {

				TextPaint paint = this.getPaint();
				float targetSize = paint.getTextSize();

				if (lastFitSize > 0) {
					targetSize = Math.min(maxTextSize, lastFitSize);
				} else {
					targetSize = maxTextSize;
				}

				int textHeight;
				// Example with max 30 and min 15: tries 30, 28, 26 and so on down to 16, then 15,
				// where the max() clamp stops it; it stops sooner at the first size whose height
				// fits.
				for (;;) {
					textHeight = measureHeight(text, paint, widthLimit, targetSize);
					if (textHeight <= heightLimit) {
						break;
					}
					if (targetSize <= minTextSize) {
						break;
					}
					// make sure that value stays sane
					targetSize = Math.max(targetSize - 2, minTextSize);
				}

				if (sizeToFit && targetSize == minTextSize && textHeight > heightLimit) {
					StaticLayout layout = new StaticLayout(text, paint, widthLimit,
							Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineSpacingExtra, false);
					int linesCount = layout.getLineCount();
					if (linesCount > 0) {
						// getLineForVertical returns the line that the bottom edge cuts through,
						// so the one before it is the last fully visible line; -1 means not even
						// one line fits, and the text is cleared.
						int line = layout.getLineForVertical(heightLimit) - 1;
						if (line < 0) {
							setText("");
						} else {
							int start = layout.getLineStart(line);
							int end = layout.getLineEnd(line);
							float lineWidth = layout.getLineWidth(line);
							float width = paint.measureText("...");
							float ellipseWidth = width;

							// Drops one character at a time from the end of that line until the
							// rest of the line plus the ellipsis fits the width.
							while (widthLimit < lineWidth + ellipseWidth) {
								lineWidth = paint.measureText(text.subSequence(start, --end + 1).toString());
							}
							setText(text.subSequence(0, end) + "...");
						}
					}
				}
				// Set on the paint directly rather than through setTextSize, so maxTextSize stays
				// unchanged for the next pass.
				paint.setTextSize(targetSize);
				setLineSpacing(lineSpacingExtra, lineSpacingMultiplier);
				if (sizeListener != null) {
					MapMarker listener = sizeListener;
				}
				needsResize = false;
			}
		}
		super.onLayout(changed, left, top, right, bottom);
	}

	private int measureHeight(CharSequence source, TextPaint paint, int width, float textSize) {
		paint.setTextSize(textSize);
		StaticLayout layout = new StaticLayout(source, paint, width,
				Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineSpacingExtra, true);
		return layout.getHeight();
	}

}
