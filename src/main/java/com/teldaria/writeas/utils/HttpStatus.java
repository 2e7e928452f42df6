/*
 * Holds named constants for the HTTP status codes 200 and 404.
 */
package com.teldaria.writeas.utils;

public class HttpStatus {
    public static final int SC_OK         = 200;
    public static final int SC_NOT_FOUND  = 404;
}
