package app.function;

import lambda.FunctionType;

/**
 * Four-parameter function type that declares no method of its own.
 */
public interface Lambda4<P1, P2, P3, P4, R> extends FunctionType<R> {

}
