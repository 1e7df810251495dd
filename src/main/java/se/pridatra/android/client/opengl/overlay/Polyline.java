package se.pridatra.android.client.opengl.overlay;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.opengles.GL10;

import se.pridatra.android.client.opengl.transform.Matrix4;

/**
 * A group of objects drawn together in its order: a layer of the map, or a route line made of
 * segments. Safe to change from a loader thread while the GL thread draws.
 */
public class Polyline extends GlObject {
	private final List<GlObject> items = new CopyOnWriteArrayList<GlObject>();
	private final LayerType type;
	private int order;
	private Matrix4 transform = new Matrix4();
	/** Set when the contents changed since the last frame. */
	public boolean dirty;

	public Polyline(String name) {
		this.name = name;
		this.type = null;
	}

	public Polyline(LayerType type) {
		this.name = type.name();
		this.type = type;
	}

	public final void add(GlObject object) {
		items.add(object);
		dirty = true;
	}

	public final boolean remove(GlObject object) {
		dirty = true;
		return items.remove(object);
	}

	public final GlObject remove(int index) {
		dirty = true;
		return items.remove(index);
	}

	public final boolean contains(GlObject object) {
		return items.contains(object);
	}

	/** The first object of that name, or null. */
	public final GlObject find(String name) {
		for (GlObject o : items) {
			if (name.equals(o.name)) {
				return o;
			}
		}
		return null;
	}

	public final List<GlObject> getItems() {
		return items;
	}

	public final int size() {
		return items.size();
	}

	public final int getOrder() {
		return order;
	}

	public final void setOrder(int order) {
		this.order = order;
	}

	public final Matrix4 getTransform() {
		return transform;
	}

	public final void setTransform(Matrix4 transform) {
		this.transform = transform;
	}

	/** Gives up the textures of all objects and empties the group. */
	public final void unloadAll(TextureCache cache) {
		unload(cache);
		items.clear();
		dirty = true;
	}

	@Override
	public void unload(TextureCache cache) {
		for (GlObject o : items) {
			o.unload(cache);
		}
	}

	@Override
	public void draw(GL10 gl, float pixel) {
		for (GlObject o : items) {
			if (o.visible) {
				o.draw(gl, pixel);
			}
		}
		dirty = false;
	}
}
