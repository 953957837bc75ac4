package tasks;

/**
 * The XML response document of a request.
 */
public interface DIFResponseInterface {
}
