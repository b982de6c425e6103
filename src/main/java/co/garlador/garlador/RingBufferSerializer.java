/*
 * Writes a RingBuffer as a JSON array by serializing each element, in iteration order, through the
 * Gson context.
 */
package co.garlador.garlador;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

class RingBufferSerializer implements JsonSerializer<RingBuffer> {

	@Override
	public JsonElement serialize(RingBuffer src, Type typeOfSrc, JsonSerializationContext context) {
		JsonArray state = new JsonArray();
		for (Object element : src) {
			state.add(context.serialize(element));
		}
		return state;
	}
}
