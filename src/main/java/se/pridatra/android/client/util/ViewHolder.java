/*
 * Holds the row views that CompositeAdapter looks up once per inflated row and stores as the row's
 * tag. Each field stays null when the layout lacks the matching id.
 */
package se.pridatra.android.client.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

public final class ViewHolder {
    public View itemView;
    public View selectionMarker;
    public ImageView image1;
    public ImageView image2;
    public TextView text1;
    public TextView text2;
    public TextView text3;
    public CheckBox checkBox1;
    public Button button1;
    public ViewGroup imageLayout;
    public ViewGroup buttonLayout;
    public ImageView arrow1;
}
