package co.garlador.garlador;

/**
 * Response body whose type and length are read from the response headers, not from the stream
 * itself.
 */
public final class HeadersResponseBody extends HttpResponseBody {
    private final HeaderSet headers;
    private final DataSource bodySource;

    public HeadersResponseBody(HeaderSet headers, DataSource bodySource) {
        this.headers = headers;
        this.bodySource = bodySource;
    }

    @Override
    public HttpMediaType contentType() {
        String contentType = headers.get("Content-Type");
        // Null when the header is absent.
        return contentType != null ? HttpMediaType.parse(contentType) : null;
    }

    @Override
    public long contentLength() {
        // Returns -1 when Content-Length is missing or unparsable.
        return HttpHeaders.headerContentLength(headers);
    }

    @Override
    public DataSource source() {
        return bodySource;
    }
}
