package se.pridatra.route;

/** A destination kept as a copy (of a favourite or a history entry); the lists turn it back into a Destination of its type. */
public class DestinationCopy extends Destination {
}
