package com.briroto.android.kit.send;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Builds styled text: a color pushed with pushColor covers what is appended until popColor, and a
 * group (beginGroup to endGroup) is shown in bold. Every method but length and getText returns this
 * builder, so calls chain.
 */
public class TextBuilder
{
    private final SpannableStringBuilder text = new SpannableStringBuilder();
    private final Deque<int[]> colors = new ArrayDeque<>();
    private final Deque<Integer> groups = new ArrayDeque<>();

    public TextBuilder append(String s)
    {
        text.append(s);
        return this;
    }

    public TextBuilder append(char c)
    {
        text.append(c);
        return this;
    }

    public TextBuilder append(int i)
    {
        text.append(String.valueOf(i));
        return this;
    }

    public TextBuilder pushColor(int color)
    {
        colors.push(new int[] { color, text.length() });
        return this;
    }

    public TextBuilder popColor()
    {
        int[] color = colors.pop();
        text.setSpan(new ForegroundColorSpan(color[0]), color[1], text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }

    public TextBuilder beginGroup()
    {
        groups.push(text.length());
        return this;
    }

    public TextBuilder endGroup()
    {
        text.setSpan(new StyleSpan(Typeface.BOLD), groups.pop(), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }

    public int length()
    {
        return text.length();
    }

    public CharSequence getText()
    {
        return text;
    }
}
