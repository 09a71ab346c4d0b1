package app.function;

import lambda.FunctionType;

/**
 * Function with no arguments that returns R.
 */
public interface Supplier<R> extends FunctionType<R> {
    R get();
}
