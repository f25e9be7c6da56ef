/*
 * Receives ParseRequest results with a code, or an error string resource.
 */
package com.callazo.callazo.ws;

public interface ParsedResponseListener {
    void onParsedResponse(int url, Object parsedList);
    void onErrorParsingReceivingResponse(int message);
}
