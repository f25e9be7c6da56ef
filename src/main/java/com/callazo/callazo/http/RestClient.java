/*
 * Sends one request built from a base URL and the name/value parameters added before it. execute
 * builds the query string, opens an HttpURLConnection, stores the status code, reads the whole
 * body as UTF-8 text and then disconnects. The status and body stay in fields for getResponseCode
 * and getResponse after execute returns.
 */
package com.callazo.callazo.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Small HTTP client: query parameters are URL-encoded and added to the URL, and the body is read
 * for every status (from the error stream for 4xx/5xx). A failed connection throws IOException.
 */
public class RestClient {

    private String url;
    /**
     * Parameters keep their insertion order, and a name added twice is sent twice.
     */
    private ArrayList<String[]> params = new ArrayList<String[]>();
    private int responseCode;
    private String response;

    public RestClient(String url) {
        this.url = url;
    }

    public void addParam(String name, String value) {
        params.add(new String[]{name, value});
    }

    public void execute(RequestMethod method) throws IOException {
        // GET is the only value in RequestMethod.
        switch (method) {
            case GET:
                executeRequest(url + getQueryString(), "GET");
                break;
        }
    }

    /**
     * "?a=1&b=2", or "&a=1&b=2" when the URL already has a query; empty without parameters.
     */
    private String getQueryString() throws IOException {
        StringBuilder query = new StringBuilder();
        for (String[] param : params) {
            query.append(query.length() == 0 ? (url.contains("?") ? "&" : "?") : "&");
            query.append(URLEncoder.encode(param[0], "UTF-8"));
            query.append("=");
            query.append(URLEncoder.encode(param[1], "UTF-8"));
        }
        return query.toString();
    }

    private void executeRequest(String requestUrl, String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(requestUrl).openConnection();
        try {
            connection.setRequestMethod(method);
            responseCode = connection.getResponseCode();
            // For statuses of 400 and above the body is on the error stream, and getInputStream
            // would throw.
            InputStream in = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            // getErrorStream can return null when there is no body; the response is then the empty
            // string.
            response = in != null ? readStream(in) : "";
        } finally {
            // This also runs when reading throws, so the connection is released before the
            // exception propagates.
            connection.disconnect();
        }
    }

    private static String readStream(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // The bytes are collected first and decoded once, so a multi-byte UTF-8 character
            // split across two 4096-byte reads stays intact.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    public String getResponse() {
        return response;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
