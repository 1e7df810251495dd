package com.briroto.android.hal;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import com.briroto.android.core.Scheduler;
import com.briroto.android.core.GDrawable;
import com.briroto.android.sync.ErrorReporter;

import java.io.IOException;
import java.io.InputStream;

/**
 * PhotoLoader implementation based on the contacts content provider.
 */
/* package */ class ContactPhotoLoader implements PhotoLoader {
	//  CONSTRUCTION /////////////////////////////////////////////////////////////////////////
	
	public ContactPhotoLoader(Context context) {
		// Remember parameters.
		this.context = context;

		// Initialize fields.
		photos = new HalVector();
	}
	
	//  IMPLEMENTATION ///////////////////////////////////////////////////////////////////////
	
	@Override
	public void start(final PhotoLoaderListener listener, final Scheduler scheduler) {
		// Remember parameters.
		this.listener = listener;
		// Contact queries are initialised before the first load starts.
		this.scheduler = scheduler;

		ContactQueries.init();

		// Indicate we are interested in the underlying database(s).
		refresh();
	}

	/**
	 * Cancels any running load and waits for it to finish. Errors are ignored so stop always
	 * completes.
	 */
	@Override
	public void stop() {
		// Cleanup task if necessary.
		if (null != refreshTask) {
			try {
				refreshTask.cancel();
				refreshTask.join();
			}
			catch (Throwable t) {
				// Ignore.
			}
			// Listener is cleared so a late result is not delivered.
			refreshTask = null;
		}
		
		// Cleanup.
		unregisterObserver();
		listener = null;
	}
	
	@Override
	public void setActive(boolean active) {
		// While active, changes are not observed; a refresh deferred while inactive runs now.
		// While inactive, an observer records changes instead.
		if (active) {
			// Stop observing changes.
			unregisterObserver();

			// If we have a pending refresh...
			if (pendingRefresh) {
				// Pending refresh will begin.
				pendingRefresh = false;

				// Trigger a refresh for any changes that occurred.
				refresh();
			}
		}
		else {
			// Register with observer in order to become aware of changes to underlying data.
			registerObserver();
		}
	}

	/**
	 * At most one load runs at a time. onPhotosLoaded clears the task so the next refresh can
	 * start.
	 */
	@Override
	public void refresh() {
		// If we are not already waiting for our task...
		if (null == refreshTask) {
			refreshTask = new ContactsLoader(this);
			refreshTask.start();
		}
	}

	//  INTERNAL /////////////////////////////////////////////////////////////////////////////
	
	public void registerObserver() {
		// Registers at most once. Without a contacts URI, nothing is observed.
		if (null == contentObserver) {
			// Pull contacts uri.
			Uri contactsUri = ContactsUtil.getContactsUri();
			if (contactsUri != null) {
				// Create observer and register it to fire whenever contacts may have changed.
				contentObserver = new ContactsObserver(this);
				context.getContentResolver().registerContentObserver(contactsUri, true, contentObserver);
			}
		}
	}
	
	public void unregisterObserver() {
		if (null != contentObserver) {
			context.getContentResolver().unregisterContentObserver(contentObserver);
			contentObserver = null;
		}
	}
	
	@Override
	public HalVector getPhotos() {
		return photos;
	}
	
	@Override
	public GDrawable getContactPhoto(long id) {
		// Returns null when there is no contacts URI, no photo stream, or the photo fails to
		// decode.
		BitmapHolder bitmapHolder = null;

		// Pull contacts uri.
		Uri contactsUri = ContactsUtil.getContactsUri();
		if (contactsUri != null) {
			// Append ID.
			Uri contactUri = ContentUris.withAppendedId(contactsUri, id);
			InputStream is = ContactsUtil.openContactPhotoInputStream(context.getContentResolver(), contactUri, false);
			if (null != is) {
				// Create bitmap from photo.
				Bitmap bitmap = BitmapFactory.decodeStream(is);

				// Close stream.
				try {
					// The stream is closed whether or not decoding produced a bitmap. A close
					// failure is only reported.
					is.close();
				}
				catch (IOException e) {
					// Failure, unexpected.  Log error.
					ErrorReporter.report(e, false);
				}

				// If we have a bitmap.
				if (null != bitmap) {
					// Create drawable holder.
					bitmapHolder = new BitmapHolder(new BitmapDrawable(context.getResources(), bitmap));
				}
			}
		}

		return bitmapHolder;
	}
	
	/**
	 * Replaces the whole photo list and ends the current load before notifying.
	 */
	protected void onPhotosLoaded(HalVector photos) {
		// Update photos and cleanup task.
		this.photos = photos;
		this.refreshTask = null;

		// If we have a listener, fire the fact that our photos are ready.
		if (null != listener) {
			listener.onPhotosReady(this);
		}
	}

	//  FIELDS ///////////////////////////////////////////////////////////////////////////////
	
	protected Context context;
	private HalVector photos;
	private PhotoLoaderListener listener;
	private ContactsLoader refreshTask;
	private ContactsObserver contentObserver = null;
	boolean pendingRefresh = false;
	Scheduler scheduler;
}
