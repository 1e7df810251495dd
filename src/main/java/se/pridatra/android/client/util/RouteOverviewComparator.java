/*
 * Sorts a mix of Disruption and RouteDisruption objects for the route overview; any other object
 * leaves both casts null and throws at the type read.
 */
package se.pridatra.android.client.util;

import java.util.Comparator;

import se.pridatra.sound.route.traffic.Disruption;
import se.pridatra.sound.route.traffic.RouteDisruption;

/**
 * Orders by type; within a type, disruptions by descending score and route disruptions
 * by position, with route disruptions before disruptions.
 */
final class RouteOverviewComparator implements Comparator
{
  final LinearRouteOverviewView view;


  RouteOverviewComparator(LinearRouteOverviewView view)
  {
    super();
    this.view = view;
  }

    public final int compare(Object first, Object second)
    {
      Disruption firstDisruption;
      firstDisruption = (Disruption)(first instanceof Disruption?first:null);
      Disruption secondDisruption;
      secondDisruption = (Disruption)(second instanceof Disruption?second:null);
      RouteDisruption firstRouteDisruption;
      firstRouteDisruption = (RouteDisruption)(first instanceof RouteDisruption?first:null);
      RouteDisruption secondRouteDisruption;
      secondRouteDisruption = (RouteDisruption)(second instanceof RouteDisruption?second:null);
      byte firstType = firstDisruption != null?firstDisruption.type:firstRouteDisruption.type;
      byte secondType = secondDisruption != null?secondDisruption.type:secondRouteDisruption.type;
      // Types sort ascending by byte difference, so types 2 and 5 give -3 and the first comes
      // earlier. For two disruptions of one type, Float.compare runs reversed, so scores 0.8 and
      // 0.3 put the 0.8 first. For two route disruptions, positions 10 and 4 give 6, so the lower
      // position comes first. In a mixed pair of the same type, the route disruption comes first.
      return firstType != secondType?firstType - secondType:(firstDisruption != null && secondDisruption != null?Float.compare(secondDisruption.score, firstDisruption.score):(firstRouteDisruption != null && secondRouteDisruption != null?firstRouteDisruption.position - secondRouteDisruption.position:(firstRouteDisruption != null && secondDisruption != null?-1:(firstDisruption != null && secondRouteDisruption != null?1:0))));
    }
}
