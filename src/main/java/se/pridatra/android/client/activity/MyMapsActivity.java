/*
 * Lists the alternative maps on the device in a plain string list and follows their download
 * through the HybridMapListener callbacks. onClickGetMaps creates a HybridMapHelper, keeps it in a
 * static field and passes it to MyMapsSelectActivity through ObjectRegistry. This screen is the
 * helper's listener only between onResume and onPause. Each callback posts its work with
 * runOnUiThread, where a horizontal progress dialog is opened, advanced in percent or dismissed,
 * and the list is reloaded from HybridMapHelper.getLoadedMaps.
 */
package se.pridatra.android.client.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.microemu.android.se.pridatra.lp.Navigation.R;

import se.pridatra.android.client.hybrid.HybridMapHelper;
import se.pridatra.android.client.hybrid.HybridMapListener;
import se.pridatra.android.client.util.ObjectRegistry;
import se.pridatra.route.MapData;
import se.pridatra.sound.request.BillingHelper;

/**
 * The alternative maps on the device. "Get maps" opens MyMapsSelectActivity with a helper that
 * loads the server's list; the maps chosen there download while this screen shows their progress,
 * which can be cancelled.
 */
public class MyMapsActivity extends BaseActivity implements HybridMapListener {
    /**
     * Static, so the helper handed to the select screen can still be reached after this activity
     * is recreated, and onResume can attach the new instance to it.
     */
    private static HybridMapHelper hybridHelper;
    private ArrayAdapter<String> adapter;
    /**
     * Non-null only while a download dialog is showing. It is the guard against opening a second
     * one.
     */
    private ProgressDialog downloadDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!ensureInitialized()) {
            return;
        }
        setContentView(R.layout.activity_my_maps);
        setTitle(getString(R.string.HYBRID_SETTINGS_TITLE));
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView list = (ListView) findViewById(android.R.id.list);
        list.setEmptyView(findViewById(android.R.id.empty));
        list.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // adapter is still null when onCreate returned early because initialization failed, so
        // nothing below may run.
        if (adapter == null) {
            return;
        }
        if (hybridHelper != null) {
            hybridHelper.setListener(this);
        }
        showMaps();
        // While paused this screen was not the listener, so a download that is already running is
        // picked up here by opening its dialog directly.
        if (HybridMapHelper.isDownloading()) {
            onDownloadStarted();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (hybridHelper != null) {
            hybridHelper.setListener(null);
        }
        // The dialog belongs to this activity's window, so it is dropped on pause. onResume opens
        // it again if the download still runs.
        dismissDownload();
    }

    private void showMaps() {
        adapter.clear();
        adapter.addAll(HybridMapHelper.getLoadedMaps());
        adapter.notifyDataSetChanged();
    }

    public void onClickGetMaps(View v) {
        // A new helper for each visit. The select screen gets it back by its registry id, since
        // the intent carries only that number.
        hybridHelper = new HybridMapHelper();
        Intent intent = new Intent(this, MyMapsSelectActivity.class);
        intent.putExtra("hybridHelper", ObjectRegistry.register(hybridHelper));
        startActivity(intent);
    }

    private void dismissDownload() {
        if (downloadDialog != null) {
            downloadDialog.dismiss();
            downloadDialog = null;
        }
    }

    @Override
    public void onHybridRequestError(BillingHelper request, int code, byte type, Object data) {
        handleServiceEvent(request, code, type, data);
    }

    /**
     * This screen lists only the maps on the device, so the server's list is left to the select
     * screen.
     */
    @Override
    public void onMapListLoaded(MapData[] maps) {
    }

    @Override
    public void onDownloadStarted() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // onResume and the helper can both report the same start, so only the first one
                // creates a dialog.
                if (downloadDialog != null) {
                    return;
                }
                downloadDialog = new ProgressDialog(MyMapsActivity.this);
                downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                downloadDialog.setMessage(getString(R.string.HYBRID_DOWNLOADING));
                // Back cannot close the dialog; the Cancel button is the only way out, and it
                // stops the download with HybridMapHelper.cancelDownload.
                downloadDialog.setCancelable(false);
                downloadDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.BUTTON_CANCEL),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                HybridMapHelper.cancelDownload();
                            }
                        });
                downloadDialog.show();
            }
        });
    }

    @Override
    public void onDownloadCompleted() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissDownload();
                showMaps();
            }
        });
    }

    @Override
    public void onDownloadProgress(MapData map, final long downloadedBytes, final long totalSize) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If totalSize is zero or less, the division would be by zero, so the bar is left
                // as it is. The product is taken in long before the cast: 1,536,000 of 6,144,000
                // bytes gives 25.
                if (downloadDialog != null && totalSize > 0) {
                    downloadDialog.setProgress((int) (downloadedBytes * 100 / totalSize));
                }
            }
        });
    }

    @Override
    public void onMapError(final int code, final Exception e, final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissDownload();
                showMaps();
                // Code 12 chooses the too-little-space title and 13 the no-memory-card title;
                // every other code gets the generic failure. The message is the exception's text
                // when there is one, else the text passed in.
                showAlertDialog(getString(code == 12 ? R.string.HYBRID_SPACE_TOO_SMALL
                        : code == 13 ? R.string.HYBRID_MEMORYCARD_NOT_AVAILABLE : R.string.HYBRID_DOWNLOAD_FAILED),
                        e != null ? e.getMessage() : text);
            }
        });
    }
}
