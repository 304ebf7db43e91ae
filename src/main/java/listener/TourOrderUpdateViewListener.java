package listener;

/**
 * Listener of a tour order's view updates. A TourOrderModel holds it; nothing in the app sets one
 * yet.
 */
public interface TourOrderUpdateViewListener {
}
