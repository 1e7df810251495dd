/*
 * Presents one Faq as a row in a composite list. The title is the question text and the icon is
 * always the same question drawable. getFaq hands the wrapped Faq back to the code that handles a
 * tap on the row.
 */
package se.pridatra.android.client.activity;

import android.widget.ImageView;

import org.microemu.android.se.pridatra.lp.Navigation.R;

import se.pridatra.android.client.util.CompositeItem;
import se.pridatra.route.Faq;

final class FaqItem extends CompositeItem
{
	//---------------------------------------------------------------------------
	// Constructors & Destructor ------------------------------------------------
	//---------------------------------------------------------------------------
	
	public FaqItem(FaqActivity activity, Faq faq)
	{
		super();

		this.activity = activity;
		this.faq = faq;
	}
	
	
	
	//---------------------------------------------------------------------------
	// Public methods -----------------------------------------------------------
	//---------------------------------------------------------------------------
	
	public final Faq getFaq()
	{
		return faq;
	}
	
	
	
	//---------------------------------------------------------------------------
	// Protected methods --------------------------------------------------------
	//---------------------------------------------------------------------------
	
	public final void loadImage(final ImageView imageView)
	{
		// Every FAQ row shows the same fixed icon; nothing about the Faq changes it.
		imageView.setImageResource(R.drawable.question_ic);
	}
	
	public String getTitle() {
		// Only the question is shown as the title; answer text is not used by this row.
		return faq.question;
	}
	
	
	
	//---------------------------------------------------------------------------
	// Member variables ---------------------------------------------------------
	//---------------------------------------------------------------------------
	
	private Faq faq;
	final FaqActivity activity;
}
