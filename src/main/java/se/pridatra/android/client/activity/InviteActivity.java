package se.pridatra.android.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import org.microemu.android.se.pridatra.lp.Navigation.R;

import se.pridatra.android.client.util.CompositeAdapter;

/**
 * Invites friends: a row for e-mail and one for Facebook. Either row opens the share chooser
 * with the invitation, where the user picks the mail or Facebook app.
 */
public class InviteActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!ensureInitialized())
			return;
		ListView list = new ListView(this);
		setContentView(list);
		setTitle(getString(R.string.INVITE_FRIENDS));
		CompositeAdapter adapter = new CompositeAdapter(this, R.layout.composite_list_item_level_2_with_icon);
		adapter.add(new InviteEmailItem(this, 0, 0));
		adapter.add(new InviteFacebookItem(this, 0, 1));
		list.setAdapter(adapter);
		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				((InviteItem) parent.getItemAtPosition(position)).onSelected();
			}
		});
	}

	/** Opens the share chooser with the invitation text. */
	final void sendInvite() {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, getString(R.string.INVITE_MESSAGE, getString(R.string.app_name)));
		startActivity(Intent.createChooser(send, getString(R.string.INVITE_FRIENDS)));
	}
}
