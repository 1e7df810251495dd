/*
 * Carries a loaded photo list to a ContactPhotoLoader as a Runnable. run hands the list to
 * onPhotosLoaded, which stores it, clears the loader's refresh task and notifies its listener.
 */
package com.briroto.android.hal;

/* package */ class PhotosRefreshTask implements Runnable {
	//  CONSTRUCTION /////////////////////////////////////////////////////////////////////////
	
	public PhotosRefreshTask(ContactPhotoLoader loader, HalVector photos) {
		// Cache parameters.
		this.loader = loader;
		this.photos = photos;
	}

	//  IMPLEMENTATION ///////////////////////////////////////////////////////////////////////

	@Override
    public void run() {
		// Inform loader that photos were loaded.
		loader.onPhotosLoaded(photos);
    }
	
	//  MEMBERS //////////////////////////////////////////////////////////////////////////////
	
	private ContactPhotoLoader loader;
	private HalVector photos;
}
