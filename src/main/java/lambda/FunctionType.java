package lambda;

/**
 * Marker type of every function interface; R is the result type.
 */
public interface FunctionType<R> {
}
