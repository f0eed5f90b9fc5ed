package billing;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import okhttp3.ResponseBody;

/**
 * Holds the initial response information from the entitlement check request.
 */
public class Response {
    private int code;
    private boolean successful;
    private SubscriberInfo data;
    private ResponseBody httpResponse;
    private String message;
    private Exception exception;

    /**
     * Private; instances come only from error and success.
     */
    private Response(boolean successful, int responseCode,
            String message, SubscriberInfo data, ResponseBody httpResponse, Exception exception) {
        this.successful = successful;
        this.code = responseCode;
        this.message = message;
        this.data = data;
        this.httpResponse = httpResponse;
        this.exception = exception;
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public static Response error(int errorCode, String message,
                                 @Nullable Exception exception) {
        // Error responses never carry subscriber data or an HTTP response; the exception may be
        // null.
        return new Response(false, errorCode, message, null, null, exception);
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public static Response success(SubscriberInfo data) {
        // Success always reports code 200 and an empty message, with no exception.
        return new Response(true, 200, "", data, null, null);
    }

    /**
     * The subscriber infromation gotten from the response of the entitlement check.
     * @return The subscription information.
     */
    public SubscriberInfo getData() {
        return data;
    }

    public int getCode() {
        return code;
    }

    /**
     * Null for every instance built by the two factories.
     */
    public ResponseBody getHttpResponse() {
        return httpResponse;
    }

    public Exception getException() {
        return exception;
    }

    /**
     * Whether the entitlement check was successful or not.
     * @return {@code true} if everything went according to plan, {@code false} otherwise.
     */
    public boolean isSuccessful() {
        return successful;
    }

    /**
     * Gets the error message describing what went wrong with the entitlement check.
     * @return The error message details of the entitlement check.
     */
    public String getMessage() {
        return message;
    }
}
