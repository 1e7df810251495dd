package se.pridatra.android.client.activity;

import se.pridatra.android.client.widget.AutoCompleteTextView;

/**
 * Ties a field of the search form to its suggestions, the group of earlier entries of that kind
 * (LocationHistory), and hands a picked suggestion to the form (SuggestionClickListener).
 */
final class AutoCompleteHelper {
    final AutoCompleteTextView textView;
    final FindGeneralActivity host;

    AutoCompleteHelper(FindGeneralActivity host, AutoCompleteTextView textView, int group) {
        this.host = host;
        this.textView = textView;
        textView.setGroupIndex(group);
        textView.refreshSuggestions();
        textView.setOnItemClickListener(new SuggestionClickListener(this, host));
    }
}
