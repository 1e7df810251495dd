package se.pridatra.route;

/** The user's favourite destinations. */
public class FavouritesList extends ItemList {
}
