package util.json;

/**
 * Thrown for text that is not JSON, a missing key or index, and a value of the wrong type.
 */
public class JSONException extends RuntimeException {
    public JSONException(String message) {
        super(message);
    }
}
