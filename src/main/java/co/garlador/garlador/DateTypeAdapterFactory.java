/*
 * Plugs Date handling into Gson by writing each Date as a string formatted with the shared
 * DateFormats instance and parsing it back with that same instance. Both directions use one
 * formatter, so a written date reads back the same way. Gson asks this factory for each type it
 * needs an adapter for.
 */
package co.garlador.garlador;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.ParsePosition;
import java.util.Date;

class DateTypeAdapterFactory implements TypeAdapterFactory {
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // Returning null for any type other than Date tells Gson to try its other factories, so
        // this factory never takes over subclasses or other types.
        if (type.getRawType() != Date.class) {
            return null;
        } else {

            return (TypeAdapter<T>) new TypeAdapter<Date>() {
                @Override
                public Date read(JsonReader in) throws IOException {
                    return readDate(in);
                }

                @Override
                public void write(JsonWriter out, Date value) throws IOException {
                    writeDate(out, value);
                }

                private Date readDate(JsonReader in) throws IOException {
                    // Parsing starts at the beginning of the JSON string.
                    return DateFormats.getInstance().parse(in.nextString(), new ParsePosition(0));
                }

                public void writeDate(JsonWriter out, Date date) throws IOException {
                    // A null Date is written as JSON null rather than passed to the formatter.
                    if (date != null) {
                        out.value(DateFormats.getInstance().format(date));
                    } else {
                        out.nullValue();
                    }
                }
            };
        }
    }
}
