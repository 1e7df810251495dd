/*
 * Lists and edits the favourites kept in the FavouriteStore. Each screen shows one level, chosen
 * by the "folder" extra: null for the top level, "@@recent" for recent destinations, "@@received"
 * for received ones, or a user folder's name. refresh rebuilds the adapter from the store on every
 * resume and after each edit. Taps go through onRowClick. Outside edit mode a folder row opens at
 * once, and other rows toggle the single selected row, whose button then calls one of the
 * onItemButtonClick overloads. Edits change the store and then call refresh, which also drops the
 * selection.
 */
package se.pridatra.android.client.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Vector;

import org.microemu.android.se.pridatra.lp.Navigation.R;

import se.pridatra.android.client.hybrid.HybridMapHelper;
import se.pridatra.android.client.util.CompositeAdapter;
import se.pridatra.android.client.util.CompositeItem;
import se.pridatra.android.client.util.IntentReceivers;
import se.pridatra.map.TextUtil;
import se.pridatra.route.Destination;
import se.pridatra.route.FavouritesList;
import se.pridatra.sound.billing.PurchaseController;
import se.pridatra.sound.route.FavouriteStore;

/**
 * The favourites. The top level lists the user's folders, the fixed folders (recent
 * destinations, trips, my maps), the received destinations with their unread count, and the
 * favourites in no folder; a folder opens in a screen of its own (extra "folder"). A tap selects
 * a row and shows its button row; the button picks the favourite: it goes back to the screen that
 * asked, through its receivers, or opens in DestinationInfoActivity. In edit mode the button of a
 * user folder renames or deletes it (with its favourites), and that of a favourite moves or
 * deletes it.
 */
public class FavouritesActivity extends BaseActivity {
    /**
     * Names starting with "@@" mark the built-in levels; askName refuses such names, so a user
     * folder never takes one of them.
     */
    private static final String FOLDER = "folder", RECENT = "@@recent", RECEIVED = "@@received";

    /**
     * The edit menu item toggles this flag; it changes what row taps and button rows do.
     */
    boolean editMode;
    private String folder;
    private CompositeAdapter adapter;
    private CompositeItem selected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!ensureInitialized()) {
            return;
        }
        setContentView(R.layout.activity_favourites);
        // This is null at the top level.
        folder = getIntent().getStringExtra(FOLDER);
        // The top level and the two built-in levels use fixed texts, and a user folder shows its
        // own name.
        setTitle(folder == null ? TextUtil.getText(653) : RECENT.equals(folder) ? TextUtil.getText(654)
                : RECEIVED.equals(folder) ? TextUtil.getText(655) : folder);
        adapter = new CompositeAdapter(this, R.layout.composite_list_item_favourites);
        ListView list = (ListView) findViewById(android.R.id.list);
        list.setEmptyView(findViewById(android.R.id.empty));
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onRowClick((CompositeItem) adapter.getItem(position));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onCreate returns before the adapter is made when ensureInitialized fails, and then there
        // is nothing to refresh.
        if (adapter != null) {
            refresh();
        }
    }

    private static FavouriteStore store() {
        return PurchaseController.getFavouriteStore();
    }

    /** The favourites of a folder: a user folder's, the received ones, or (null) those in none. */
    private static Vector<Destination> favourites(String folder) {
        Vector<Destination> found = new Vector<Destination>();
        FavouritesList all = store().getFavourites();
        for (int i = 0; i < all.size(); i++) {
            Destination d = all.get(i);
            // Received favourites (origin 6) belong only to "@@received" and never show in a
            // folder or at the top level, whatever their folder field says. For example, a
            // favourite with origin 6 and folder "Work" appears only under received.
            if (RECEIVED.equals(folder) ? d.origin == 6
                    : d.origin != 6 && (folder == null ? d.folder == null : folder.equals(d.folder))) {
                found.add(d);
            }
        }
        return found;
    }

    private void refresh() {
        adapter.clear();
        // The rows are rebuilt as new objects, so an old selection would point at a row that is no
        // longer shown.
        selected = null;
        Vector<Destination> shown;
        if (folder == null) {
            for (String name : store().getFolders()) {
                FolderItem item = new FolderItem(this, name);
                item.count = favourites(name).size();
                adapter.add(item);
            }
            // The fixed folders carry a type (2 recent, 3 trips, 5 my maps) instead of a name, and
            // openFolder switches on that type.
            adapter.add(new FolderItem(this, 2, store().getRecentCount()));
            adapter.add(new FolderItem(this, 3, MyTripsActivity.tripCount));
            adapter.add(new FolderItem(this, 5, HybridMapHelper.getLoadedMaps().size()));
            // The received folder is listed only while it holds at least one favourite.
            int received = favourites(RECEIVED).size();
            if (received > 0) {
                FolderItem item = new FolderItem(this, RECEIVED);
                item.count = received;
                adapter.add(item);
            }
            // Favourites in no folder follow the folder rows at the top level.
            shown = favourites(null);
        } else if (RECENT.equals(folder)) {
            shown = new Vector<Destination>();
            for (int i = 0; i < store().getRecentCount(); i++) {
                shown.add(store().getRecent(i));
            }
        } else {
            shown = favourites(folder);
        }
        // read records whether any unread flag changed. The store update then runs once, after the
        // loop, and not at all when nothing was new.
        boolean read = false;
        for (Destination d : shown) {
            adapter.add(new FavouritesItem(this, d));
            // Opening the received folder marks each unread favourite as loaded. The flag stays
            // set, so later visits do not count it again.
            if (RECEIVED.equals(folder) && !d.loaded) {
                d.loaded = read = true;
            }
        }
        if (read) {
            PurchaseController.getInstance().update(false, false);
        }
        adapter.notifyDataSetChanged();
    }

    void onRowClick(CompositeItem item) {
        // Outside edit mode a tap on a folder opens it without selecting the row.
        if (item instanceof FolderItem && !editMode) {
            openFolder((FolderItem) item);
            return;
        }
        // In edit mode, folder rows whose type is not 0 ignore taps.
        if (item instanceof FolderItem && ((FolderItem) item).type != 0) {
            return;
        }
        if (selected != null) {
            selected.setActive(false);
        }
        // Tapping the selected row again deselects it, and tapping another row moves the
        // selection, so at most one row is active.
        selected = selected == item ? null : item;
        if (selected != null) {
            selected.setActive(true);
        }
        adapter.notifyDataSetChanged();
    }

    private void openFolder(FolderItem item) {
        Intent intent;
        switch (item.type) {
            case 3:
                intent = new Intent(this, MyTripsActivity.class);
                break;
            case 5:
                intent = new Intent(this, MyMapsActivity.class);
                break;
            default:
                // Recent, received and user folders open another FavouritesActivity that carries
                // the receivers, so a pick made inside can still reach the screen that asked.
                intent = IntentReceivers.startActivityWithReceivers(this, FavouritesActivity.class);
                // Type 2 has no name of its own, so it opens under the recent marker.
                intent.putExtra(FOLDER, item.type == 2 ? RECENT : item.folderName);
        }
        startActivityForResult(intent, 0);
    }

    /** The button row of a user folder, in edit mode: rename or delete it. */
    void onItemButtonClick(final FolderItem item) {
        new AlertDialog.Builder(this).setItems(new String[] {getString(R.string.FAVOURITES_RENAME_FOLDER),
                getString(R.string.BUTTON_DELETE)}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    // The old name is both the prefilled text and the folder to rename.
                    askName(R.string.FAVOURITES_RENAME_FOLDER, item.folderName, item.folderName);
                } else {
                    store().removeFolder(item.folderName);
                    // Each store change is followed by refresh, so the rows and counts match the
                    // store.
                    refresh();
                }
            }
        }).show();
    }

    /** The button row of a favourite: pick it, or in edit mode move or delete it. */
    void onItemButtonClick(FavouritesItem item) {
        final Destination favourite = item.getFavourite();
        // The recent list is never edited: there the button always picks, even in edit mode.
        if (!editMode || RECENT.equals(folder)) {
            // When dispatchResult returns true the screen finishes through its receivers;
            // otherwise the favourite opens in DestinationInfoActivity.
            if (dispatchResult(favourite)) {
                IntentReceivers.finishWithReceivers(this);
            } else {
                Intent intent = IntentReceivers.startActivityWithReceivers(this, DestinationInfoActivity.class);
                DestinationInfoActivity.putDestinationExtra(intent, favourite);
                startActivityForResult(intent, 0);
            }
            return;
        }
        new AlertDialog.Builder(this).setItems(new String[] {getString(R.string.FAVOURITES_MOVE),
                getString(R.string.BUTTON_DELETE)}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    move(favourite);
                } else {
                    store().remove(favourite);
                    refresh();
                }
            }
        }).show();
    }

    private void move(final Destination favourite) {
        final Vector<String> folders = store().getFolders();
        // Entry 0 is "no folder", so a picked index maps to folder which - 1. For example, with
        // folders A and B, a pick of 2 gives B.
        String[] names = new String[folders.size() + 1];
        names[0] = TextUtil.getText(653);
        for (int i = 0; i < folders.size(); i++) {
            names[i + 1] = folders.get(i);
        }
        new AlertDialog.Builder(this).setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // This changes the favourite object in place, and save then writes the store.
                favourite.folder = which == 0 ? null : folders.get(which - 1);
                store().save();
                refresh();
            }
        }).show();
    }

    /** Asks for a folder's name: a new folder, or (oldName) a new name for one. */
    private void askName(int title, String text, final String oldName) {
        final EditText input = new EditText(this);
        input.setText(text);
        new AlertDialog.Builder(this).setTitle(title).setView(input)
                .setPositiveButton(R.string.BUTTON_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = input.getText().toString().trim();
                        // An empty name or one starting with "@@" is dropped silently, and the
                        // dialog closes with no change.
                        if (name.length() == 0 || name.startsWith("@@")) {
                            return;
                        }
                        // oldName is null when the add-folder menu item opened the dialog.
                        if (oldName == null) {
                            store().addFolder(name);
                        } else {
                            store().renameFolder(oldName, name);
                        }
                        refresh();
                    }
                }).setNegativeButton(R.string.BUTTON_CANCEL, null).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.favourites, menu);
        // Folders are added only at the top level, so the add item is hidden inside any folder.
        menu.findItem(R.id.menu_item_add_folder).setVisible(folder == null);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_add_folder:
                askName(R.string.FAVOURITES_ADD_FOLDER, "", null);
                return true;
            case R.id.menu_item_edit:
                // refresh clears the selection, since the button rows act differently in the new
                // mode.
                editMode = !editMode;
                refresh();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
