package co.garlador.garlador;

import java.io.IOException;

/**
 * Writes a single request and reads its response over one connection.
 */
public interface HttpTransport {

    DataSink openSink(HttpRequest httpRequest, long contentLength);

    void writeRequestHeaders(HttpRequest httpRequest) throws IOException;

    void finishRequest() throws IOException;

    HttpResponse.Builder newResponseBuilder() throws IOException;

    HttpResponseBody toResponseBody(HttpResponse httpResponse);

}
