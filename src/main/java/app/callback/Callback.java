package app.callback;

/**
 * Runs a piece of work and then exposes its outcome through getResult.
 */
public interface Callback {
    void run();

    Result getResult();

    interface Result {
    }
}
