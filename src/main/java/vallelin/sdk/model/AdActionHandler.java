package vallelin.sdk.model;

/**
 * An action that can be executed.
 */
public interface AdActionHandler
{
    /**
     * Executes the action.
     */
    void execute();
}
