package se.pridatra.android.client.activity;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import java.util.UUID;

import org.microemu.android.se.pridatra.lp.Navigation.R;

public class WisepilotSmallWidgetProvider extends AppWidgetProvider {

    /**
     * Binds the click intents of each WisepilotSmallWidget instance.
     *
     * @param context The context of the broadcast.
     * @param appWidgetManager The class used to access and update the widgets.
     * @param appWidgetIds An array containing the integer identity of the
     *                     appWidget instance that needs to be updated.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        final int N = appWidgetIds.length;

        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i=0; i<N; i++) {
            int appWidgetId = appWidgetIds[i];

            // When the user clicks on the icon or edit box, open up the app to view the map
            Intent openActivity = new Intent(context, ShowMapActivity.class);
            // Same target as the map intent, but this extra opens it in search mode.
            openActivity.putExtra("showOLS", true); //Search mode.

            /**
             *  Since no parameters are passed to Search mode,
             *  we need to add uniqueID data to give it unique identity.
             */
            openActivity.setData(Uri.withAppendedPath(
                    Uri.parse("myapp://widget/id/#togetituniqie"+appWidgetId),
                      UUID.randomUUID().toString()));


            // Request code 0 is shared by every widget, so only the data URI keeps their
            // PendingIntents distinct.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                    openActivity, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // The small layout binds only the search controls.
            RemoteViews views = new RemoteViews(context.getPackageName(),
                        R.layout.wisepilot_small_widget_provider);
            views.setOnClickPendingIntent(R.id.search_button, pendingIntent);
            views.setOnClickPendingIntent(R.id.search_edit, pendingIntent);

            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

}
