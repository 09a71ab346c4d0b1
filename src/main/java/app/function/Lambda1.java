package app.function;

import lambda.FunctionType;

/**
 * Function that takes one argument of type P1 and returns R.
 */
public interface Lambda1<P1, R> extends FunctionType<R> {
    R apply(P1 p1);
}
