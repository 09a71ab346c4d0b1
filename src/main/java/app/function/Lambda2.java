package app.function;

import lambda.FunctionType;

/**
 * Function that takes two arguments of types P1 and P2 and returns R.
 */
public interface Lambda2<P1, P2, R> extends FunctionType<R> {
    R apply(P1 p1, P2 p2);
}
