package se.pridatra.android.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import org.microemu.android.se.pridatra.lp.Navigation.R;

import se.pridatra.android.client.util.ObjectRegistry;
import se.pridatra.route.Destination;
import se.pridatra.sound.billing.PurchaseController;
import se.pridatra.sound.route.FavouriteStore;

/**
 * Edits the name and notes of a destination (extra "Destination", an ObjectRegistry id) and saves
 * it among the favourites; a destination that is not a favourite yet becomes one. Ends with
 * result code 2, the saved destination under "Destination" (an ObjectRegistry id) and the
 * message to show under "SaveDialogMessage".
 */
public class EditInfoActivity extends BaseActivity {
    Destination destination;
    EditText name, notes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!ensureInitialized()) {
            return;
        }
        destination = (Destination) ObjectRegistry.release(getIntent().getIntExtra("Destination", -1));
        if (destination == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_edit_info);
        setTitle(getString(R.string.BUTTON_EDIT_INFO));
        name = (EditText) findViewById(R.id.edit_name);
        notes = (EditText) findViewById(R.id.edit_notes);
        name.setText(destination.getName());
        notes.setText(destination.description);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (destination != null) {
            getIntent().putExtra("Destination", ObjectRegistry.register(destination));
        }
    }

    public void onClickSave(View v) {
        FavouriteStore store = PurchaseController.getFavouriteStore();
        int stored = destination.origin == 4 || destination.origin == 6 ? store.findIndexById(destination.id) : -1;
        if (stored >= 0) {
            // A favourite shown as a copy: the stored one, under its id, takes the edit in its place.
            destination = store.get(stored);
        }
        String newName = name.getText().toString().trim();
        if (newName.length() > 0) {
            destination.setName(newName);
        }
        String text = notes.getText().toString().trim();
        destination.description = text.length() > 0 ? text : null;
        if (destination.origin != 4 && destination.origin != 6) {
            // A new favourite: imported, of the favourites' type, under an id no other favourite has.
            destination.origin = 4;
            destination.type = 4;
            int id = 0;
            for (int i = 0; i < store.getFavouriteCount(); i++) {
                id = Math.max(id, store.getFavourite(i).id);
            }
            destination.id = id + 1;
        }
        store.add(destination);
        Intent data = new Intent();
        data.putExtra("Destination", ObjectRegistry.register(destination));
        data.putExtra("SaveDialogMessage", getString(R.string.INFO_X_HAS_BEEN_SAVED, destination.getName()));
        setResult(2, data);
        finish();
    }
}
