package se.pridatra.android.client.opengl;

/** What the action icon or the text of a popup row does (ItemClickListener runs it). */
enum ItemAction {
	NONE, CALCULATE_ROUTE, ADD_STOP, SAVE_FAVOURITE, SHOW_DEST_INFO
}
