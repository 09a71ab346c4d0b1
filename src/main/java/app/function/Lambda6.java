package app.function;

import lambda.FunctionType;

/**
 * Six-parameter function type that declares no method of its own.
 */
public interface Lambda6<P1, P2, P3, P4, P5, P6, R> extends FunctionType<R> {

}
