/*
 * Invite option that shows the Facebook icon with its social network label and asks InviteActivity
 * to send an invite when picked.
 */
package se.pridatra.android.client.activity;

import org.microemu.android.se.pridatra.lp.Navigation.R;

class InviteFacebookItem extends InviteItem
{
	//---------------------------------------------------------------------------
	// Constructors -------------------------------------------------------------
	//---------------------------------------------------------------------------
	
	public InviteFacebookItem(InviteActivity activity, int requestType, int position)
	{
		super(activity, R.drawable.facebook_sic, R.string.SOCIALNETWORK_FACEBOOK);
	}

	public final void onSelected() 
	{
		// This option calls the same activity method as the email option; the difference lies in
		// the icon and label.
		activity.sendInvite();
	}
}
