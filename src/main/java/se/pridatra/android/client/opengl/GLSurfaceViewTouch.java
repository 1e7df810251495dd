package se.pridatra.android.client.opengl;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The GL view of the map and of the guidance view. It draws with whichever renderer it was given
 * last, and hands touches to the map engine: a drag pans, a pinch zooms, a tap shows the popup
 * of what lies under it. On the guidance view a tap shows or hides the guidance panel
 * (message 103 to its handler, arg1 1 to show).
 */
public class GLSurfaceViewTouch extends GLSurfaceView {
	/** Movement in pixels below which a touch still counts as a tap. */
	private static final float TAP_SLOP = 12;

	private volatile MapRenderer renderer;
	private NavigationGLEngine engine;
	private Handler handler;
	private boolean panelShown = true;
	private float lastX, lastY, downX, downY, lastSpan;
	private boolean moved;

	public GLSurfaceViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		setRenderer(new Renderer() {
			@Override
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {
				if (renderer != null) {
					renderer.onSurfaceCreated(gl, config);
				}
			}

			@Override
			public void onSurfaceChanged(GL10 gl, int width, int height) {
				if (renderer != null) {
					renderer.onSurfaceChanged(gl, width, height);
				}
			}

			@Override
			public void onDrawFrame(GL10 gl) {
				if (renderer != null) {
					renderer.onDrawFrame(gl);
				}
			}
		});
	}

	public void setEngine(NavigationGLEngine engine) {
		setMapRenderer(engine);
	}

	/** Draws with this renderer from the next frame on; a map engine also takes the touches. */
	public void setMapRenderer(MapRenderer renderer) {
		this.renderer = renderer;
		this.engine = renderer instanceof NavigationGLEngine ? (NavigationGLEngine) renderer : null;
		if (engine != null && getWidth() > 0) {
			engine.setSize(getWidth(), getHeight());
		}
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (engine != null) {
			engine.setSize(w, h);
		}
	}

	private static float span(MotionEvent e) {
		float dx = e.getX(0) - e.getX(1), dy = e.getY(0) - e.getY(1);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		float x = e.getX(), y = e.getY();
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = x;
			downY = lastY = y;
			moved = false;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			lastSpan = span(e);
			moved = true;
			if (engine != null) {
				engine.startZoom();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (engine == null) {
				moved = moved || Math.abs(x - downX) + Math.abs(y - downY) > TAP_SLOP;
				break;
			}
			if (e.getPointerCount() > 1) {
				float s = span(e);
				if (lastSpan > 0 && s > 0) {
					engine.zoomBy(s / lastSpan);
				}
				lastSpan = s;
			} else if (moved || Math.abs(x - downX) + Math.abs(y - downY) > TAP_SLOP) {
				moved = true;
				engine.pan((int) (lastX - x), (int) (lastY - y));
			}
			lastX = x;
			lastY = y;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			lastSpan = 0;
			if (engine != null) {
				engine.endZoom();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (moved) {
				break;
			}
			if (engine != null) {
				engine.selectAt(x, y);
			} else if (handler != null) {
				panelShown = !panelShown;
				handler.obtainMessage(103, panelShown ? 1 : 0, 0).sendToTarget();
			}
			break;
		}
		return true;
	}
}
