package se.pridatra.android.client.activity;

import se.pridatra.android.client.util.CompositeItem;

/** A child row of a drawer group: its label, and its action (the label's string id) as its id. */
final class MenuSubEntry extends CompositeItem {
    private final String label;
    private final int action;

    MenuSubEntry(BaseActivity activity, String label, int action) {
        this.label = label;
        this.action = action;
    }

    @Override
    public String getTitle() {
        return label;
    }

    @Override
    public long getId() {
        return action;
    }
}
