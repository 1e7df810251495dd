package se.pridatra.route;

import java.io.IOException;

import se.pridatra.route.serial.Serializer;
import se.pridatra.sound.AppContext;
import se.pridatra.sound.io.ByteArrayReader;
import se.pridatra.sound.io.ByteWriter;
import se.pridatra.sound.request.BillingHelper;
import se.pridatra.sound.request.RequestListener;
import se.pridatra.sound.route.plan.Route;

/**
 * A search that runs on the server while a screen shows what has arrived: a one-line search
 * (searchOneLine, kept in the search history) or a search for the places of a category (search)
 * near a destination, near a position or along the route. A category search comes in pages of
 * PAGE places; a continuous search fetches the pages one after the other, otherwise it stops
 * after the first, done with more on the server (hasMoreRemote) until setContinuous(true).
 * pause() stops between pages (hasMoreLocal), resume() goes on. Each arrival reaches the
 * listener as onRequestFinished(request, code, this).
 */
public class AsyncSearchManager implements Serializer, RequestListener {
    public static final int PAGE = 10;

    private transient RequestListener listener;
    private transient BillingHelper request;
    private String subtitle;
    private boolean alongRoute;
    private boolean continuous;
    private NameFilter filter;
    private String text;
    private GeoPoint near;
    private GeoPoint[] route;
    private ItemList list = new ItemList();
    private boolean paused;
    private boolean done;
    private boolean more;

    public AsyncSearchManager() {
    }

    /** alongRoute: a category search follows the current route rather than a point. */
    public AsyncSearchManager(RequestListener listener, String subtitle, boolean alongRoute) {
        this.listener = listener;
        this.subtitle = subtitle;
        this.alongRoute = alongRoute;
    }

    public void setListener(RequestListener listener) {
        this.listener = listener;
    }

    /** Places of the filter's category near its target, else near the device, or along the route. */
    public void search(NameFilter filter, Object codec) {
        this.filter = filter;
        this.text = null;
        list = new ItemList();
        near = filter != null && filter.target != null ? filter.target.position
                : AppContext.getInstance().positionManager.getPosition();
        Route r = alongRoute ? AppContext.getInstance().navigationState.getRoute() : null;
        route = r != null ? r.shadePoints : null;
        fetch();
    }

    public void searchOneLine(String text, GeoPoint near, Object codec) {
        this.text = text;
        this.near = near;
        list = new ItemList();
        SearchHistory.instance.getEntries().remove(text);
        SearchHistory.instance.getEntries().insertElementAt(text, 0);
        done = false;
        request = BillingHelper.createSearchRequest(text, near, this);
    }

    private void fetch() {
        done = false;
        request = BillingHelper.createLocalSearchRequest(filter, near, route, list.size(), PAGE, this);
    }

    public void setContinuous(boolean continuous) {
        this.continuous = continuous;
        if (continuous && done && more) {
            fetch();
        }
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        if (more && request == null) {
            fetch();
        } else if (request == null) {
            done = true;
        }
    }

    public void cancel() {
        if (request != null) {
            request.cancel();
            request = null;
        }
        done = true;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isDone() {
        return done;
    }

    /** Stopped by pause() with pages left. */
    public boolean hasMoreLocal() {
        return paused && more;
    }

    /** Done, and the server has more than has been fetched. */
    public boolean hasMoreRemote() {
        return done && more;
    }

    public ItemList getDestinationList() {
        return list;
    }

    /** The destination the search is near, or null near the device or along the route. */
    public Destination getReferenceDestination() {
        return filter != null ? filter.target : null;
    }

    public String getProgressMessage() {
        return subtitle;
    }

    @Override
    public void onRequestFinished(BillingHelper r, int code, Object result) {
        if (r != request) {
            return;
        }
        request = null;
        ItemList page = (ItemList) result;
        list.destinations.addAll(page.destinations);
        list.status = page.status;
        list.messageTemplate = page.messageTemplate;
        list.relevance = page.relevance;
        more = text == null && page.size() == PAGE;
        if (more && continuous && !paused) {
            fetch();
        } else {
            done = !paused;
        }
        if (listener != null) {
            listener.onRequestFinished(r, code, this);
        }
    }

    @Override
    public void onRequestStatus(BillingHelper r, int code, byte status, Object data) {
        if (r != request) {
            return;
        }
        request = null;
        done = true;
        if (listener != null) {
            listener.onRequestStatus(r, code, status, data);
        }
    }

    @Override
    public Serializer readFrom(ByteArrayReader in) throws IOException {
        subtitle = in.readText();
        alongRoute = in.readBoolean();
        continuous = in.readBoolean();
        list = (ItemList) new ItemList().readFrom(in);
        return this;
    }

    @Override
    public void writeTo(ByteWriter out) throws IOException {
        out.writeText(subtitle);
        out.writeBoolean(alongRoute);
        out.writeBoolean(continuous);
        list.writeTo(out);
    }
}
