/*
 * Declares the steps of one HTTP exchange: open a sink for the request body, write the headers,
 * finish the request, then build the response and convert its body.
 */
package co.garlador.garlador;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Sink;

import java.io.IOException;

public interface HttpTransport {

    Sink openSink(Request httpRequest, long contentLength);

    void writeRequestHeaders(Request httpRequest) throws IOException;

    void finishRequest() throws IOException;

    Response.Builder newResponseBuilder() throws IOException;

    ResponseBody toResponseBody(Response httpResponse);

}
