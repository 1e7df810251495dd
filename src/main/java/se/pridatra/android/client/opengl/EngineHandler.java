/*
 * Runs queued UI work on the thread whose Looper it is bound to, picking the action by the
 * message's what code. Codes 1, 5, 6, 7, 8 and 10 hand engine state to engine methods, AsyncTasks
 * or a view-update thread. Code 4 frames the detour on the map and fills the avoid-traffic panel,
 * comparing the current remaining time and distance with the detour's. Fields such as
 * pendingRoute, detourInfo, speedCamsTask and disruptionsLoading are read from the engine, so they
 * must be set before the matching message is sent.
 */
package se.pridatra.android.client.opengl;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Vector;

import org.microemu.android.se.pridatra.lp.Navigation.R;

import se.pridatra.android.client.DetourController;
import se.pridatra.android.client.activity.BaseActivity;
import se.pridatra.android.client.activity.GuidanceActivity;
import se.pridatra.android.client.util.AndroidNotificationManager;
import se.pridatra.sound.AppContext;
import se.pridatra.sound.request.BillingHelper;
import se.pridatra.sound.logging.Logger;
import se.pridatra.map.TextUtil;
import se.pridatra.route.GeoPoint;
import se.pridatra.sound.route.RouteSummary;
import se.pridatra.sound.route.Waypoint;
import se.pridatra.sound.route.traffic.DisruptionList;

/**
 * Handler to perform queued UI actions
 */
final class EngineHandler extends Handler {
	
	final NavigationGLEngine engine;
	
	EngineHandler(NavigationGLEngine engine) {
		this.engine = engine;
	}
	
	@Override
	public final void handleMessage(final Message message) {

		switch (message.what) {
		case 1:
			NavigationGLEngine.applyRoute(engine, engine.pendingRoute);
			break;
		case 3:
			Logger.debugLog.log("Hybrid sent resume message");
			break;
			
			
		case 4:
			// Both the detour info and the navigation state are read below, so the message is
			// logged and dropped if either one is missing.
			if(engine.detourInfo == null || AppContext.getInstance().navigationState == null){
				Logger.debugLog.log("Show detour "
						 + "Something is null: "
						 + "detourInfo: " + engine.detourInfo + " "
						 + "navigationState: " + AppContext.getInstance().navigationState);
				break;
				}

			// Landscape screens, where width is greater than height, get a factor of 1.15 and all
			// others 1.05; this factor goes to the zoom calculator together with the fixed 22700.0
			// value.
			final float z = engine.width > engine.height ? 1.15f : 1.05f;
			float zoom = engine.detourInfo.zoomCalculator.calculateZoom(engine.width, engine.height, z, 22700.0f);
			// The calculated zoom goes through the engine's adjustZoom before the camera is moved
			// to the detour position.
			zoom = NavigationGLEngine.adjustZoom(engine, zoom);
			float density = TextureFactory.context.getResources().getDisplayMetrics().density;
			GeoPoint target = new GeoPoint(engine.detourInfo.position.lat, 
													engine.detourInfo.position.lon);
			NavigationGLEngine.moveCamera(engine, target, zoom, 0);
			
			// The route and the view are refreshed after the camera move, so they are redrawn for
			// the new camera position.
			engine.refreshRoute();
			engine.refreshView();
			BaseActivity act = (BaseActivity)TextureFactory.context;
			View t = act.findViewById(R.id.avoidTrafficPanel);
			
			Logger.debugLog.log("Show detour View: " + t);
			// New values are the current remaining time or distance plus the detour's extra
			// amount, and old values are the current ones alone; for example, 600 s remaining plus
			// 120 s extra shows a new duration of 720 s.
			if (t != null){
				((TextView)t.findViewById(R.id.new_eta)).setText(TextUtil.formatDateOffset(AppContext.getInstance().navigationState.getRemainingTime() + engine.detourInfo.extraTime));
				((TextView)t.findViewById(R.id.new_time)).setText(TextUtil.formatDuration(engine.detourInfo.extraTime + AppContext.getInstance().navigationState.getRemainingTime(), true, 1));
				((TextView)t.findViewById(R.id.new_length)).setText(TextUtil.formatDistance(AppContext.getInstance().navigationState.getRemainingDistance() + engine.detourInfo.extraDistance, false));

				((TextView)t.findViewById(R.id.old_eta)).setText(TextUtil.formatDateOffset(AppContext.getInstance().navigationState.getRemainingTime()));
				((TextView)t.findViewById(R.id.old_time)).setText(TextUtil.formatDuration(AppContext.getInstance().navigationState.getRemainingTime(), true, 1));
				((TextView)t.findViewById(R.id.old_length)).setText(TextUtil.formatDistance(AppContext.getInstance().navigationState.getRemainingDistance(), false));

				t.setVisibility(View.VISIBLE);
				final Button acceptRoute = (Button)act.findViewById(R.id.acceptRouteButton);
				acceptRoute.setVisibility(View.VISIBLE);
				// Accepting hides the panel, clears pending notifications and resets their delay,
				// and builds a route through the detour's via point, or calls createRoute(null,
				// true, false) when there is none. It then starts the detour controller with that
				// route and switches the guidance view to 1.
				acceptRoute.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((GuidanceActivity)TextureFactory.context).findViewById(R.id.avoidTrafficPanel).setVisibility(View.GONE);
						AndroidNotificationManager ntfManager = ((AndroidNotificationManager)AppContext.getInstance().notifications);
						ntfManager.clearAll();
						ntfManager.resetDelay();
						BillingHelper route = engine.detourInfo.viaPoint 
						         != null ? AppContext.getInstance().navigationState.createRoute(engine.detourInfo.viaPoint, false, false)
											 : AppContext.getInstance().navigationState.createRoute(null, true, false);
						DetourController.getInstance().start((BaseActivity)TextureFactory.context, route);
						((GuidanceActivity)TextureFactory.context).switchView(1);
					}
				});
				
				
				View avoidTraffic = ((BaseActivity)TextureFactory.context).findViewById(R.id.avoidTrafficLayout);
				
				if (avoidTraffic != null){
					// The avoid-traffic layout is measured with the engine's width and height, and
					// its measured height becomes the bottom margin of the map buttons layout.
					avoidTraffic.measure(engine.width, engine.height);
					int avoidTrafficHeight = avoidTraffic.getMeasuredHeight();
					View mapContainer = ((BaseActivity)TextureFactory.context).findViewById(R.id.mapButtonsLayout);
					RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)mapContainer.getLayoutParams();
					p.setMargins(p.leftMargin, p.topMargin, p.rightMargin, avoidTrafficHeight);
				}
			}
			break;
			
		case 5:
			// Segment 0 is used unless a summary is found for the current route, in which case
			// that summary's segmentIndex is passed to buildItemList.
			short segmentIndex = 0;
			RouteSummary summary = NavigationGLEngine.findSummary(engine, engine.routeState.getRoute());
			if (summary != null) {
				segmentIndex = summary.segmentIndex;
			}
			Vector items = NavigationGLEngine.buildItemList(engine, segmentIndex);
			// The task is stored on the engine before it is executed, so the engine keeps a
			// reference to the running task.
			engine.routeItemsTask = engine.new RouteItemsTask();
			engine.routeItemsTask.execute(items);
			break;
			
		case 6:
			// The message object must be a Waypoint array; a fresh StopsTask is run on it each
			// time.
			engine.new StopsTask().execute((Waypoint[]) message.obj);
			break;
		case 7:
			// The loading flag is checked and set under the engine lock, so a second code 7
			// arriving while a DisruptionsTask is pending is ignored; this handler never clears
			// the flag.
			synchronized (engine.lock) {
				if (!engine.disruptionsLoading) {
					engine.disruptionsLoading = true;
					engine.new DisruptionsTask().execute((DisruptionList[]) message.obj);
				}
			}
			break;
		case 8:
			// A previous camera task that has neither finished nor been cancelled is cancelled
			// with interruption before a new task replaces it in speedCamsTask.
			if (engine.speedCamsTask != null) {
				if (engine.speedCamsTask.getStatus() != AsyncTask.Status.FINISHED
						&& !engine.speedCamsTask.isCancelled()) {
					engine.speedCamsTask.cancel(true);
				}
			}
			engine.speedCamsTask = engine.new SpeedCamsTask();
			Integer[] params = new Integer[] {Integer.valueOf(0)};
			engine.speedCamsTask.execute(params);
			break;
		case 10:
			// A new ViewUpdateThread is built from the current view center and scale and stored on
			// the engine before it starts.
			engine.viewUpdateThread = engine.new ViewUpdateThread(engine.viewCenter, engine.viewScale);
			engine.viewUpdateThread.start();
			break;

		}
		
	}

}
