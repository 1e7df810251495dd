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

public class WisepilotLargeWidgetProvider extends AppWidgetProvider {

    /**
     * Binds the click intents of each WisepilotLargeWidget instance.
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

            // When the user clicks on the search icon or edit box, open up the app in search mode
            Intent openActivity = new Intent(context, ShowMapActivity.class);
            openActivity.putExtra("showOLS", true);
            // Intent equality compares data but not extras. With request code 0 for every
            // PendingIntent, the per-widget URI with a random UUID keeps each intent apart.
            // Without it, FLAG_UPDATE_CURRENT would merge them and overwrite each other's extras.
            openActivity.setData(Uri.withAppendedPath(
            Uri.parse("myapp://widget/id/#togetituniqie"+appWidgetId),
            UUID.randomUUID().toString()));

            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                    openActivity, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            
            // When the user clicks on the map icon, open up the app to view the map
            Intent openMap = new Intent(context, ShowMapActivity.class);
            // Opens the map without "showOLS". Its own unique data keeps it apart from the search
            // intent.
            openMap.setData(Uri.withAppendedPath(
            Uri.parse("myapp://widget/id/#togetituniqie"+appWidgetId),
            UUID.randomUUID().toString()));
            
            PendingIntent openMapPendingIntent = PendingIntent.getActivity(context, 0,
                    openMap, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            
            Intent openFavourites = new Intent(context, FavouritesActivity.class);
            // Unique data as above, so favourites does not collapse into the map or search
            // PendingIntent.
            openFavourites.setData(Uri.withAppendedPath(
            Uri.parse("myapp://widget/id/#togetituniqie"+appWidgetId),
            UUID.randomUUID().toString()));
            
            PendingIntent openFavouritesPendingIntent = PendingIntent.getActivity(context, 0,
                    openFavourites, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            RemoteViews views = new RemoteViews(context.getPackageName(),
                        R.layout.wisepilot_large_widget_provider);
            // The search icon and the edit box share one PendingIntent.
            views.setOnClickPendingIntent(R.id.search_button, pendingIntent);
            views.setOnClickPendingIntent(R.id.search_edit, pendingIntent);
            views.setOnClickPendingIntent(R.id.map_button, openMapPendingIntent);
            views.setOnClickPendingIntent(R.id.favourites_button, openFavouritesPendingIntent);

            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

}
