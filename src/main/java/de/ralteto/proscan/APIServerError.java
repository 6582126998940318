/*
 * Unchecked exception that carries a numeric status code, a wrapped exception and an optional
 * response body. Its message is the response text when one is set, otherwise the wrapped
 * exception's message. BaseActivity branches on the status code and unwraps the inner exception
 * for display.
 */
package de.ralteto.proscan;

public class APIServerError extends RuntimeException {
    private Exception innerException;
    private int statusCode;
    private String response;
    private static final long serialVersionUID = 2868055812660340551L;

    public APIServerError(Exception innerException, int statusCode, String response ) {
        this.innerException = innerException;
        this.statusCode = statusCode;
        this.response = response;
    }

    public APIServerError(Exception innerException, int statusCode ) {
        // Leaves response null, so getMessage and getLocalizedMessage fall back to the inner
        // exception's message.
        this(innerException,statusCode,null);
    }

    public Exception getInnerException() {
        return innerException;
    }

    @Override
    public String getMessage() {
        return response == null? innerException.getMessage() : response;

    }

    @Override
    public String getLocalizedMessage() {
        return response == null? innerException.getMessage() : response;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
