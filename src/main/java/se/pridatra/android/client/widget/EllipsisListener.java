package se.pridatra.android.client.widget;

/**
 * Interface definition for a callback to be invoked after the EllipsisTextView's layout changed
 */
public interface EllipsisListener {

	/**
	 * Called with the ellipsized state of the EllipsisTextView after its layout changed
	 *
	 * @param ellipsized The current value of the ellipsized state. Will be TRUE if the text has been
	 * ellipsized, FALSE otherwise
	 */
	public void onEllipsisChanged(boolean ellipsized);
}
