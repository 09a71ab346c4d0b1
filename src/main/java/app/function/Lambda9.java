package app.function;

import lambda.FunctionType;

/**
 * Nine-parameter function type that declares no method of its own.
 */
public interface Lambda9<P1, P2, P3, P4, P5, P6, P7, P8, P9, R> extends FunctionType<R> {

}
