/*
 * Stores recent search query strings through the platform's recent-suggestions provider, under an
 * authority built from SearchConfig.packageName.
 */
package se.pridatra.android.client.searchbar;

import android.content.SearchRecentSuggestionsProvider;
import android.net.Uri;

public class RecentQueryProvider extends SearchRecentSuggestionsProvider {

    public static final String authority = SearchConfig.packageName + ".searchbar.RecentQueryProvider";
	
	public static final Uri contentUri = Uri.parse("content://" + authority + "/dictionary");
	
	public RecentQueryProvider()
	{
		     setupSuggestions(authority, DATABASE_MODE_QUERIES);
	}
}
