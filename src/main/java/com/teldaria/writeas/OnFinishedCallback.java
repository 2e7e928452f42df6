package com.teldaria.writeas;

/**
 * Receives the outcome of a remote call.
 */
public interface OnFinishedCallback<T> {
    void onSuccess(T result);

    /**
     * The server answered with an error; the HTTP status code, or 0 when there is none.
     */
    void onFailure(int statusCode);

    /**
     * No answer, or only part of one, came back from the server.
     */
    void onNoConnection();
}
