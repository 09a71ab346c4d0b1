package app.function;

import lambda.FunctionType;

/**
 * Five-parameter function type that declares no method of its own.
 */
public interface Lambda5<P1, P2, P3, P4, P5, R> extends FunctionType<R> {

}
