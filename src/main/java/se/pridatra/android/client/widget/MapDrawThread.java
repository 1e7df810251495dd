/*
 * A render loop for a map surface. While the running flag is set, it locks the holder's canvas,
 * has the surface's renderer update and redraw under a lock on the holder, then posts the canvas.
 * The last locked canvas is kept in a field so the draw and tap methods can hand it to the
 * renderer. setOffset shares the holder lock with the loop.
 */
package se.pridatra.android.client.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.view.SurfaceHolder;

import java.util.Vector;

import se.pridatra.route.GeoPoint;
import se.pridatra.sound.route.plan.Route;

final class MapDrawThread extends Thread {

	final MapViewSurface surface;

	private boolean running = false;
	private SurfaceHolder holder;
	private Context context;
	private Canvas canvas;

	public MapDrawThread(MapViewSurface surface, SurfaceHolder surfaceHolder, Context context) {
		this.surface = surface;
		this.holder = surfaceHolder;
		this.context = context;
	}

	/**
	 * Clearing the flag ends the loop after its current frame; it must be set before start for the
	 * loop to run at all.
	 */
	public final void setRunning(boolean run) {
		running = run;
	}

	@Override
	public final void run() {
		while (running) {
			canvas = null;
			try {
				// A null dirty rectangle locks the whole surface.
				canvas = this.holder.lockCanvas(null);
				synchronized (holder) {
					surface.renderer.update((Route) null);
					surface.renderer.redraw(canvas);
				}
			} finally {
				// Posting in finally means a renderer exception still releases the locked canvas.
				if (canvas != null) {
					holder.unlockCanvasAndPost(canvas);
				}
			}
		}
	}

	/**
	 * Both offsets change under the holder lock, so a frame never sees only one of them updated.
	 */
	public final void setOffset(int xoffs, int yoffs) {
		synchronized (holder) {
			surface.renderer.offsetY = yoffs;
			surface.renderer.offsetX = xoffs;
		}
	}

	public final void drawItems(Vector items, int currentRoutePointIndex) {
		surface.renderer.drawItems(canvas, items, currentRoutePointIndex);
	}

	public final void drawOverlay(Vector items, int currentRoutePointIndex) {
		surface.renderer.drawItems(canvas, items, currentRoutePointIndex);
	}

	public final void drawTrack(GeoPoint p) {
		surface.renderer.drawTrack(p, canvas);
	}

	public final boolean handleTap(long time, Vector clickableItems, Vector items, int currentRoutePointIndex) {
		return surface.renderer.handleTap(canvas, time, clickableItems, items, currentRoutePointIndex);
	}

	public final void redraw() {
		surface.renderer.redraw(canvas);
	}

}
