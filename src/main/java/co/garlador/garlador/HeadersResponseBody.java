/*
 * Wraps a body source that is already open, together with its response headers, as an OkHttp
 * ResponseBody. The content type comes from Content-Type and the length from Content-Length; a
 * missing type gives null, and a missing or unparsable length gives -1.
 */
package co.garlador.garlador;

import okhttp3.Headers;
import okhttp3.ResponseBody;
import okio.BufferedSource;

public final class HeadersResponseBody extends ResponseBody {
    private final Headers headers;
    private final BufferedSource bodySource;

    public HeadersResponseBody(Headers headers, BufferedSource bodySource) {
        this.headers = headers;
        this.bodySource = bodySource;
    }

    @Override
    public okhttp3.MediaType contentType() {
        String contentType = headers.get("Content-Type");
        return contentType != null ? okhttp3.MediaType.parse(contentType) : null;
    }

    @Override
    public long contentLength() {
        return HttpHeaders.headerContentLength(headers);
    }

    @Override
    public BufferedSource source() {
        return bodySource;
    }
}
