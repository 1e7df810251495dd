package se.pridatra.android.client.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.FloatMath;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Vector;

import org.microemu.android.se.pridatra.lp.Navigation.R;

import se.pridatra.sound.AppSettings;
import se.pridatra.sound.logging.Logger;
import se.pridatra.map.MapCallback;
import se.pridatra.map.MapViewport;
import se.pridatra.map.TileKey;
import se.pridatra.map.TilePoint;
import se.pridatra.route.Destination;
import se.pridatra.route.GeoPoint;
import se.pridatra.route.PositionFix;
import se.pridatra.android.client.widget.ItemList;
import se.pridatra.android.client.widget.MapItem;
import se.pridatra.android.client.widget.MapPopupView;

/**
 * Helper functions for maintaining the tiled map
 */
public final class TiledMapHelper extends MapViewport {
	/**
	 * Every squared distance in onTouch is compared against this value directly, so a 30 px radius
	 * is passed in as 900.
	 */
	private int tapRadius;                              ///< The squared tap radius in pixels
	private ArrayList<MapItem> selectedItems = new ArrayList<MapItem>();  ///< List of map items selected for display in the popup
	private ItemList primaryOverlays = null;        ///< List of primary overlay items
	private ItemList secondaryOverlays = null;      ///< List of secondary overlay items
	private ItemList tertiaryOverlays = null;      ///< List of tertiary overlay items
	private float[] touchStartX = new float[2];         ///< The last x position of each pointer
	private float[] touchStartY = new float[2];         ///< The last y position of each pointer
	private float tapStartX;                            ///< The x position where the current touch went down
	private float tapStartY;                            ///< The y position where the current touch went down
	private float pinchStartDistance = 1.0f;            ///< The distance between the fingers at the start of pinch event
	private float pinchScale = 1.0f;                    ///< The current scale caused by a pinch event
	private boolean tapCandidate = false;               ///< True while the current touch may still be a tap
	private boolean tapHandled = false;                 ///< Set when a tap has been handled
	private Context hostContext;                       ///< The context for the activity where this helper is used
	private Resources resources;                        //< The resources in the host application
	private MapPopupView popupView = null;              ///< The popup view for disaplying locations
	private int touchMode = 0;                          ///< The current touch event
	private boolean autoscroll = false;                 ///< True while a pinch scales the map away from the tile scale

	/**
	 * Constructs a TiledMapHelper
	 *
	 * @param callback Pointer callback
	 * @param context the context for the activity where this helper is needed
	 * @param r The resources in the host application
	 */
	public TiledMapHelper(MapCallback callback, Context context, Resources r) {
		super(callback, 0);
		hostContext = context;
		resources = r;

		// Starting with zoom equal to the tile scale makes zoom / getScale() exactly 1, so tiles
		// are first drawn at their native size.
		zoom = getScale();
	}

	/**
	 * Sets the drag state, when dragging the map
	 *
	 * @param dirty The new dirty state of the map
	 */
	private void setDragState(boolean dirty) {
		// frozen stays true for the whole drag; only ACTION_UP and ACTION_POINTER_UP clear it.
		resumeLoading();
		this.dirty = dirty;
		frozen = true;
	}

	/**
	 * Draw all overlay tiles
	 *
	 * <p>
	 * This code assumes that all tiles are square
	 *
	 * @param canvas The Canvas to draw in
	 * @param list A list of BitmapTiles to draw
	 * @param tileSize The size of one tile
	 */
	public final void drawOverlayItems(Canvas canvas, Vector list, int tileSize) {
		// Pre-calucate scales and offset
		float scale = zoom / getScale();   // The scale to apply to the tile coordinates
		// For example, zoom at twice the tile scale gives scale 2, so a 256 px tile covers 512 px
		// on screen.
		float scaledTileSize = tileSize * scale;   // The scaled tile size

		// Draw all tiles in the list
		for (int i = 0; i < list.size(); ++i) {
			// Get this tile
			BitmapTile tile = (BitmapTile) list.get(i);

			// Draw the tile
			if (tile.scale == getScale()) {
				// Tile rows grow upwards while screen y grows downwards, hence tileY minus the row
				// offset. For example, column 3 with tileSize 256, tileX 700 and viewWidth 480
				// gives left = (768 - 700) + 240 = 308.
				float top = (tileY - tile.tileY * tileSize) * scale + viewHeight / 2;
				float left = (tile.tileX * tileSize - tileX) * scale + viewWidth / 2;
				float right = left + scaledTileSize;
				float bottom = top - scaledTileSize;
				float bottomAfterBottom = bottom + scaledTileSize;

				// Tiles lying entirely outside the view are skipped.
				if (left < viewWidth && right > 0 && top > 0 && bottom < viewHeight) {
					Rect rect = new Rect((int) left, (int) bottom, (int) right, (int) bottomAfterBottom);
					canvas.drawBitmap(((RecyclableBitmap) tile.data).getBitmap(), null, rect, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG));
				}
			}
		}
	}

	/**
	 * Sets the squared radius within which a tap selects a map item
	 *
	 * @param radius The new squared tap radius in pixels
	 */
	public final void setTapRadius(int radius) {
		tapRadius = radius;
	}

	/**
	 * Sets the popup view for displaying locations
	 *
	 * @param popupView the popup view to show tapped locations in
	 */
	public final void setPopupView(MapPopupView popupView) {
		this.popupView = popupView;
	}

	/**
	 * Sets the layout params for the popup view
	 *
	 * @param params the layout params for the popup view
	 */
	public final void setPopupLayoutParams(RelativeLayout.LayoutParams params) {
		popupView.setLayoutParams(params);
	}

	/**
	 * Utility function to get the distance between two fingers on the screen
	 *
	 * @param event The motion event to ge the points from
	 * @return the distance in pixels between the two fingers in the event
	 */
	private static float getPointerSpacing(MotionEvent event) {
		// Reads pointer indices 0 and 1, so the event must carry at least two pointers; it is only
		// called for pinch events.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	////////////////////////////////////////////////////////////////////////////
	// Event handlers for map events
	////////////////////////////////////////////////////////////////////////////

	/**
	 * Function handling events coming from onTouch
	 *
	 * @param event a MotionEvent to handle
	 * @return always true to prevent further event handling
	 */
	public final boolean onTouch(MotionEvent event) {
		// Masking drops the pointer index bits, so ACTION_POINTER_DOWN and ACTION_POINTER_UP match
		// for any pointer.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			////////////////////////////////////////////////////////////////////
			// Handle the first touch points
			////////////////////////////////////////////////////////////////////
			case MotionEvent.ACTION_DOWN:
				// Every gesture starts as a possible tap. A large move step or a second pointer
				// clears the flag.
				tapCandidate = true;
				touchStartX[0] = event.getX(0);
				touchStartY[0] = event.getY(0);
				tapStartX = touchStartX[0];
				tapStartY = touchStartY[0];
				touchMode = 1;
				autoscroll = false;
				break;


			////////////////////////////////////////////////////////////////////
			// Handle when the last pointer is released
			////////////////////////////////////////////////////////////////////
			case MotionEvent.ACTION_UP:
				// A tap while the popup is showing only hides it and forgets the selection;
				// nothing new is selected.
				if (tapCandidate) {
					if (popupView.getVisibility() == View.VISIBLE) {
						popupView.setVisibility(View.INVISIBLE);
						selectedItems.clear();
					} else {
						int x = (int) event.getX();
						int y = (int) event.getY();

						TilePoint screenPos = new TilePoint();

						// Items within a third of the tap radius count as a direct hit
						float closeRadius = Logger.Geometry.sqrt(tapRadius) / 3.0f;
						int minRadius = (int) (closeRadius * closeRadius);

						// Records whether any selected item lies within the close radius. If none
						// does, a plain map position entry is added as well.
						boolean positionMin = false;

						int dist;

						// Select all primary map items close enough to the clicked point
						if (canPanView() && primaryOverlays != null) {
							for (int i = 0; i < primaryOverlays.size(); ++i) {
								MapItem mapItem = (MapItem) primaryOverlays.get(i);
								GeoPoint p = mapItem.getInfo();
								if (p != null) {
									// The item's Y offset moves the tap point onto where the item
									// is drawn.
									dist = getSquaredDistance(x, y + mapItem.getItem().getOffsetY(), p);
									// Items off screen get 100000 from getSquaredDistance, so they
									// are excluded unless tapRadius exceeds that.
									if (dist < tapRadius) {
										selectedItems.add(mapItem);
										if (dist < minRadius) {
											positionMin = true;
										}
									}
								}
							}
						}


						// Select all secondary map items close enough to the clicked point
						if (canShowCompass() && secondaryOverlays != null) {
							for (int i = 0; i < secondaryOverlays.size(); ++i) {
								MapItem mapItem = (MapItem) secondaryOverlays.get(i);
								GeoPoint p = mapItem.getInfo();
								if (p != null) {
									dist = getSquaredDistance(x, y + mapItem.getItem().getOffsetY(), p);
									if (dist < tapRadius) {
										// Skips items already taken from an earlier list. The
										// primary list is not checked this way, so repeats within
										// it are kept.
										if (!selectedItems.contains(mapItem)) {
											selectedItems.add(mapItem);
											if (dist < minRadius) {
												positionMin = true;
											}
										}
									}
								}
							}
						}

						// Select all tertiary map items close enough to the clicked point
						if (canUseTileCache() && tertiaryOverlays != null) {
							for (int i = 0; i < tertiaryOverlays.size(); ++i) {
								MapItem mapItem = (MapItem) tertiaryOverlays.get(i);
								GeoPoint p = mapItem.getInfo();
								if (p != null) {
									dist = getSquaredDistance(x, y + mapItem.getItem().getOffsetY(), p);
									if (dist < tapRadius) {
										if (!selectedItems.contains(mapItem)) {
											selectedItems.add(mapItem);
											if (dist < minRadius) {
												positionMin = true;
											}
										}
									}
								}
							}
						}

						// Add destination if position is close enough to the tap position
						PositionFix destPosition = getRoute();
						if (destPosition != null && isNotState6()) {
							updateViewport(destPosition, screenPos);
							int distToDest2;
							if (screenPos.isVisible()) {
								distToDest2 = (x - screenPos.x) * (x - screenPos.x) + (y - screenPos.y) * (y - screenPos.y);
							} else {
								distToDest2 = 100000;
							}
							if (distToDest2 < tapRadius) {
								selectedItems.add(new MapItem(Destination.getRouteDestination(), ActivityUtils.getDestinationIcon(Destination.getRouteDestination()).getBitmap()));
								if (distToDest2 < minRadius) {
									positionMin = true;
								}
							}
						}


						// Add position if no markers are in the area

						if (selectedItems.size() == 0 || !positionMin) {
							GeoPoint posOfTap = screenToLatLon(x, y);
							// Create destination from position
							Destination dest = new Destination((byte) 10, ((Activity) hostContext).getString(R.string.GENERAL_MAP_POSITION), null, posOfTap);
							MapItem posItem = new MapItem(dest, ActivityUtils.getDestinationIcon(dest).getBitmap());
							selectedItems.add(posItem);
						}

						popupView.setVisibility(View.VISIBLE);

						// Set the popup layout view
						x = (int) event.getX();
						y = (int) event.getY();
						GeoPoint posOfTap;
						// There are three conversion paths: screenToLatLonZoomed when lastPosition
						// is set, manual inverse Mercator while zoom differs from the tile scale,
						// and otherwise the plain tile-scale conversion.
						if (lastPosition != null) {
							posOfTap = screenToLatLonZoomed(x, y);
						} else {
							if (zoom != getScale()) {
								// Use map position to convert between screen and geo coordinates
								GeoPoint gpsPosition = currentPosition();
								int mapX = scaleToPixels(gpsPosition.lon, zoom);
								int mapY = latToPixelY(gpsPosition.lat, zoom);

								int screenX = x;
								int screenY = y;

								// World pixels are the tap's offset from the view centre plus the
								// map position in pixels. Y is flipped because world y grows
								// northwards. For example, mapX 1000, viewWidth 480 and tap x 300
								// give worldX 1060.
								int worldX = screenX + mapX - (viewWidth / 2);
								int worldY = mapY - screenY + (viewHeight / 2);

								// zoom is pixels per degree here. Latitude follows the inverse
								// Mercator formula 2·atan(e^y) − π/2.
								float worldLon = worldX / zoom;
								double worldLatRadians = Math.toRadians(worldY) / zoom;
								// Inverse Mercator projection
								posOfTap = new GeoPoint((float) Math.toDegrees(Logger.Geometry.atan((float) Logger.Geometry.exp(worldLatRadians)) * 2.0 - (Math.PI / 2)), worldLon);
							} else {
								posOfTap = screenToLatLon(x, y);
							}
						}
						popupView.setPosition(posOfTap);

						// Rows are recycled through convertView, and only text1 is set on each
						// row.
						ArrayAdapter<MapItem> adapter = new ArrayAdapter<MapItem>(hostContext, R.layout.composite_list_item_map, selectedItems) {
							@Override
							public View getView(int position, View convertView, ViewGroup parent) {
								MapItem item = getItem(position);
								Destination dest = item.getItem();
								View view;

								if (convertView == null) {
									LayoutInflater inflater = LayoutInflater.from(getContext());
									view = inflater.inflate(R.layout.composite_list_item_map, parent, false);
								} else {
									view = convertView;
								}

								TextView name = (TextView) view.findViewById(R.id.text1);
								name.setText(dest.toString());

								return view;
							}
						};

						// With more than three items the height is capped at four rows plus 10 px
						// so the list scrolls; for example, rows of 60 px give 250 px. The width
						// is always two thirds of the view.
						if (adapter.getCount() > 3) {
							float itemHeight = resources.getDimensionPixelSize(R.dimen.list_item_height_2);
							popupView.setLayoutParams(new RelativeLayout.LayoutParams((int) (viewWidth / 1.5), (int) (itemHeight * 4.0f + 10.0f)));
						} else {
							popupView.setLayoutParams(new RelativeLayout.LayoutParams((int) (viewWidth / 1.5), RelativeLayout.LayoutParams.WRAP_CONTENT));
						}

						popupView.setAdapter(adapter);
					}
					tapHandled = true;
				}

				// Reset the touch state
				touchMode = 0;
				autoscroll = false;
				frozen = false;
				lastPosition = null;

				break;

			////////////////////////////////////////////////////////////////////
			// Handle moving on screen
			////////////////////////////////////////////////////////////////////
			case MotionEvent.ACTION_MOVE:

				// touchMode is 0 with no pointer, 1 for single-pointer panning and 2 for pinching.
				if (touchMode == 1) {
					// A pointer moved more than 10 pixels is no longer a tap
					if (Math.max(Math.abs(event.getX(0) - tapStartX), Math.abs(event.getY(0) - tapStartY)) > 10.0f) {
						tapCandidate = false;
					}
					panByPointer(event, 0);
				} else if (touchMode == 2) {
					float spacing = getPointerSpacing(event);
					// The ratio is relative to the spacing last applied, because the baseline is
					// reset below. For example, 200 → 210 px gives 1.05, which is applied, and 210
					// becomes the new baseline.
					pinchScale = spacing / pinchStartDistance;

					// Only change the scale if the pointers are apart and the scale changed by more than 2%
					if (spacing > 10.0f && (pinchScale >= 1.02 || pinchScale <= 0.98)) {
						autoscroll = true;
						applyScaleFactor(pinchScale);
						pinchStartDistance = spacing;
					}

					// Both pointers pan, each against its own last position.
					panByPointer(event, 0);
					panByPointer(event, 1);

					callback.requestRedraw();
				}
				break;

			////////////////////////////////////////////////////////////////////
			// Handle Second pointer down events
			////////////////////////////////////////////////////////////////////
			case MotionEvent.ACTION_POINTER_DOWN:
				tapCandidate = false;
				// This is the baseline for the first pinch ratio.
				pinchStartDistance = getPointerSpacing(event);
				// Set the starting position of the first and second pointers
				touchStartX[1] = event.getX(1);
				touchStartY[1] = event.getY(1);

				if (event.getActionIndex() == 0) {
					// If the index of the pointer going down is 0 (first), set the first touchpoint to the second value of the event
					touchStartX[0] = event.getX(0);
					touchStartY[0] = event.getY(0);
				}
				touchMode = 2;
				break;

			////////////////////////////////////////////////////////////////////
			// Handle second pointer up events
			////////////////////////////////////////////////////////////////////
			case MotionEvent.ACTION_POINTER_UP:
				if (event.getActionIndex() == 0) {
					// If the index of the pointer going up is 0 (first), set the first touchpoint to the second value of the event
					touchStartX[0] = event.getX(1);
					touchStartY[0] = event.getY(1);
				}
				// The remaining finger must now be tracked in slot 0 for single-pointer panning.
				touchMode = 1;

				frozen = false;
				autoscroll = false;
				lastPosition = null;

				// The zoom is first clamped into getTileRatio()..getTileScale(). Then a
				// power-of-two tile scale is picked from zoom / getScale(): >3.5 gives ×8, >2.5
				// ×4, >2 ×2, and <0.1 gives /8, <0.25 /4, <0.5 /2. Larger steps must be tested
				// first; for example, a ratio of 3 gives ×4, while 2.2 gives ×2.
				if (zoom > getTileScale()) {
					zoom = getTileScale();
					zoomTo(getTileScale());
				} else if (zoom < getTileRatio()) {
					zoom = getTileRatio();
					zoomTo(getTileRatio());
				} else if (zoom / getScale() > 3.5f) {
					zoomTo(getScale() * 8);
					zoom = getScale();
				} else if (zoom / getScale() < 0.1) {
					zoomTo(getScale() / 8);
					zoom = getScale();
				} else if (zoom / getScale() > 2.5f) {
					zoomTo(getScale() * 4);
					zoom = getScale();
				} else if (zoom / getScale() < 0.25f) {
					zoomTo(getScale() / 4);
					zoom = getScale();
				} else if (zoom / getScale() > 2.0f) {
					zoomTo(getScale() * 2);
				} else if (zoom / getScale() < 0.5f) {
					zoomTo(getScale() / 2);
				}

				// Any zoom still below the tile scale requests the next lower tile scale.
				if (zoom < getScale()) {
					zoomTo(getScale() / 2);
				}
				callback.requestRedraw();
				break;

			// A cancelled gesture leaves all touch state as it was.
			case MotionEvent.ACTION_CANCEL:
				break;
		}

		// Returning true keeps receiving the rest of the gesture.
		return true;
	}

	/**
	 * Draw all tiles in the buffer
	 *
	 * @param canvas The Canvas to draw in
	 * @param time The time for adding a new tiles
	 * @param buffer The keys of the tiles to draw
	 * @param list A list of BitmapTiles to draw
	 * @param tileSize The size of one tile
	 * @return true if something has been drawn that needs repainting
	 */

	public final boolean drawUpdatedOverlays(Canvas canvas, long time, Vector buffer, Vector list, int tileSize) {
		// Pre-calucate scales and offset
		float scale = zoom / getScale();   // The scale to apply to the tile coordinates
		// Scales within 3% of 1 are drawn at the exact tile size.
		if (scale <= 1.03 && scale >= 0.97) scale = 1;   // Snap scales within 3% of 1 to exactly 1

		float scaledTileSize = tileSize * scale;   // The scaled tile size
		boolean change = false;                    // The return value

		// Draw all tiles in the list
		for (int i = 0; i < list.size(); ++i) {
			// Get this tile
			BitmapTile tile = (BitmapTile) list.get(i);

			// Draw and remove the tile if it is in the buffer
			if (tile.scale != getScale()) {
				continue;
			}
			// removeElement both tests and consumes the key by equals, so each buffered key is
			// drawn at most once per buffer. Tiles whose key is not in the buffer are skipped.
			if (buffer.removeElement(new TileKey(tile.tileX, tile.tileY))) {
				float top = (tileY - tile.tileY * tileSize) * scale + viewHeight / 2;
				float left = (tile.tileX * tileSize - tileX) * scale + viewWidth / 2;
				float right = left + scaledTileSize;
				float bottom = top - scaledTileSize;
				float bottomAfterBottom = bottom + scaledTileSize;

				if (left < viewWidth && right > 0 && top > 0 && bottom < viewHeight) {
					Rect rect = new Rect((int) left, (int) bottom, (int) right, (int) bottomAfterBottom);
					canvas.drawBitmap(((RecyclableBitmap) tile.data).getBitmap(), null, rect, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG));
				}

				// Only tiles drawn from the buffer get their use time updated.
				tile.lastUsed = time;
				change |= tile.needsRepaint;
			}
		}

		return change;
	}

	/**
	 * Draws the light gray checkered map background
	 *
	 * @param canvas The Canvas to draw in
	 */
	public final void drawBackground(Canvas canvas) {
		// Clear the screen
		canvas.drawRGB(243, 243, 243);

		// Set the starting point of the checkered area
		int drawX = tileX, drawY = tileY;
		// While pinching, the origin is halved once per doubling needed to reach the tile scale.
		// For example, zoom at a quarter of the tile scale gives two halvings.
		if (autoscroll) {
			float scale = zoom;

			// Adjust scale according to zoom and tile size
			while (scale < getScale()) {
				scale *= 2;
				drawX /= 2;
				drawY /= 2;
			}
		}

		// Shifts from the view centre to the top-left corner.
		drawX -= viewWidth / 2;
		drawY -= viewHeight / 2;

		int bg_tile_size = 8;

		int bgStartX = drawX / bg_tile_size;
		int bgStartY = drawY / bg_tile_size;
		// Starts one 8 px cell before the view so partly visible cells are covered. For example,
		// drawX 13 gives bgStartX 1 and x = 8 − 13 − 8 = −13.
		int x = (bgStartX * bg_tile_size) - drawX - bg_tile_size;
		int y = drawY - (bgStartY * bg_tile_size) - bg_tile_size;

		Paint p = new Paint();
		p.setColor(0xFFE0E0E0);  //LIGHTER GRAY

		while (x < viewWidth) {
			int row = bgStartY;
			for (int i = y; i < viewHeight; i += bg_tile_size) {
				// Column plus row parity fills alternate cells, which makes the checkerboard.
				if (((bgStartX + row) % 2) == 0) {
					canvas.drawRect(x, i, x + bg_tile_size, i + bg_tile_size, p);
				}
				row++;
			}
			bgStartX++;
			x += bg_tile_size;
		}
	}

	/**
	 * Draw the scalebar in the specified latitude
	 *
	 * @param position The latitude to display each point in
	 * @param canvas The Canvas to draw in
	 */
	public final void drawScaleBar(GeoPoint position, Canvas canvas) {
		// Earth's circumference in metres, divided by 360 and scaled by cos(latitude), gives
		// metres per degree of longitude, about 111 km at the equator.
		float metersPerDegree = (float) (Math.cos(position.lat * 3.1415926 / 180.0) * 40075160.0 / 360.0);
		int height = viewHeight;
		int width = viewWidth;
		int barX = 10;
		int barY = 30;
		boolean imperial = AppSettings.getInstance().isImperial();
		double metersPerPixel = (double) (metersPerDegree / zoom);

		// Calculate the scale bar size
		int barSize = (int) (100 * metersPerPixel);
		int orderOfMagnitude = 1;
		while (barSize >= 10) {
			barSize /= 10;
			orderOfMagnitude *= 10;
		}
		if (barSize > 5) {
			barSize = 5;
		} else if (barSize > 2) {
			barSize = 2;
		}
		int barLength = barSize * orderOfMagnitude;   // The bar length in meters

		// barSize is reused from here on as the bar length in pixels.
		barSize = (int) (barLength / metersPerPixel);

		// Format the bar length as a label
		StringBuilder formatter = new StringBuilder();
		if (imperial) {
			// 1852 m per nautical mile, so dividing by 185 gives tenths. For example, 2000 m gives
			// 10 → "1.0 nm". From 100 nm upwards the decimal is dropped.
			int nmLength = barLength / 185;
			formatter.append(nmLength / 10);
			if (nmLength < 1000) {
				formatter.append(".");
				formatter.append(nmLength % 10);
			}
			formatter.append(" nm");
		} else {
			if (imperial) {
				int miles = barLength / 1609;
				if (miles > 10) {
					formatter.append(miles);
					formatter.append(" mi");
				} else if (miles > 0) {
					int partor = barLength / 161;
					formatter.append(partor / 10);
					formatter.append(".");
					formatter.append(partor - (partor / 10) * 10);
					formatter.append(" mi");
				} else {
					formatter.append(barLength * 1094 / 1000);
					formatter.append(" yds");
				}
			} else {
				// Above 10 km the label shows whole kilometres. From 1 km it shows one decimal, so
				// 2000 m becomes "2.0 km"; below that it shows metres.
				if (barLength > 10000) {
					formatter.append(barLength / 1000);
					formatter.append(" km");
				} else if (barLength >= 1000) {
					int val1 = barLength / 1000;
					int val2 = (barLength - (val1 * 1000)) / 100;
					formatter.append(val1);
					formatter.append(".");
					formatter.append(val2);
					formatter.append(" km");
				} else {
					formatter.append(barLength);
					formatter.append(" m");
				}
			}
		}
		String label = formatter.toString();

		Paint paint = new Paint();
		Paint labelPaint = new Paint();
		labelPaint.setAntiAlias(true);

		float labelWidth = labelPaint.measureText(label);
		float labelHeight = labelPaint.getTextSize();

		// Paint the scale bar
		canvas.drawLine((float) barX, (float) barY, (float) (barX + barSize), (float) barY, paint);
		canvas.drawLine((float) barX, (float) barY - 5, (float) barX, (float) barY + 5, paint);
		canvas.drawLine((float) barX + barSize, (float) barY - 5, (float) barX + barSize, (float) barY + 5, paint);
		// The label is centred under the bar, one text height below it.
		canvas.drawText(label, (float) barX + (float) (barSize / 2) - (labelWidth / 2), (float) barY + labelHeight, labelPaint);
		trimReadyTiles();
	}

	/**
	 * Moves the popup so that it stays at its map position
	 */
	public final void releaseRequests() {

		// Update popup position
		if (popupView.getVisibility() == View.VISIBLE) {
			// Keeps the popup's bottom centre on its geographic point as the map moves.
			GeoPoint posOfTap = popupView.getPosition();
			TilePoint screen = new TilePoint();

			if (lastPosition != null) {
				updateViewportAt(screen, posOfTap.lat, posOfTap.lon);
			} else {
				// Uses the same three paths as the tap conversion in onTouch, run in the forward
				// direction.
				if (zoom != getScale()) {
					float geoLat = posOfTap.lat;
					float geoLon = posOfTap.lon;

					screen.reset();

					// Use map position to convert between screen and geo coordinates
					GeoPoint gpsPosition = currentPosition();
					int gpsScreenX = scaleToPixels(gpsPosition.lon, zoom);
					int gpsScreenY = latToPixelY(gpsPosition.lat, zoom);

					int screenX = scaleToPixels(geoLon, zoom);
					int screenY = latToPixelY(geoLat, zoom);

					// The point's pixel offset from the map position, placed around the view
					// centre; y is flipped as in onTouch.
					int mapX = screenX - gpsScreenX + viewWidth / 2;
					int mapY = gpsScreenY - screenY + viewHeight / 2;
					screen.setX(mapX, viewWidth);
					screen.setY(mapY, viewHeight);
				} else {
					updateViewport(posOfTap, screen);
				}
			}

			popupView.layout(
					screen.x - (popupView.getWidth() / 2),
					screen.y - popupView.getHeight(),
					screen.x + (popupView.getWidth() / 2),
					screen.y);
		}
	}

	/**
	 * Calculate the Squared distance in pixels to between (x,y) and point. <br />
	 * NB: returns 100000 if point is outside screen
	 *
	 * @param x x-coordinate of tap
	 * @param y y-coordinate of tap
	 * @param point Position of the map item to test
	 * @return the squared distance in pixels
	 */
	private int getSquaredDistance(int x, int y, GeoPoint point) {
		int sqrDist;

		TilePoint screen = new TilePoint();
		updateViewport(point, screen);
		// Off-screen points return 100000, which is larger than any usual squared tap radius.
		if (screen.isVisible()) {
			int dx2 = (x - screen.x) * (x - screen.x);
			int dy = y - screen.y;
			sqrDist = (y - screen.y) * dy + dx2;
		} else {
			sqrDist = 100000;
		}

		return sqrDist;
	}

	/**
	 * Pans the map by the movement of one pointer
	 *
	 * @param event The motion event to handle dragging from
	 * @param index The index of the touch point to use
	 */
	private void panByPointer(MotionEvent event, int index) {
		frozen = true;

		// The delta is measured from this pointer's last recorded position, not from the gesture
		// start.
		int x = (int) (event.getX(index) - touchStartX[index]);
		int y = (int) (event.getY(index) - touchStartY[index]);

		if (isNotState4()) {
			// Map x moves opposite to the finger. Y is left alone because tile y already runs
			// opposite to screen y.
			x = -x;

			clearRouteHold(false);

			boolean showUpdating = false;


			// A redraw is requested only if the target had already caught up with the current tile
			// position.
			if (targetTileX == tileX && targetTileY == tileY) {
				showUpdating = true;
			}

			// Convert the movement to tile scale while pinching
			if (autoscroll) {
				// Converts screen pixels to tile pixels while pinching. For example, zoom at twice
				// the tile scale turns a 10 px move into 5; the int product truncates.
				float scale = getScale() / zoom;
				x *= scale;
				y *= scale;
				setDragState(false);
			} else {
				setDragState(true);
			}

			synchronized (lock) {
				// realDy is the vertical move left after clamping. X is never clamped.
				int realDy = clampPan(targetTileY + y) - targetTileY;

				targetTileX += x;
				targetTileY = clampPan(targetTileY + y);

				Log.d("TiledMapHelper", "PAN dx " + x + " realDy " + realDy + " dy " + y);
			}
			if (showUpdating) {
				callback.requestRedraw();
			}
		}

		x = (int) (event.getX(index) - touchStartX[index]);
		y = (int) (event.getY(index) - touchStartY[index]);

		if (autoscroll) {
			float scale = getScale() / zoom;
			if (scale <= 1.03 && scale >= 0.97) {
				scale = 1;
			}
			y = (int) (y * scale);
		} else {
			if (getScale() != zoom) {
				float scale = zoom / getScale();
				if (scale <= 1.03 && scale >= 0.97) {
					scale = 1;
				}
				y = (int) (y * scale);
			}
		}

		clampPan(targetTileY + y);
		y = targetTileY;

		// Save last touch coordinates
		touchStartX[index] = event.getX(index);
		touchStartY[index] = event.getY(index);
	}

	////////////////////////////////////////////////////////////////////////////
	// The canvas map's frame (MapViewSurface draws with this helper as its renderer)
	////////////////////////////////////////////////////////////////////////////

	public int offsetX;                                 ///< Pixels the frame is moved right
	public int offsetY;                                 ///< Pixels the frame is moved down
	public final Vector tiles = new Vector();           ///< The decoded tiles (BitmapTile) of the view

	/**
	 * Draws a frame: the background and the tiles held, moved by the offset, then the scale bar
	 *
	 * @param canvas The Canvas to draw in
	 */
	public final void redraw(Canvas canvas) {
		canvas.save();
		canvas.translate(offsetX, offsetY);
		drawBackground(canvas);
		synchronized (tiles) {
			if (!tiles.isEmpty()) {
				drawOverlayItems(canvas, tiles, ((BitmapTile) tiles.get(0)).getTileSize());
			}
		}
		canvas.restore();
		drawScaleBar(currentPosition(), canvas);
	}

	/**
	 * Draws the icon of each map item centred on its position (getOffsetY is 0 for that)
	 *
	 * @param canvas The Canvas to draw in
	 * @param items The MapItems to draw
	 * @param currentRoutePointIndex Unused: the flat map draws every item
	 */
	public final void drawItems(Canvas canvas, Vector items, int currentRoutePointIndex) {
		TilePoint screen = new TilePoint();
		for (int i = 0; i < items.size(); ++i) {
			MapItem item = (MapItem) items.get(i);
			if (item.getInfo() != null && item.getBitmap() != null) {
				updateViewport(item.getInfo(), screen);
				if (screen.isVisible()) {
					canvas.drawBitmap(item.getBitmap(), screen.x - item.getBitmap().getWidth() / 2,
							screen.y - item.getBitmap().getHeight() / 2, null);
				}
			}
		}
	}

	/**
	 * Draws a point of the driven track as a dot
	 *
	 * @param p The position of the point
	 * @param canvas The Canvas to draw in
	 */
	public final void drawTrack(GeoPoint p, Canvas canvas) {
		TilePoint screen = new TilePoint();
		updateViewport(p, screen);
		if (screen.isVisible()) {
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(0xFF1565C0);
			canvas.drawCircle(screen.x, screen.y, 4.0f * resources.getDisplayMetrics().density, paint);
		}
	}

	/**
	 * After onTouch has handled a tap, draws the frame again with the items
	 *
	 * @return true if a tap was handled since the last call
	 */
	public final boolean handleTap(Canvas canvas, long time, Vector clickableItems, Vector items, int currentRoutePointIndex) {
		if (!tapHandled) {
			return false;
		}
		tapHandled = false;
		redraw(canvas);
		drawItems(canvas, items, currentRoutePointIndex);
		drawItems(canvas, clickableItems, currentRoutePointIndex);
		return true;
	}
}
