package co.garlador.garlador;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The SDK's one logger. Lines go to logcat (all levels in debug mode, warnings and errors
 * otherwise) and to a short history kept for submitDebugData. Timings, values and spans are
 * collected as metrics, which ApiClient attaches to the next /events request.
 */
final class Logger {
    private static final String TAG = "Garlador";

    private static volatile boolean debug = false;
    /**
     * Set by the diagnostics config of an /events response; on until the server turns it off.
     */
    private static volatile boolean collectMetrics = true;
    private static volatile String packageName;
    private static volatile DebugDataSubmitter submitter;

    // Both buffers are guarded by their own lock; RingBuffer is not thread-safe.
    private static final RingBuffer<String> history = new RingBuffer<>(100);
    private static final RingBuffer<Map<String, Object>> metrics = new RingBuffer<>(200);

    /**
     * The open span of each thread. Spans nest: end() closes the innermost and reopens its parent.
     */
    private static final ThreadLocal<Span> currentSpan = new ThreadLocal<>();
    /**
     * The fields of the record being built by field() on each thread, written out by emit().
     */
    private static final ThreadLocal<Map<String, Object>> currentRecord = new ThreadLocal<>();

    private Logger() {
    }

    interface DebugDataSubmitter {
        void submitDebugData(Map<String, Object> data);
    }

    private static class Span {
        final String name;
        final Span parent;
        final Map<String, Object> values = new LinkedHashMap<>();
        long startNanos = System.nanoTime();

        Span(String name, Span parent) {
            this.name = name;
            this.parent = parent;
        }
    }

    static void setPackageName(@Nullable String name) {
        packageName = name;
    }

    static void init() {
        debug("Garlador SDK %s starting in %s", "4.0.6", packageName);
    }

    static void setDebug(boolean enabled) {
        debug = enabled;
    }

    static void attach(@Nullable DebugDataSubmitter debugDataSubmitter) {
        submitter = debugDataSubmitter;
    }

    static void log(String format, Object... args) {
        write(Log.DEBUG, format, args);
    }

    static void debug(String format, Object... args) {
        write(Log.DEBUG, format, args);
    }

    static void info(String format, Object... args) {
        write(Log.INFO, format, args);
    }

    static void logWarning(String format, Object... args) {
        write(Log.WARN, format, args);
    }

    static void error(String format, Object... args) {
        write(Log.ERROR, format, args);
    }

    static void logError(@NonNull Throwable error) {
        logValue("error", describe(error));
        write(Log.ERROR, "%s", stackTraceOf(error));
    }

    @NonNull
    static String describe(@NonNull Throwable error) {
        return error.getClass().getSimpleName() + ": " + error.getMessage();
    }

    @NonNull
    static String stackTraceOf(@NonNull Throwable error) {
        StringWriter writer = new StringWriter();
        error.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * Records how long something took, from startNanos (a System.nanoTime() value) until now.
     */
    static void logTiming(String name, long startNanos) {
        float ms = (System.nanoTime() - startNanos) / 1000000f;
        Map<String, Object> timing = new LinkedHashMap<>();
        timing.put("timing", name);
        timing.put("ms", ms);
        addMetric(timing);
        debug("%s took %.2f ms", name, ms);
    }

    /**
     * Attaches a value to the open span of this thread, or records it on its own when none is open.
     */
    static void logValue(String key, @Nullable Object value) {
        Span span = currentSpan.get();
        if (span != null) {
            span.values.put(key, value);
        } else {
            Map<String, Object> single = new LinkedHashMap<>();
            single.put(key, value);
            addMetric(single);
        }
    }

    static void start(String name) {
        currentSpan.set(new Span(name, currentSpan.get()));
    }

    /**
     * Moves the start of the open span back to startNanos, so it also covers time spent before
     * it was opened, such as the wait in a handler queue.
     */
    static void startAt(long startNanos) {
        Span span = currentSpan.get();
        if (span != null) {
            span.startNanos = startNanos;
        }
    }

    /**
     * Records how long the open span's task waited in its queue since startNanos.
     */
    static void recordQueueTime(long startNanos) {
        logValue("queueMs", (System.nanoTime() - startNanos) / 1000000f);
    }

    static void end() {
        Span span = currentSpan.get();
        if (span == null) {
            return;
        }
        currentSpan.set(span.parent);
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("span", span.name);
        record.put("ms", (System.nanoTime() - span.startNanos) / 1000000f);
        record.putAll(span.values);
        addMetric(record);
        debug("%s", record);
    }

    static void field(String key, @Nullable Object value) {
        Map<String, Object> record = currentRecord.get();
        if (record == null) {
            record = new LinkedHashMap<>();
            currentRecord.set(record);
        }
        record.put(key, value);
    }

    static void emit() {
        Map<String, Object> record = currentRecord.get();
        currentRecord.remove();
        if (record != null) {
            info("%s", record);
        }
    }

    /**
     * Takes the metrics collected since the last call.
     *
     * @return the metrics, or null when there are none or collection is off
     */
    @Nullable
    static Map<String, Object> collectMetrics() {
        List<Map<String, Object>> items = new ArrayList<>();
        synchronized (metrics) {
            while (!metrics.isEmpty()) {
                items.add(metrics.removeFirst());
            }
        }
        if (items.isEmpty() || !collectMetrics) {
            return null;
        }
        Map<String, Object> result = new HashMap<>();
        result.put("items", items);
        return result;
    }

    /**
     * Applies the diagnostics config of an /events response. Only "collectMetrics" is read.
     */
    static void applyConfig(@Nullable Map<String, Object> config) {
        if (config != null && config.get("collectMetrics") instanceof Boolean) {
            collectMetrics = (Boolean) config.get("collectMetrics");
        }
    }

    /**
     * Sends the message with the recent log lines to the attached submitter, the API client.
     */
    static void submitDebugData(@Nullable String message) {
        DebugDataSubmitter target = submitter;
        if (target == null) {
            logWarning("Debug data can only be submitted after Garlador.start()");
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("message", message);
        data.put("packageName", packageName);
        List<String> lines = new ArrayList<>();
        synchronized (history) {
            for (String line : history) {
                lines.add(line);
            }
        }
        data.put("log", lines);
        target.submitDebugData(data);
    }

    private static void addMetric(Map<String, Object> metric) {
        synchronized (metrics) {
            metrics.add(metric);
        }
    }

    private static void write(int level, String format, Object... args) {
        String message = format;
        if (args != null && args.length > 0) {
            try {
                message = String.format(Locale.ENGLISH, format, args);
            } catch (IllegalFormatException e) {
                message = format + " " + Arrays.toString(args);
            }
        }
        synchronized (history) {
            history.add(message);
        }
        if (debug || level >= Log.WARN) {
            Log.println(level, TAG, message);
        }
    }
}
