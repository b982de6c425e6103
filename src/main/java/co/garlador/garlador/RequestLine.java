/*
 * Builds an HTTP/1.1 request line such as "GET /shares?ids=a HTTP/1.1". The target is the full URL
 * only for plain-HTTP requests through an HTTP proxy; otherwise it is the encoded path plus any
 * encoded query.
 */
package co.garlador.garlador;

import okhttp3.HttpUrl;
import okhttp3.Request;

import java.net.Proxy;

public final class RequestLine {

    static String requestLine(Request request, Proxy.Type proxyType) {
        StringBuilder result = new StringBuilder();
        result.append(request.method());
        result.append(' ');

        if (isAbsoluteForm(request, proxyType)) {
            result.append(request.url());
        } else {
            result.append(requestPath(request.url()));
        }

        result.append(" HTTP/1.1");
        return result.toString();
    }

    private static boolean isAbsoluteForm(Request request, Proxy.Type proxyType) {
        // The full URL is only sent for plain HTTP requests through an HTTP proxy
        return !request.isHttps() && proxyType == Proxy.Type.HTTP;
    }

    public static String requestPath(HttpUrl url) {
        String path = url.encodedPath();
        String query = url.encodedQuery();
        // With no query, only the path is used, with no trailing "?".
        return query != null ? (path + '?' + query) : path;
    }
}
