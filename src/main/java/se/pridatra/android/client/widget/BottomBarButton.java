/*
 * A radio button for a bottom bar that paints its own icon and upper-cased label in place of text.
 * The constructor reads the icon, the label and a text-appearance reference from attributes, and
 * takes an icon size and a text color from that appearance. onDraw places the icon by vertical
 * gravity. When there is a label, it centers icon and text together horizontally and clips the
 * text width to the space left over.
 */
package se.pridatra.android.client.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RadioButton;

import org.microemu.android.se.pridatra.lp.Navigation.R;

import se.pridatra.android.client.StyleableIds;

public class BottomBarButton extends RadioButton {

	String label;
	int iconSize = 15;

	Drawable icon;

	int bottomPadding;
	int topPadding;
	int leftPadding;
	int rightPadding;

	ColorStateList textColor;

	public BottomBarButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		Resources.Theme theme = context.getTheme();
		TypedArray ca = context.obtainStyledAttributes(attrs, StyleableIds.attrSet2, 0, 0);
		icon = ca.getDrawable(1);
		// Upper-cased once here, so drawing always works with the upper-case form.
		label = ca.getString(2) == null ? null : (ca.getString(2)).toUpperCase();
		int textAppearance = ca.getResourceId(0, -1);
		ca.recycle();
		// The icon size and color are read from attribute 0 only when it names a text appearance;
		// otherwise iconSize stays 15 and textColor stays null.
		TypedArray a = (textAppearance != -1) ? theme.obtainStyledAttributes(textAppearance, StyleableIds.attrSet14) : null;
		if (a != null) {
			for (int i = 0, n = a.getIndexCount(); i < n; i++) {
				int attr = a.getIndex(i);
				switch (attr) {
					case 0:
						iconSize = a.getDimensionPixelSize(attr, iconSize);
						break;
					case 1:
						textColor = a.getColorStateList(attr);
						break;
				}
			}
			a.recycle();
		}
		setButtonDrawable(R.drawable.selector_bottom_bar_button);
		// Cleared so the base class draws only the button drawable, while onDraw paints the label
		// itself.
		setText("");
		// Captured after setup; bottomPadding is later used as the gap between icon and text and
		// as the margin unit.
		bottomPadding = getPaddingBottom();
		topPadding = getPaddingTop();
		leftPadding = getPaddingLeft();
		rightPadding = getPaddingRight();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (icon != null) {
			icon.setState(getDrawableState());

			int gravity = getGravity();
			int top = 0;
			int left = 0;

			// The icon is drawn as a square of this resource dimension, not of iconSize.
			int bounds = getContext().getResources().getDimensionPixelSize(R.dimen.bottom_bar_icon);

			switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
				case Gravity.CENTER_VERTICAL:
					top = (getHeight() - bounds) / 2;
					break;
				case Gravity.BOTTOM:
					top = getHeight() - bounds;
					break;
				case Gravity.TOP:
				default:
					top = 0;
			}

			Rect rect = new Rect();

			// Without a label the icon alone is centered horizontally.
			left = (getWidth() - bounds) / 2;
			if (label != null) {
				textColor.getColorForState(getDrawableState(), 0);
				TextPaint paint = getPaint();
				Path textPath = new Path();

				paint.getTextBounds(label, 0, label.length(), rect);
				paint.setColor(textColor.getColorForState(getDrawableState(), 0));
				paint.setTextAlign(Paint.Align.LEFT);

				paint.setFakeBoldText(true);
				int bottomBarTextSize = getResources().getDimensionPixelSize(R.dimen.bottom_bar_text_size);

				int textWidth = (int) paint.measureText(label);

				// If the text is too long, cut it
				if (textWidth > getWidth() - bounds - (bottomPadding * 4)) {
					// Example: width 200, icon 40, bottomPadding 5 gives a cap of 200 - 40 - 20 =
					// 140 px.
					textWidth = getWidth() - bounds - (bottomPadding * 4);
				}

				// Continuing the example: totalWidth is 5 + 40 + 140 = 185, so dx is 7, the icon
				// starts at x 7 and the text at x 52.
				int totalWidth = bottomPadding + bounds + textWidth;
				int dx = (getWidth() - totalWidth) / 2;

				// icon and text are centered together
				left = dx;

				// Puts the baseline below the vertical midpoint by the text size divided by 2.5.
				int textTopOffset = (int) (bottomBarTextSize / 2.5) + (getHeight() / 2);

				// The path runs horizontally from the icon's right edge plus the gap, for
				// textWidth pixels.
				textPath.setLastPoint(bottomPadding + left + bounds, textTopOffset);
				textPath.lineTo(textWidth + left + bounds + bottomPadding, textTopOffset);

				canvas.drawTextOnPath(label, textPath, 0, 0, paint);
			}

			icon.setBounds(left, top, left + bounds, top + bounds);
			icon.draw(canvas);

		}
	}
}
