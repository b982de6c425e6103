/*
 * An OkHttp interceptor that logs metrics for each request: the method, the path, the server IP, a
 * DNS resolve time supplied by the injected DnsTimer, the time spent in the rest of the chain, the
 * response status and the request id header.
 */
package co.garlador.garlador;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import android.support.annotation.NonNull;

import java.io.IOException;

class MetricsInterceptor implements Interceptor {
	private final DnsTimer timer;

	MetricsInterceptor(@NonNull DnsTimer timer) {
		this.timer = timer;
	}

	@Override
	public Response intercept(Chain chain) throws IOException {
		Request request = chain.request();

		Logger.logValue("method", request.method().toUpperCase());
		Logger.logValue("path", request.url().encodedPath());
		// This needs a connection on the chain, as a network interceptor has.
		Logger.logValue("serverIp", chain.connection().route().socketAddress().getAddress().getHostAddress());
		// We want to measure how long the DNS lookup took separately from how long it took to
		// get the response.
		String host = request.url().host();
		long dnsResolveNanos = timer.resolveTime(host);
		// Dividing nanoseconds by 1,000,000 as a float gives fractional milliseconds, so 2,500,000
		// ns logs as 2.5.
		Logger.logValue("dnsResolveMs", dnsResolveNanos / 1000000f);

		long start = System.nanoTime();
		Response response = chain.proceed(request);
		long end = System.nanoTime();

		Logger.logValue("requestTimeMs", (end - start) / 1000000f);
		Logger.logValue("status", response.code());
		Logger.logValue("requestId", response.header("X-Request-ID"));

		return response;
	}

	interface DnsTimer {
		long resolveTime(String host);
	}
}
