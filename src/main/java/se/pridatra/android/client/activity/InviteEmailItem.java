/*
 * Invite option that shows the mail icon with the general email label and asks InviteActivity to
 * send an invite when picked.
 */
package se.pridatra.android.client.activity;

import org.microemu.android.se.pridatra.lp.Navigation.R;

class InviteEmailItem extends InviteItem
{
	//---------------------------------------------------------------------------
	// Constructors -------------------------------------------------------------
	//---------------------------------------------------------------------------
	
	public InviteEmailItem(InviteActivity activity, int requestType, int position)
	{
		super(activity, R.drawable.mail_sic, R.string.GENERAL_EMAIL);
	}
	
	public final void onSelected() 
	{
		// Selecting this row calls the same sendInvite as the other invite options.
		activity.sendInvite();
	}
}
