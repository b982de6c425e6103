/*
 * A Gson factory that handles only android.net.Uri: it stores a Uri as its string form and parses
 * it back, with null written and read as JSON null.
 */
package co.garlador.garlador;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import android.net.Uri;

import java.io.IOException;

class UriTypeAdapterFactory implements TypeAdapterFactory {

	@Override
	public <T> TypeAdapter<T> create(Gson gson, final TypeToken<T> type) {

		if (type.getRawType() != Uri.class) {
			// Returning null tells Gson that this factory does not handle the type, so Gson tries
			// other factories.
			return null;
		}

		TypeAdapter<Uri> uriTypeAdapter = new TypeAdapter<Uri>() {
			@Override
			public void write(JsonWriter out, Uri value) throws IOException {
				if (value == null) {
					out.nullValue();
				} else {
					out.value(value.toString());
				}
			}

			@Override
			public Uri read(JsonReader in) throws IOException {
				// write gives a null Uri as a JSON null.
				if (in.peek() == JsonToken.NULL) {
					in.nextNull();
					return null;
				}
				String uriStr = in.nextString();
				return Uri.parse(uriStr);
			}
		};

		// T is Uri here, because the raw-type check above has passed.
		return (TypeAdapter<T>) uriTypeAdapter;
	}
}
