/*
 * Lists the maps a helper object fetches so the user can tick which ones to download, and shows
 * the selected total against the free storage space. The helper is taken from the retained
 * configuration instance, or from the registry using the id passed in the intent, or created new;
 * this activity then registers as its listener. The list arrives through onMapListLoaded, which
 * fills the adapter on the UI thread and refreshes the size line. Pressing download detaches the
 * listener, passes the ticked maps to the helper and finishes, but only if the selection is
 * smaller than the free space.
 */
package se.pridatra.android.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Vector;

import org.microemu.android.se.pridatra.lp.Navigation.R;

import se.pridatra.android.client.hybrid.HybridMapHelper;
import se.pridatra.android.client.hybrid.HybridMapListener;
import se.pridatra.android.client.sound.StorageInfo;
import se.pridatra.android.client.util.ActivityUtils;
import se.pridatra.android.client.util.CompositeAdapter;
import se.pridatra.android.client.util.ObjectRegistry;
import se.pridatra.sound.logging.Logger;
import se.pridatra.route.MapData;
import se.pridatra.sound.request.BillingHelper;
import se.pridatra.map.TextUtil;

/**
 * Display all the maps 
 * 
 */
public class MyMapsSelectActivity extends BaseActivity implements HybridMapListener{


	/**
	 * Enabled and clickable only while at least one ticked map has a nonzero size; updateSpaceInfo
	 * keeps it in step.
	 */
	private Button		   	 downloadButton;
  	
  	
  	/**
  	 * Owns the map list request and the download; it is handed back through
  	 * onRetainNonConfigurationInstance so a rotation does not restart the request.
  	 */
  	private HybridMapHelper 	hybridHelper;

	/**
	 * Displays mapAdapter; the rows are MapListItem objects, which getSelectedSize and
	 * onClickDownloadMaps cast each entry to.
	 */
	private ListView 			mapList;
	
	CompositeAdapter			mapAdapter;
	
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

		if(ensureInitialized()) {
	    	setContentView(R.layout.activity_my_maps_select);

	    	mapList = (ListView)findViewById(android.R.id.list);
	    	downloadButton = (Button) findViewById(R.id.button1);
        	
        	mapAdapter = new CompositeAdapter(this, R.layout.composite_list_item_two_row_with_checkbox);
        	
        	mapList.setAdapter(mapAdapter);
        	
	    	setTitle(getString(R.string.HYBRID_SELECT_MAP_TITLE));

			// Lookup order: the instance retained across a configuration change, then the registry
			// entry whose id came in the "hybridHelper" extra (0 if absent), then a new helper.
			hybridHelper = (HybridMapHelper)getLastNonConfigurationInstance();
  	
        	if(hybridHelper == null) {
        		Intent intent = getIntent();
        		int id = intent.getIntExtra("hybridHelper", 0);
        		
        		hybridHelper = (HybridMapHelper)ObjectRegistry.release(id);   		
        		if(hybridHelper == null) {
        			hybridHelper = new HybridMapHelper();
            	}
        	}
        	
      	    hybridHelper.setListener(this);
      	
      	    // If the helper is marked loaded but holds no list, a fresh load is started; if it
      	    // holds one, it is shown at once; otherwise a cancelable spinner tied to the pending
      	    // request is shown until onMapListLoaded dismisses it.
      	    if(hybridHelper.isMapListLoaded()) {
      	    	if(hybridHelper.getMapList() == null) {
      	    		hybridHelper.loadMapList();
      	    	}
      	    	else {
      	    		onMapListLoaded(hybridHelper.getMapList());
	        	}
	    	}
	    	else {
	    		showSpinnerAndCancel(null, getString(R.string.HYBRID_GET_MAP_LIST), hybridHelper.getMapListRequest());
	    	}

	    	// Runs before any list arrives, so the adapter is empty and the download button starts
	    	// disabled.
	    	updateSpaceInfo();
    	}
    }
    

	@Override
    protected void onPause() {
		super.onPause();
	}

	@Override
    protected void onResume() {
    	super.onResume();
    	
    	if(!initialized) {
    		if(!ensureInitialized()) {
    		}
    	}
    	else {
    		return;
    	}		
    }
 
	public Object onRetainNonConfigurationInstance() {
		return hybridHelper;
	}

    public void onClickDownloadMaps(View v) {   
    	// Strict comparison: a selection exactly equal to the free bytes is refused with the alert
    	// below.
    	if(getSelectedSize() < getFreeSpace()){
        	
        	// Detached before the download starts, because this activity finishes right after
        	// handing the maps over.
        	hybridHelper.setListener((HybridMapListener)null);

        	Vector selected = new Vector();
        	
    		int count = mapAdapter.getCount();
    		for(int i = 0; i < count; i++) {
    			if(((MapListItem)mapAdapter.getItem(i)).isChecked()) {
    				selected.add(((MapListItem)mapAdapter.getItem(i)).map);
    			}
    		}
    		
    		hybridHelper.downloadMaps(selected);
    		
        	finish();
    	}
    	else {
           	createAlertDialog(null, TextUtil.getText(890), R.string.BUTTON_OK).show();
    	}
    }

    
    /**
     * Sums getSize of each ticked item; returns 0 when the adapter is empty or nothing is ticked.
     */
    private long getSelectedSize(){
    	long size = 0;
    	int count = mapAdapter.getCount();
		for(int i = 0; i < count; i++) {
			size += ((MapListItem)mapAdapter.getItem(i)).isChecked() ?
					((MapListItem)mapAdapter.getItem(i)).map.getSize() : 0;	
		}
		
		return size;
    }
    
    /**
     * Free bytes come from the platform object, which is cast to StorageInfo.
     */
    private static long getFreeSpace(){
    	return((StorageInfo)Logger.platform).getFreeBytes();
    }
    
	final void updateSpaceInfo() {
		long free = getFreeSpace();
		long selectedSize = getSelectedSize();
		
		
    	downloadButton.setEnabled(selectedSize > 0);
    	downloadButton.setClickable(selectedSize > 0);
				
		// Worked example: 5,000,000 free bytes give kFree 4882 and a 6,000,000-byte selection
		// gives kSelected 5859, so kAvailable is clamped to 0 rather than showing a negative
		// value.
		int kFree =	(int)(free / 1024);
		int kSelected =	(int)(selectedSize / 1024);
		int kAvailable = kFree - kSelected >= 0 ? kFree - kSelected : 0;
		
		String selectedText = ActivityUtils.formatKilobytes(this, kSelected);
		String availableText = ActivityUtils.formatKilobytes(this, kAvailable);
		
		setInfoText(getString(R.string.HYBRID_TOTAL) + ": " + selectedText + " " + getString(R.string.HYBRID_FREE) + ": " +
				availableText	);
	}

    
	
	private void setInfoText(String text) {
		((TextView)findViewById(R.id.info_text)).setText(text);
	}

	@Override
	public final void onHybridRequestError(final BillingHelper request, final int code, final byte type, final Object data) {
		super.handleServiceEvent(request, code, type, data);
	}
	
	@Override
	public final void onMapListLoaded(final MapData[] mapDatas) {
		// Marked loaded before the UI update, so a later recreation shows the held list instead of
		// the spinner.
		hybridHelper.setMapListLoaded(true);
		
		runOnUiThread(new Runnable() {
			public final void run() {
				dismissProgress();

				mapAdapter.clear();
				
				if(mapDatas != null) {
					for(int i = 0; i < mapDatas.length; i++) {
						// Hidden maps are skipped; maps already loaded start ticked, so they count
						// toward the selected size.
						if(!mapDatas[i].isHidden()) {
							MapListItem item = new MapListItem(MyMapsSelectActivity.this, mapDatas[i]);
							mapAdapter.add(item);
							
							if(item.map.isLoaded()) {
								item.checked = true; 
							}
						}
					}
				}
				mapAdapter.notifyDataSetChanged();				
				updateSpaceInfo();
			}
		});
	}
	
	@Override
	public final void onDownloadStarted() {
	}
	
	@Override
	public final void onDownloadCompleted() {
		runOnUiThread(new Runnable() {
			public final void run() {
				dismissProgress();
			}
		});
	}
	
	@Override
	public final void onDownloadProgress(MapData map, long downloadedBytes, long totalSize) {
	}

	@Override
	public final void onMapError(final int code, final Exception e, final String text) {
		runOnUiThread(new Runnable() {
			public final void run() {
				// Codes 10 and 15 show the text passed in, code 11 shows the exception message (or
				// none), codes 12 and 13 show fixed messages; any other code shows nothing.
				switch(code) {
					case 10:
						showAlertDialog(getString(R.string.HYBRID_FAILED), text);
	            		break;
					case 11:
						showAlertDialog(getString(R.string.HYBRID_DOWNLOAD_FAILED), e != null ? e.getMessage() : null);
	            		break;
					case 13:
						showAlertDialog(getString(R.string.HYBRID_MEMORYCARD_NOT_AVAILABLE), null);
						break;
					case 12:
						showAlertDialog(getString(R.string.HYBRID_SPACE_TOO_SMALL), null);
	            		break;
					case 15:
						showAlertDialog(getString(R.string.HYBRID_DOWNLOAD_FAILED), text != null ? text : null);
	            		break;
				default:
					break;
				}
			}
		});
	}
}
