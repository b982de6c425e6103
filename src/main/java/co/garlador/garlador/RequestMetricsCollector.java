package co.garlador.garlador;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.EventListener;

/**
 * Times the DNS lookups of the API client's calls, for MetricsInterceptor to log.
 */
class RequestMetricsCollector extends EventListener implements MetricsInterceptor.DnsTimer {
    private final Map<String, Long> lookupStarts = new ConcurrentHashMap<>();
    private final Map<String, Long> lookupTimes = new ConcurrentHashMap<>();

    @Override
    public void dnsStart(Call call, String domainName) {
        lookupStarts.put(domainName, System.nanoTime());
    }

    @Override
    public void dnsEnd(Call call, String domainName, List<InetAddress> addresses) {
        Long start = lookupStarts.remove(domainName);
        if (start != null) {
            lookupTimes.put(domainName, System.nanoTime() - start);
        }
    }

    /**
     * @return the nanoseconds of the host's last lookup, or 0 when the call needed none
     */
    @Override
    public long resolveTime(String host) {
        Long time = lookupTimes.remove(host);
        return time == null ? 0 : time;
    }
}
