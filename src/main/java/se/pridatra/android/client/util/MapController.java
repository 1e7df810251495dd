/*
 * Builds the map screen and connects its controls to a NavigationGLEngine. create inflates the map
 * layout into a parent view, attaches a new engine to the GL surface view, and wires the layers
 * and my-position buttons. The private constructor then sets the note label as the engine's popup
 * and wires the zoom buttons. The show and clear methods pass data straight to the engine.
 * updateZoomButtons enables or disables the zoom buttons to match the engine's zoom range.
 */
package se.pridatra.android.client.util;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.flurry.android.FlurryAgent;

import org.microemu.android.se.pridatra.lp.Navigation.R;

import se.pridatra.android.client.activity.SettingsMapActivity;
import se.pridatra.android.client.opengl.GLSurfaceViewTouch;
import se.pridatra.android.client.opengl.NavigationGLEngine;
import se.pridatra.android.client.widget.MapPopupView;
import se.pridatra.route.ItemList;
import se.pridatra.route.MapLayer;
import se.pridatra.sound.route.traffic.DisruptionList;

/**
 * A MapController encapsulates a Map and various UI ojbects so that they can be used by an map activity.
 * Deals with zooming buttons etc.
 */
public final class MapController implements View.OnTouchListener {
    private NavigationGLEngine mapView;
    public GLSurfaceViewTouch glSurfaceView;

    /**
     * Static, so all controllers share one pair of buttons. Each new controller replaces them, and
     * updateZoomButtons on an older controller sets the newest buttons.
     */
    private static Button zoomInButton;
    private static Button zoomOutButton;

    /**
     * Creates a map. Fills it in the parent view.
     * @param parentView The view the map layout is inflated into.
     * @return A controller suitable for controlling this map
     */
    public static MapController create(final Context context, ViewGroup parentView, boolean is3D) {
        // With a non-null parent, View.inflate attaches the layout and returns the parent itself,
        // so the lookups below search the whole parent.
        ViewGroup view = (ViewGroup) View.inflate(context, R.layout.activity_show_map, parentView);
        View noteLabel = view.findViewById(R.id.map_note_label);

        final NavigationGLEngine mapView = new NavigationGLEngine(context);

        final GLSurfaceViewTouch glSurfaceViewTouch = (GLSurfaceViewTouch)view.findViewById(R.id.navigation_view);
        glSurfaceViewTouch.setEngine(mapView);
        glSurfaceViewTouch.setVisibility(View.VISIBLE);
        // Resumed at once so the surface is running by the time create returns.
        glSurfaceViewTouch.onResume();

        Button mapLayerButton = (Button)view.findViewById(R.id.map_layer_button);
        mapLayerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Records the click as a Flurry analytics event before opening the map layer
                // settings.
                FlurryAgent.logEvent("Clicked layers icon in map");

                Intent mapLayersIntent = new Intent(context, SettingsMapActivity.class);
                context.startActivity(mapLayersIntent);
            }
        });

        Button myPositionButton = (Button)view.findViewById(R.id.myposition_button);
        myPositionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mapView.setFollowPosition(true);
            }
        });

        // parentView is passed instead of the inflated view; after inflating with a parent, both
        // are the same object.
        return new MapController(glSurfaceViewTouch, mapView, parentView, noteLabel);
    }

    private MapController(GLSurfaceViewTouch glSurfaceView, final NavigationGLEngine mapView, ViewGroup parent, View noteLabel)
    {
        this.mapView = mapView;
        this.glSurfaceView = glSurfaceView;

        // map_note_label must be a MapPopupView in the layout, or this cast throws.
        this.mapView.setPopupView((MapPopupView) noteLabel);

        zoomInButton  = (Button) parent.findViewById(R.id.zoom_in_button);
        zoomInButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mapView.zoomIn();
                // Refreshes the button states after each step, so a button is disabled as soon as
                // a limit is reached.
                updateZoomButtons();
            }
        });

        zoomOutButton = (Button) parent.findViewById(R.id.zoom_out_button);
        zoomOutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mapView.zoomOut();
                updateZoomButtons();
            }
        });
    }

    public boolean onTouch(View v, MotionEvent event) {
        this.updateZoomButtons();
        // Returning false leaves the touch unconsumed so other handlers still get it; the call
        // only refreshes the zoom buttons.
        return false;
    }

    public void showNote(String text)
    {
        this.mapView.showNote(text);
    }

    public void showList(ItemList list)
    {
        this.mapView.showItems(list);
    }

    public void showLayer(MapLayer layer)
    {
        this.mapView.showLayer(layer);
    }

    public void showTrack(DisruptionList list)
    {
        this.mapView.showDisruptions(list);
    }

    public void clear()
    {
        this.mapView.clear();
    }

    /**
     * Call this method everytime to update to make sure zoom buttons enabled/disabled accordingly
     */
    boolean updateZoomButtons()
    {
        // Returns true only when zoom lies strictly between minZoom and maxZoom. With minZoom 1
        // and maxZoom 5, zoom 5 disables zoom-in and returns false, while zoom 3 enables both and
        // returns true. maxZoom is checked first, so when the two limits are equal, zoom-in is the
        // button disabled.
        boolean cont = false;

        if (this.mapView.getZoom() >= this.mapView.maxZoom) {
            zoomInButton.setEnabled(false);
            zoomOutButton.setEnabled(true);
        } else if (this.mapView.getZoom() <= this.mapView.minZoom) {

            zoomOutButton.setEnabled(false);
            zoomInButton.setEnabled(true);
        } else {
            zoomOutButton.setEnabled(true);
            zoomInButton.setEnabled(true);
            cont = true;
        }

        return cont;
    }

    public void hideMap() {
        mapView.setMapVisible(false);
    }

    public NavigationGLEngine getMapView() {
        return this.mapView;
    }
}
