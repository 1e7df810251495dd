package se.pridatra.android.client.activity;

import android.widget.ImageView;
import android.widget.TextView;

/** The views of one SearchSourceAdapter row; a header row has no arrow. */
final class SearchSourceHolder {
	TextView text;
	ImageView arrow;
	boolean isCategory;
}
