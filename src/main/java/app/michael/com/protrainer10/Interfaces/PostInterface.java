package app.michael.com.protrainer10.Interfaces;

/**
 * Callback for the result of an HTTP request; the response body comes with the request code that
 * the caller passed in.
 */
public interface PostInterface {
    void onReturnPost(String response, int codigoRequest);
    void onReturnGet(String response, int codigoRequest);
}
