package tasks;

/**
 * The trace of a request.
 */
public interface DIFTraceInterface {
}
