/*
 * An untyped ArrayList with no added behavior, giving such lists their own type name.
 */
package se.pridatra.android.client.widget;

import java.util.ArrayList;

public final class ItemList extends ArrayList {

}
