/*
 * A nested Builder collects name and value pairs into an immutable OkHttp Headers set; intercept
 * rebuilds each request with those pairs appended to its own headers, proceeds, then hands the
 * response's Date header to Clock.measure.
 */
package co.garlador.garlador;

import android.support.annotation.NonNull;

import java.io.IOException;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Adds fixed headers to every API request, and measures the clock offset from each response's
 * Date header.
 */
class HeadersInterceptor implements Interceptor {
    private final Headers headers;

    private HeadersInterceptor(Headers headers) {
        this.headers = headers;
    }

    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        // addAll appends rather than replaces, so a request already carrying a header of the same
        // name sends both values.
        Response response = chain.proceed(chain.request().newBuilder().headers(
                chain.request().headers().newBuilder().addAll(headers).build()).build());
        Clock.measure(response.headers().getDate("Date"));
        return response;
    }

    static class Builder {
        private final Headers.Builder headers = new Headers.Builder();

        Builder add(String name, String value) {
            headers.add(name, value);
            return this;
        }

        /**
         * The built Headers are immutable, so later add calls on this Builder don't change an
         * interceptor already built.
         */
        HeadersInterceptor build() {
            return new HeadersInterceptor(headers.build());
        }
    }
}
