package app.michael.com.protrainer10.Interfaces;

/**
 * Callback for the result of an HTTP request; the response body comes with its status code.
 */
public interface PostInterface {
    void onReturnPost(String response, int statusCode);
    void onReturnGet(String response, int statusCode);
}
