package app.function;

import lambda.FunctionType;

import scope.Receiver;

/**
 * apply takes a Receiver first, then two Object arguments, and returns Object rather than R.
 */
public interface Lambda3<P1, P2, P3, R> extends FunctionType<R> {
    Object apply(Receiver receiver, Object p1, Object p2);
}
