/*
 * Static helpers for HTTP responses: reading Content-Length, saving response cookies, deciding
 * whether a response carries a body, and scanning or clamping header text by position.
 */
package co.garlador.garlador;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Response;

import java.util.List;

public final class HttpHeaders {

    public static long contentLength(Response response) {
        return headerContentLength(response.headers());
    }

    public static long headerContentLength(Headers headers) {
        return parseContentLength(headers.get("Content-Length"));
    }

    /**
     * A missing header reaches Long.parseLong as null, which throws NumberFormatException, so an
     * absent header also yields -1.
     */
    private static long parseContentLength(String contentLength) {
        try {
            return Long.parseLong(contentLength);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static void receiveCookies(CookieJar cookieJar, HttpUrl url, Headers headers) {
        // The identity check against NO_COOKIES skips parsing when cookies are turned off.
        if (cookieJar == CookieJar.NO_COOKIES) return;

        List<Cookie> cookies = Cookie.parseAll(url, headers);
        if (cookies.isEmpty()) return;

        cookieJar.saveFromResponse(url, cookies);
    }

    public static boolean hasBody(Response response) {
        if (response.request().method().equals("HEAD")) {
            return false;
        }

        int responseCode = response.code();
        // Example: a 200 returns true here, while a 1xx, 204 or 304 has a body only if it declares
        // a length or chunked encoding.
        if ((responseCode < 100 || responseCode >= 200) && responseCode != 204 && responseCode != 304) {
            return true;
        }

        return contentLength(response) != -1 || "chunked".equalsIgnoreCase(response.header("Transfer-Encoding"));
    }

    /**
     * Returns str.length() when no character matches, not -1; for example "a;b" from position 0
     * with ";," gives 1.
     */
    public static int indexOfAnyOf(String str, int pos, String chars) {
        while (pos < str.length()) {
            if (chars.indexOf(str.charAt(pos)) != -1) {
                return pos;
            }
            pos++;
        }
        return pos;
    }

    public static int skipWhitespace(String str, int pos) {
        while (pos < str.length()) {
            char c = str.charAt(pos);
            if (!(c == ' ' || c == '\t')) {
                return pos;
            }
            pos++;
        }
        return pos;
    }

    /**
     * Examples: "-5" gives 0, "9999999999" gives Integer.MAX_VALUE, and "x" or a number beyond the
     * long range gives the fallback.
     */
    public static int parseClampedInt(String input, int fallback) {
        try {
            long result = Long.parseLong(input);
            if (result > Integer.MAX_VALUE) {
                return Integer.MAX_VALUE;
            } else {
                return result < 0 ? 0 : (int) result;
            }
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

}
