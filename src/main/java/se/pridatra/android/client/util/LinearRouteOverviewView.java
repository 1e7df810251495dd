/*
 * Draws the route ahead as a horizontal bar. It maps route distances from the current route
 * position (`rangeStart`) to `rangeEnd` onto the space between the start icon and an optional stop
 * icon. Traffic segments of level 2 and above become framed coloured bands, and disruptions and
 * segments get icons placed above the bar. The XML constructor uses simple mode over the whole
 * route. `setRoute` switches to gradient mode, where icons are limited to a disruption span. Both
 * rebuild the paints through `initialize` and schedule a `RedrawTask` one second later on the
 * shared timer.
 */
package se.pridatra.android.client.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;

import org.microemu.android.se.pridatra.lp.Navigation.R;

import se.pridatra.android.client.opengl.TextureFactory;
import se.pridatra.sound.AppContext;
import se.pridatra.sound.route.plan.Route;
import se.pridatra.sound.route.traffic.Disruption;
import se.pridatra.sound.route.traffic.DisruptionList;
import se.pridatra.sound.route.traffic.RouteDisruption;

/**
 * View used to show which disruptions/flows are on the route ahead. 
 */
public class LinearRouteOverviewView extends View
{
    /**
     * Non-daemon timer shared by the constructor and `setRoute`. Each of them schedules one
     * `RedrawTask` on it.
     */
    Timer timer = new Timer(false);

    private Context context;
    
    /**
     * Route whose points give distances for the segment indices and whose disruption list supplies
     * bands and icons.
     */
    private Route routeData;
    /**
     * Null until `setRoute`. It is read only in gradient mode, which only `setRoute` turns on, and
     * it limits which segments get icons.
     */
    private Disruption routeSpan;
    
    // Half heights of the route bar and of the segment band
    private int barHalfHeight;
    /**
     * The band is 1 dp taller on each side than the bar, so coloured segments stand out over it.
     */
    private int bandHalfHeight;
    private float density;

    /**
     * Right-hand space kept for the stop icon, or 0 without one. `leftMargin` is recomputed on
     * every draw.
     */
    private int endMargin;
    private int leftMargin;
    /**
     * Route distances mapped to the two ends of the bar. `rangeStart` is refreshed from the
     * navigation state on each draw.
     */
    private float rangeStart;
    private float rangeEnd;

    private boolean showEndIcon;
    private boolean simpleMode;
    /**
     * Set once the fade shaders are installed, so the shaders are created only on the first draw
     * after `initialize`.
     */
    private boolean gradientApplied = false;

    private Paint borderPaint;
    private Paint fillPaint;
    private Paint routePaint;
    private Paint iconPaint;
    /**
     * A single rectangle reused by every drawing step, each of which overwrites the sides it
     * needs. It is created in `initialize`, so `onDraw` treats null as a missing initialization.
     */
    private RectF bounds;

    private Bitmap startIcon;
    private Bitmap stopIcon;

    public LinearRouteOverviewView( Context context, AttributeSet attributeSet )
    {
        super( context, attributeSet );

        this.context = context;
        // The navigation state must already hold a route, since its length is read at once.
        this.routeData = AppContext.getInstance().navigationState.getRoute();

        this.rangeEnd  = this.routeData.length;
        this.showEndIcon  = true;
        this.simpleMode = true;

        initialize();
        this.timer.schedule( new RedrawTask( this ), 1000 );
    }

    /**
     * Gradient mode: `dis` limits the icons, and `nextServiceArea` becomes the far end of the bar,
     * so the bar may show less than the whole route.
     */
    public final void setRoute(Route routeData, Disruption dis, float nextServiceArea, boolean showEndIcon)
    {
        this.routeData = routeData;
        this.routeSpan = dis;
        this.rangeEnd = nextServiceArea;
        this.showEndIcon = showEndIcon;
        this.simpleMode = false;

        initialize();        
        this.timer.schedule( new RedrawTask(this), 1000);
    }
        
    /**
     * Recreates every paint, which drops shaders from an earlier mode, and resets
     * `gradientApplied` so the fade is rebuilt for the new settings.
     */
    private void initialize() 
    {
        borderPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
        borderPaint.setColor( Color.BLACK );
        gradientApplied = false;
        routePaint = new Paint( Paint.ANTI_ALIAS_FLAG );
        routePaint.setColor( getResources().getColor( R.color.COL_MAP_ROUTE ) );
        fillPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
        bounds = new RectF();

        iconPaint = new Paint();
        
        // Sizes are in dp scaled by the screen density. At density 2.0, the bar half height is 12,
        // the band half height 14, the start icon 44, the stop icon 40 and `endMargin` 42 pixels.
        barHalfHeight = (int) (6.0f * this.context.getResources().getDisplayMetrics().density);
        bandHalfHeight = (int) (7.0f * this.context.getResources().getDisplayMetrics().density);
        density = this.getResources().getDisplayMetrics().density;
        int iconStartSize = Math.round( density * 22.0f );
        int iconStopSize = Math.round( density * 20.0f );

        startIcon = BitmapFactory.decodeResource( getResources(), R.drawable.route_start_ic );
        // The resource is decoded at its own size and then scaled to the density-based size with
        // filtering.
        startIcon = Bitmap.createScaledBitmap( startIcon, iconStartSize, iconStartSize, true );

        if (this.showEndIcon) {
            stopIcon = BitmapFactory.decodeResource( getResources(), R.drawable.route_stop_ic );
            stopIcon = Bitmap.createScaledBitmap( stopIcon, iconStopSize, iconStopSize, true );
            endMargin = iconStopSize + 2;
        } else {
            endMargin = 0;
        }
    }

    /**
     * Return the Y-coordinate of the route band center 
     */
    private int getCenterY() {
        // Places the band centre so the taller of half the start icon and half the band fits above
        // the bottom, with 1 pixel spare. Height 100 with a 44-pixel icon gives 100-22-1 = 77.
        int center = getHeight() - Math.max( startIcon.getHeight() / 2, bandHalfHeight ) - 1;
        return center;
    }

    /**
     * Gets the width of one of the icons shown above route band.
     * @return The icon width in pixels.
     */
    private int getIconWidth() 
    {
        // Width of the road-work icon scaled to a height of `centerY` with its aspect kept. A
        // 30x40 icon at `centerY` 77 gives about 57.
        RecyclableBitmap icon = RecyclableBitmap.fromResource( R.drawable.icon_road_work_medium_trl );
        return Math.round( icon.getWidth() * getCenterY() / icon.getHeight() );
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw( Canvas canvas ) 
    {
        super.onDraw( canvas );

        if (bounds == null) {
            throw new RuntimeException( "Init has not been called." );
        }

        // Reading the route position on every draw makes the bar start move as the vehicle
        // advances.
        this.rangeStart = AppContext.getInstance().navigationState.getRoutePosition();

        int width = getWidth();
        int centerY = getCenterY();
        // The left margin must hold half an icon above the bar and half the start icon, whichever
        // is wider.
        leftMargin = Math.max( getIconWidth() / 2 + 1, startIcon.getWidth() / 2 );

        bounds.left = leftMargin;
        bounds.top = centerY - barHalfHeight;
        bounds.right = width - endMargin;
        bounds.bottom = centerY + barHalfHeight;

        // The fade zone is three left margins wide and ends at the bar's right edge. With
        // `leftMargin` 29 and a right edge at 458, it starts at 371.
        final float miniAreaStartX = bounds.right - leftMargin * 3;	// the fading area is 3x the left margin
        final float miniAreaEndX = bounds.right;

        // applies the gradient shade once when no end icon is shown
        if (false == this.showEndIcon && false == gradientApplied) {
            gradientApplied = true;
            LinearGradient gradient = new LinearGradient ( 
                    miniAreaStartX, 0, miniAreaEndX, 0, routePaint.getColor(), Color.TRANSPARENT, Shader.TileMode.CLAMP ) ;
            routePaint.setShader( gradient ) ;

            LinearGradient borderGradient = new LinearGradient(
                    miniAreaStartX, 0, miniAreaEndX, 0, borderPaint.getColor(), Color.TRANSPARENT, Shader.TileMode.CLAMP ) ;
            borderPaint.setShader( borderGradient ) ;
        }

        // The outline needs stroke style. The style goes back to fill because later frames, icons
        // and the stop icon use `borderPaint` as a fill.
        borderPaint.setStyle( Paint.Style.STROKE );
        canvas.drawRoundRect( bounds, 2.0f, 2.0f, routePaint );
        canvas.drawRoundRect( bounds, 2.0f, 2.0f, borderPaint );
        borderPaint.setStyle( Paint.Style.FILL );

        // Bands and icons are drawn only when the route has a disruption list. Otherwise only the
        // bar and the icons at its ends appear.
        if (this.routeData.getDisruptions() != null) 
        {
            if (simpleMode) {
                drawBaseSegments( canvas, centerY );
            }
            else {
                drawGradientSegments( canvas, centerY, miniAreaStartX, miniAreaEndX );
            }
        }

        // Start icon
        canvas.drawBitmap( startIcon, 0, centerY-startIcon.getHeight()/2, borderPaint) ;

        // End icon, if shown
        if (this.showEndIcon == true) {
            canvas.drawBitmap( stopIcon, width - stopIcon.getWidth(), centerY - (stopIcon.getHeight() / 2), borderPaint ) ;
        }
    }

    /**
     * Draws the route segments that end after the current route position.
     * 
     * @param canvas The canvas.
     * @param centerY The Y-coordinate for the center of the route band.
     */
    private void drawBaseSegments( Canvas canvas, int centerY )
    {
        // Two passes over the segments: frames that are 2 pixels larger on every side are drawn
        // first, then the fills on top, so each coloured band gets a border. Only segments of
        // level 2 or above that end past `rangeStart` are drawn.
        final DisruptionList list = this.routeData.getDisruptions();
        final ArrayList<Object> iconList = new ArrayList<Object>();

        // Draw outer "frame" segments
        bounds.top = centerY - bandHalfHeight - 2;
        bounds.bottom = centerY + bandHalfHeight + 2;

        for (RouteDisruption disruption : list.routeDisruptions) 
        {
            // Segments store route point indices, and the distance of the end point decides
            // whether the segment is still ahead.
            float endPosition = this.routeData.getPoint( disruption.endIndex ).distance;

            if (disruption.level >= 2 && endPosition > rangeStart) 
            {
                // `toPixelX` clamps a start already passed to `rangeStart`, so a partly passed
                // segment begins at the bar start.
                bounds.left = toPixelX( this.routeData.getPoint( disruption.startIndex ).distance ) - 2;
                bounds.right = toPixelX( endPosition ) + 2;
                canvas.drawRoundRect( bounds, 3f, 3f, borderPaint );
            }
        }

        // Draw innermost color segments
        bounds.top = centerY - bandHalfHeight;
        bounds.bottom = centerY + bandHalfHeight;

        for (RouteDisruption disruption : list.routeDisruptions)
        {
            float endPosition = this.routeData.getPoint( disruption.endIndex ).distance;

            if (disruption.level >= 2 && endPosition > rangeStart) 
            {
                bounds.left = toPixelX( this.routeData.getPoint( disruption.startIndex ).distance );
                bounds.right = toPixelX( endPosition );
                // The alpha byte is forced to opaque. For example, 0x00FF8800 becomes 0xFFFF8800.
                fillPaint.setColor( disruption.color | 0xFF000000 );
                canvas.drawRect( bounds, fillPaint );
                // A border-coloured line marks the right end of each segment, separating
                // neighbouring bands.
                canvas.drawLine( bounds.right, bounds.top, bounds.right, bounds.bottom, borderPaint );
            }
        }

        // Disruptions ahead
        for (int i = 0; i < list.size(); ++i) 
        {
            // Disruptions still ahead get icons, except flow types, which are shown as segments
            // and labelled in the next loop.
            Disruption disruption = list.get( i );

            if (disruption.endPosition > rangeStart && disruption.type != Disruption.TYPE_FLOW) 
            {
                iconList.add( disruption );
            }
        }
        
        // Traffic flow segments
        for (RouteDisruption dis : list.routeDisruptions)
        {
            // Segments are added as `RouteDisruption` objects, so `drawIcons` gives them a speed
            // label instead of a disruption icon.
            if (dis.level > 1 && this.routeData.getPoint( dis.endIndex ).distance > rangeStart) 
            {
                iconList.add( dis );
            }
        }
        
        // Draw all icons
        drawIcons( canvas, iconList, centerY );
    }

    /**
     * Draw all the segments, using color gradients to encode additional information.
     * 
     * @param canvas The canvas
     * @param centerY The Y-coordinate for the center of the route band.
     * @param startColorX X-coordinate where start color starts
     * @param endColorX X-coordinate where end color starts  
     * 
     */
    private void drawGradientSegments( Canvas canvas, int centerY, float startColorX, float endColorX ) {

        // Frames use segments that overlap [`rangeStart`, `rangeEnd`]. Icons use the narrower
        // overlap of that range with `routeSpan`. With the span 1000–3000 and the range 2000–4000,
        // the icon window is 2000–3000, so a segment from 3200 to 3600 is framed but gets no icon.
        ArrayList<RouteDisruption> frameList = new ArrayList<RouteDisruption>();
        ArrayList<Object> iconList = new ArrayList<Object>();
        DisruptionList list = routeData.getDisruptions();
        float startPixel = Math.max( routeSpan.startPosition, rangeStart );
        float endPixel = Math.min( routeSpan.endPosition, rangeEnd );

        for (RouteDisruption disruption : list.routeDisruptions) {

            if (disruption.level > 1) {

                float startPosition = routeData.getPoint( disruption.startIndex ).distance;
                float endPosition = routeData.getPoint( disruption.endIndex ).distance;

                if (startPosition < rangeEnd && endPosition > rangeStart) {
                    frameList.add( disruption );
                }
                if (startPosition < endPixel && endPosition > startPixel) {
                    iconList.add( disruption );
                }
            }
        }

        // Draw outer "frame" segments
        bounds.top = centerY - bandHalfHeight - 2;
        bounds.bottom = centerY + bandHalfHeight + 2;

        for (RouteDisruption disruption : frameList) {
            // The margin of 2 makes the frame 2 pixels wider than the fill on each side, matching
            // the taller frame set just above.
            setSegmentBounds( disruption, bounds, 2 );
            canvas.drawRoundRect( bounds, 3f, 3f, borderPaint );
        }

        // Draw innermost color segments
        bounds.top = centerY - bandHalfHeight;
        bounds.bottom = centerY + bandHalfHeight;

        for (RouteDisruption disruption : frameList) {
            setSegmentBounds( disruption, bounds, 0 );

            // With a stop icon each fill is solid. Otherwise each fill fades from opaque to
            // transparent across the fade zone, like the bar itself.
            if ( true == showEndIcon ) {
                fillPaint.setColor( disruption.color | 0xFF000000 );
            } else {
                // change the fillpaint to LinearGradient instance to make transparent out of disruption color
                Shader newShader = new LinearGradient( startColorX, 0, endColorX, 0, 
                        0xFF000000 | disruption.color, Color.TRANSPARENT, Shader.TileMode.CLAMP );

                fillPaint.setShader( newShader );
            }

            canvas.drawRect( bounds, fillPaint );
            canvas.drawLine( bounds.right, bounds.top, bounds.right, bounds.bottom, borderPaint );
        }

        drawIcons( canvas, iconList, centerY );
    }

    /**
     * Draw all icons for the icon list, sorted according to route distance
     * 
     * @param canvas The canvas
     * @param iconList Icons to draw
     * @param centerY The route band Y
     */
    private void drawIcons( Canvas canvas, ArrayList<Object> iconList, int centerY )
    {
        // Draw all icons, sorted according to route distance
        Collections.sort( iconList, new RouteOverviewComparator( this ) );
        final int iconWidth = getIconWidth();

        for (int i = 0; i < iconList.size(); ++i) 
        {
            Bitmap bitmap ;
            RecyclableBitmap rb, rb2;
            float x;
            int bmpWidth;

            // The list mixes `RouteDisruption` segments, which get speed labels at their
            // midpoints, and `Disruption` entries, which get type icons at their start positions.
            // The sort puts both kinds in route distance order.
            final Object entry = iconList.get( i );

            if (entry instanceof RouteDisruption) {
                
                RouteDisruption disruption = (RouteDisruption)entry;
                
                // Midpoint of the segment, clamped to the range. A segment from 2000 to 3000 is
                // placed at 2500.
                x = toPixelXRange( routeData.getPoint( disruption.startIndex ).distance, routeData.getPoint( disruption.endIndex ).distance, false );
                String label = ActivityUtils.formatSpeed( this.getContext(), disruption.getDisplayValue(), false, false );
                // Levels above 2 use the high-speed label background. Level 2 uses the medium one.
                rb = TextureFactory.createLabelBitmap( label, disruption.level, 
                        disruption.level > 2 ? R.drawable.traffic_flow_speed_high_tr : R.drawable.traffic_flow_speed_medium_tr );
                bitmap = rb.getBitmap();
                // The label is scaled to a height of `centerY` with its aspect kept. A 60x40 label
                // at `centerY` 77 becomes 115 wide.
                bmpWidth = Math.round( bitmap.getWidth() * centerY / bitmap.getHeight() );
                
                rb2 = rb.scaled( bmpWidth, centerY, true );

                // A label is drawn only if half its width still fits before the right edge, so it
                // is never cut off there. Drawn labels are recycled straight away.
                if (x < getWidth() - (bmpWidth/2))
                {
                    // Centred on `x`, with its bottom resting on the band centre line.
                    canvas.drawBitmap( rb2.bitmap, x - bmpWidth / 2, centerY - rb2.getHeight(), iconPaint );
                    rb.recycleIfOwned();
                    rb2.recycleIfOwned();
                }
            }
            else {
                
                Disruption disruption = (Disruption)entry;
                
                // Disruption icons use only their start position, clamped into the range.
                x = toPixelXRange( disruption.startPosition, disruption.endPosition, true );
                rb = RecyclableBitmap.fromResource( ActivityUtils.getIconResource( disruption ) );
                bitmap = rb.getBitmap();
                bmpWidth = Math.round( bitmap.getWidth() * centerY / bitmap.getHeight() );
                rb2 = rb.scaled( bmpWidth, centerY, true );

                canvas.drawBitmap( rb2.getBitmap(), x - bmpWidth / 2, centerY - rb2.getHeight(), iconPaint );
            }
        }
    }

    /**
     * `usePoint` takes the start position. Otherwise the midpoint is used. Unlike `toPixelX`, the
     * result is clamped at both ends, so icons stay within [`rangeStart`, `rangeEnd`].
     */
    private float toPixelXRange( float startPos, float endPos, boolean usePoint ) {

        float relPos;

        if (usePoint) {
            relPos = startPos;
        }
        else {
            relPos = ( startPos + endPos ) / 2.0f;
        }

        if (relPos < rangeStart) {
            relPos = rangeStart;
        }
        else if (relPos > rangeEnd) {
            relPos = rangeEnd;
        }

        return toPixelX( relPos );
    }

    /**
     * Only the left and right sides are set. The caller sets top and bottom before the loop.
     */
    private void setSegmentBounds( RouteDisruption disruption, RectF bounds, int margin ) {
        bounds.left = toPixelX( routeData.getPoint( disruption.startIndex ).distance ) - margin;
        bounds.right = toPixelX( routeData.getPoint( disruption.endIndex ).distance ) + margin;
    }

    /**
     * Calculates the X-coordinate for the given route distance, taking the view margins 
     * into account. 
     * 
     * @param pos The route position.
     */
    private float toPixelX( float pos ) 
    {
        // Only the lower end is clamped. Positions past `rangeEnd` map beyond the bar's right
        // edge. With width 500, margins 29 and 42, the range 2000–4000 and position 3000: 29 +
        // 429*0.5 = 243.5, rounded to 244.
        if (pos < rangeStart)
            pos = rangeStart;

        // An empty or reversed range puts every position at the left margin instead of dividing by
        // zero or a negative span.
        if (rangeEnd <= rangeStart)
            return leftMargin;

        int margin = leftMargin + endMargin;
        float width = getWidth() - margin;
        return Math.round( leftMargin + width * ( pos - rangeStart ) / ( rangeEnd - this.rangeStart ) );
    }

    @Override 
    public boolean isInEditMode()
    {
         return true;
    }
}
