/*
 * Shows a destination's title and longer text, plus either a rating bar in the title bar or an
 * action-bar subtitle. setDestination packs the destination into intent extras, onCreate reads the
 * same keys from the saved bundle when there is one and otherwise from the intent, and
 * onSaveInstanceState writes them back. hasReviewSubtitle selects which of the two branches runs
 * and which keys are saved.
 */
package se.pridatra.android.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.microemu.android.se.pridatra.lp.Navigation.R;

import se.pridatra.route.Destination;
import se.pridatra.route.ExtraInfo;
import se.pridatra.route.ReviewRating;

public class ShowMoreInfoActivity extends BaseActivity {
	
	private String title;
	private String subtitleText = null;
	private String infoText;
	private byte numOfStars;
	private byte rating; 
	private short numOfReviews; 
	private boolean hasReviewSubtitle;

	/** Shows the destination's reviews: its name, rating and review text (its type 9 info). */
	public static void setDestination(Intent intent, Destination destination) {
		// The description is used unless an info of type 9 has a subtitle; when several do, the
		// last one in the array wins.
		intent.putExtra("title", destination.getName());
		String text = destination.description;
		if (destination.infos != null) {
			for (ExtraInfo info : destination.infos) {
				if (info != null && info.type == 9 && info.subtitle != null) {
					text = info.subtitle;
				}
			}
		}
		intent.putExtra("infoText", text);
		ReviewRating review = destination.getReview();
		intent.putExtra("hasReviewSubtitle", review != null);
		if (review != null) {
			intent.putExtra("numOfStars", (byte) review.getStars());
			// The rating is doubled and rounded to fit in a byte, so 3.7 becomes 7.4 and is stored
			// as 7.
			intent.putExtra("rating", (byte) Math.round(review.getRating() * 2));
			intent.putExtra("numOfReviews", (short) review.getReviewCount());
		} else {
			// Without a review, the subtitle is sent instead of the rating values.
			intent.putExtra("subtitleText", destination.getSubtitle());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!ensureInitialized())
			return;
		
		setContentView(R.layout.activity_review);

		// A saved bundle takes precedence; on first creation the intent's extras supply the same
		// keys.
		Bundle gatherData = savedInstanceState;
		if (savedInstanceState == null)
		{
			Intent intent = getIntent();
			gatherData = intent.getExtras();
		}

		infoText = gatherData.getString("infoText");	

		
		if ( infoText != null)
		{
			// The text that is shown is read again from the intent extra and trimmed; the saved
			// value only decides whether the block is added.
			String text = getIntent().getStringExtra("infoText").trim();

			final LayoutInflater inflater = getLayoutInflater();
			LinearLayout reviewLayout = (LinearLayout)findViewById(R.id.reviewInnerLayout);
			LinearLayout destinationLayout = (LinearLayout)inflater.inflate(R.layout.composite_destination_info_text, reviewLayout, false) ;			

			reviewLayout.addView(destinationLayout);
			TextView textView = (TextView) destinationLayout.findViewById(R.id.TestTextView);
			textView.setText(text);
			ImageView iv = (ImageView) destinationLayout.findViewById(R.id.arrowImage);
			// The arrow image from the shared info-text layout is hidden here.
			iv.setVisibility(View.GONE);
			
		}
		
		title = gatherData.getString("title");
		setTitle(title);

		hasReviewSubtitle = gatherData.getBoolean("hasReviewSubtitle", false);
		
		if(hasReviewSubtitle){
			
			// Missing values default to 0.
			numOfStars = gatherData.getByte("numOfStars", (byte) 0);
			rating = gatherData.getByte("rating", (byte) 0);
			numOfReviews = gatherData.getShort("numOfReviews", (short) 0);
			
			ReviewRating rr = new ReviewRating(rating, numOfStars, numOfReviews);
			
			// Variables for rating bar.
			RelativeLayout titleBarLayout;
			LinearLayout ratingBarLayout;
			RelativeLayout.LayoutParams titleReviewRatingParams;
			TextView titleTextView;
			RatingBar ratingReviewBar;
			TextView receiptNrOfReviews;		

			// The rating bar is added only when the layout has a title label; the title bar and
			// label must also be found.
			if (findViewById(R.id.titleLabel) != null) {

				titleBarLayout = (RelativeLayout) findViewById(R.id.titleBar);
				titleTextView = (TextView) findViewById(R.id.titleLabel);

				if (rr == null)
				{
					setTitleRatingShown(false);
				}

				else if (titleBarLayout != null && titleTextView != null) {
					ratingBarLayout = (LinearLayout) getLayoutInflater()
							.inflate(R.layout.composite_rating_bar, titleBarLayout, false);

					titleReviewRatingParams = (RelativeLayout.LayoutParams) ratingBarLayout
							.getLayoutParams();
					// The inflated rating bar is centred vertically inside the RelativeLayout
					// title bar.
					titleReviewRatingParams.addRule(RelativeLayout.CENTER_VERTICAL);

					ratingReviewBar = (RatingBar) ratingBarLayout
							.findViewById(R.id.ratingBar);
					ratingReviewBar.setNumStars(rr.getNumStars());
					ratingReviewBar.setRating(rr.getRating());

					receiptNrOfReviews = (TextView) ratingBarLayout
							.findViewById(R.id.nrOfReviews);
					receiptNrOfReviews.setText(rr.getReviewCountText());

					titleBarLayout.addView(ratingBarLayout);

					setTitleRatingShown(true);

				}
			}

		}
		else{
			subtitleText = gatherData.getString("subtitleText");
			// The subtitle may be null, which setSubtitle passes straight to the action bar.
			setSubtitle(subtitleText);
		}
	}
	
	/** The subtitle under the title in the action bar. */
	private void setSubtitle(String subtitle) {
		// getActionBar can return null when the activity has no action bar, and the subtitle is
		// then skipped.
		if (getActionBar() != null) {
			getActionBar().setSubtitle(subtitle);
		}
	}

	/** Shows or hides the rating in the title bar. */
	private void setTitleRatingShown(boolean shown) {
		// Looks up the view with the ratingBar id in the whole activity, so it acts on the bar
		// added to the title bar; nothing happens if none is found.
		View rating = findViewById(R.id.ratingBar);
		if (rating != null) {
			rating.setVisibility(shown ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (initialized || ensureInitialized()) {
		}
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("title", title);
		outState.putString("infoText", infoText);
		outState.putBoolean("hasReviewSubtitle", hasReviewSubtitle);
		
		// The saved keys mirror the branch onCreate took, so recreation rebuilds the same rating
		// or subtitle.
		if(hasReviewSubtitle){
			outState.putByte("numOfStars", numOfStars);
			outState.putByte("rating", rating);
			outState.putShort("numOfReviews", numOfReviews);
		}
		else{
			outState.putString("subtitleText", subtitleText);
		}
	}

	
	
}
