package com.callazo.callazo.http;

/**
 * HTTP methods RestClient can send.
 */
public enum RequestMethod {
    GET
}
