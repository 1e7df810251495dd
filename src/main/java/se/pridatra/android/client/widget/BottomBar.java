package se.pridatra.android.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/** The bar of tab buttons at the foot of a screen: one checked at a time. */
public class BottomBar extends RadioGroup {
    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
