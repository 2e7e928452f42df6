/*
 * Reads the kind, HTTP status and body from a Retrofit error, and turns a NullPointerException
 * during a lookup into a fallback value.
 */
package com.teldaria.writeas.utils;

import retrofit.RetrofitError;

public class ResponseUtils {

    public static boolean isNetworkError(RetrofitError e) {
        return e.getKind() == RetrofitError.Kind.NETWORK;
    }

    public static int getStatusCode(RetrofitError e) {
        int httpCode;
        try {
            httpCode = e.getResponse().getStatus();
        }
        catch (NullPointerException ex) {
            // 0 means no status could be read; it is not a real HTTP code.
            httpCode = 0;
        }
        return httpCode;
    }

    public static String getBody(RetrofitError e) {
        String body;
        try {
            body = (String) e.getBodyAs(String.class);
        }
        catch (NullPointerException ex) {
            // Callers must handle null when the body cannot be read.
            body = null;
        }
        return body;
    }

}
