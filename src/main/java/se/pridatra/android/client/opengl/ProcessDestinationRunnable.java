/*
 * Wraps one destination so that the engine's static processDestination can run later, with the
 * engine and the destination captured at construction.
 */
package se.pridatra.android.client.opengl;

import se.pridatra.route.Destination;

final class ProcessDestinationRunnable implements Runnable {

	final NavigationGLEngine engine;
	
	final Destination destination;
	
	ProcessDestinationRunnable(NavigationGLEngine engine, Destination destination) {
		this.engine = engine;
		this.destination = destination;
	}
	
	@Override
	public final void run() {
		NavigationGLEngine.processDestination(engine, destination);
	}
}
