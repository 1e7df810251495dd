package se.pridatra.android.client.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import se.pridatra.android.client.util.RecyclableBitmap;

/** What the map's drawing shares: the activity it draws for and the lift of a selected marker. */
public final class TextureFactory {
	/** The activity the map engine or the guidance renderer was last attached to. */
	public static Context context;
	/** How far a selected marker is lifted towards the viewer, in world units. */
	public static float DEPTH_OFFSET = 0.001F;

	private TextureFactory() {
	}

	/**
	 * The drawable with the label written across its middle, as a bitmap of its size; level is
	 * the traffic level it stands for (the caller picks the drawable by it).
	 */
	public static RecyclableBitmap createLabelBitmap(String label, int level, int drawableId) {
		Drawable background = context.getResources().getDrawable(drawableId);
		int w = Math.max(1, background.getIntrinsicWidth()), h = Math.max(1, background.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		background.setBounds(0, 0, w, h);
		background.draw(canvas);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setFakeBoldText(true);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(h * 0.45F);
		canvas.drawText(label, w / 2F, (h - paint.ascent() - paint.descent()) / 2F, paint);
		return new RecyclableBitmap(bitmap, "label-" + level + "-" + label, true);
	}
}
