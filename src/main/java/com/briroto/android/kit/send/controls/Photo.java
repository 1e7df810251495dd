package com.briroto.android.kit.send.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The picture of an invitee in the share composer.
 */
public class Photo extends ImageView
{
    public Photo(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setImage(int resId)
    {
        setImageResource(resId);
    }
}
