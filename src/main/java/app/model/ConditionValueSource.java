package app.model;

/**
 * Basic Interface for value Bindings
 */
public interface ConditionValueSource {

    /**
     * @param path - path inside the data model
     * @return value represented as a string representation
     */
    String getConditionValue(String path);

}
