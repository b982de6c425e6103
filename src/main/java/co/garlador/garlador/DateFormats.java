package co.garlador.garlador;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.internal.bind.util.ISO8601Utils;

import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;

/**
 * The ISO 8601 format of the dates in API bodies and stored shares, with milliseconds, in UTC.
 */
final class DateFormats {
    private static final DateFormats instance = new DateFormats();

    private DateFormats() {
    }

    @NonNull
    static DateFormats getInstance() {
        return instance;
    }

    @NonNull
    String format(@NonNull Date date) {
        return ISO8601Utils.format(date, true);
    }

    /**
     * @return the date, or null when the text is not an ISO 8601 date
     */
    @Nullable
    Date parse(@NonNull String text, @NonNull ParsePosition position) {
        try {
            return ISO8601Utils.parse(text, position);
        } catch (ParseException e) {
            Logger.debug("Unparseable date %s", text);
            return null;
        }
    }
}
