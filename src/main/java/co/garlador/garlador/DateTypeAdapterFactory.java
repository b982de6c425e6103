package co.garlador.garlador;

import com.google.gson.Gson;
import co.garlador.garlador.TypeAdapter;
import co.garlador.garlador.TypeAdapterFactory;
import co.garlador.garlador.TypeToken;
import co.garlador.garlador.JsonReader;
import co.garlador.garlador.JsonWriter;

import java.io.IOException;
import java.text.ParsePosition;
import java.util.Date;

/**
 * Supplies a Date adapter that reads and writes dates as strings through DateFormats.
 */
class DateTypeAdapterFactory implements TypeAdapterFactory {
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        final Class cl = type.getRawType();

        // Exact class match, so Date subclasses are not handled; null tells Gson to ask the next
        // factory.
        if (cl != Date.class) {
            return null;
        } else {

            return (TypeAdapter<T>) new TypeAdapter<Date>() {
                @SuppressWarnings("unchecked")
                @Override
                public Date read(JsonReader in) throws IOException {
                    return readDate(in);
                }

                @SuppressWarnings("unchecked")
                @Override
                public void write(JsonWriter out, Date value) throws IOException {
                    writeDate(out, value);
                }

                private Date readDate(JsonReader in) throws IOException {
                    return DateFormats.get().parse(in.nextString(), new ParsePosition(0));
                }

                public void writeDate(JsonWriter out, Date data) throws IOException {
                    // A null date becomes json null rather than a formatted string.
                    if (data != null) {
                        out.value(DateFormats.get().format(data));
                    } else {
                        out.nullValue();
                    }
                }
            };
        }
    }
}
