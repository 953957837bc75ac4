package tasks;

/**
 * The pipeline rules of a stage.
 */
public interface DIFRulesInterface {
}
