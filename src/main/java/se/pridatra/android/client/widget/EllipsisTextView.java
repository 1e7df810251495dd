/*
 * A TextView that, after each layout pass that changed its bounds, checks whether the last line of
 * its layout is ellipsized and reports that to every registered EllipsisListener. Listeners are
 * called in the order they were added, the same one may be added more than once, and none can be
 * removed.
 */
package se.pridatra.android.client.widget;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EllipsisTextView extends TextView {

	private final List ellipsisListeners = new ArrayList();

	private boolean ellipsized;

	public EllipsisTextView(Context context) {
		super(context);
	}

	public EllipsisTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EllipsisTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Adds an EllipsisListener to receive the ellipsis state after each changed layout.
	 *
	 * @param listener the EllipsisListener to add
	 */
	public final void addEllipsisListener(EllipsisListener listener) {
		// Null is rejected at registration so the notification loop never meets one.
		if (null == listener) {
			throw new NullPointerException();
		}
		ellipsisListeners.add(listener);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// Layout passes that leave the bounds unchanged neither recompute nor notify.
		if (changed) {

			ellipsized = false;
			Layout layout = getLayout();
			if (null != layout) {

				// With no lines this is -1, and the text is reported as not ellipsized.
				int lastLine = layout.getLineCount() - 1;
				if (lastLine >= 0) {
					if (layout.getEllipsisCount(lastLine) > 0) {
						ellipsized = true;
					}
				}
			}

			Iterator i = ellipsisListeners.iterator();
			while (i.hasNext()) {
				EllipsisListener listener = (EllipsisListener) i.next();
				listener.onEllipsisChanged(ellipsized);
			}
		}
	}
}
