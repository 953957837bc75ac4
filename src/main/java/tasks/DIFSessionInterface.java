package tasks;

/**
 * The session context of a request.
 */
public interface DIFSessionInterface {
}
