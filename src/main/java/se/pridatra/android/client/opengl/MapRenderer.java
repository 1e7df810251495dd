package se.pridatra.android.client.opengl;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Handler;

import se.pridatra.android.client.opengl.overlay.GlObject;
import se.pridatra.route.PositionFix;

/**
 * The guidance view's renderer: the road ahead seen from behind the car, the car drawn above the
 * lane strip by the lane offset. Work for the GL thread is handed in as tasks, run before each
 * frame. Each new position tells the guidance screen (message 100) to update its speed display.
 */
public class MapRenderer implements GLSurfaceView.Renderer {
	/** Work that must run on the GL thread. */
	public interface Task {
		void execute(GL10 gl);
	}

	/** Lane offsets (share of the view height the car is lifted): plain, with an alert, with a notification. */
	public static final float LANE_OFFSET_NORMAL = 0.0F, LANE_OFFSET_ALERT = 0.3F, LANE_OFFSET_NOTIFICATION = 0.2F,
			OFFSET_ALERT = 0.1F;

	/** Whether the guidance view lists the coming destinations (a map setting). */
	public static boolean showDestinationList = true;

	private static MapRenderer instance;

	private final List<Task> tasks = new ArrayList<Task>();
	protected Handler handler;
	protected PositionFix position;
	protected float laneOffset = LANE_OFFSET_NORMAL;
	protected boolean running;
	protected int width;
	protected int height;

	public static synchronized MapRenderer getInstance() {
		if (instance == null) {
			instance = new MapRenderer();
		}
		return instance;
	}

	public void attach(Activity activity) {
		TextureFactory.context = activity;
	}

	public void start() {
		running = true;
	}

	public void pause() {
		running = false;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setPosition(PositionFix position) {
		this.position = position;
		if (handler != null) {
			handler.sendEmptyMessage(100);
		}
	}

	public void setLaneOffset(float offset) {
		laneOffset = offset;
	}

	public void runOnGLThread(Task task) {
		synchronized (tasks) {
			tasks.add(task);
		}
	}

	/** Frees what this holds on the GL thread; the view is not drawn after it. */
	public void performShutdown(GL10 gl) {
		running = false;
	}

	/** Runs the tasks handed in since the last frame. */
	protected final void runTasks(GL10 gl) {
		Task[] pending;
		synchronized (tasks) {
			pending = tasks.toArray(new Task[tasks.size()]);
			tasks.clear();
		}
		for (Task task : pending) {
			task.execute(gl);
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		this.width = width;
		this.height = height;
		gl.glViewport(0, 0, width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		runTasks(gl);
		if (!running) {
			return;
		}
		// Sky above, road surface below the horizon, the car at the lane offset.
		gl.glClearColor(0.55F, 0.75F, 0.95F, 1);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glOrthof(-1, 1, -1, 1, -1, 1);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		float car = -0.7F + laneOffset;
		float[] road = {-1, -1, 0, 1, -1, 0, -1, 0.2F, 0, 1, 0.2F, 0, -0.05F, car, 0, 0.05F, car, 0, 0, car + 0.12F, 0};
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, GlObject.buffer(road));
		gl.glColor4f(0.4F, 0.45F, 0.4F, 1);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glColor4f(0.1F, 0.3F, 0.9F, 1);
		gl.glDrawArrays(GL10.GL_TRIANGLES, 4, 3);
	}
}
