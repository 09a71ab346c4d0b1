package scope;

/**
 * Marker type of the receiver that some function types take first.
 */
public interface Receiver {
}
