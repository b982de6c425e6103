package co.garlador.garlador;

import java.lang.reflect.Type;

class RingBufferSerializer implements JsonSerializer<RingBuffer> {

	@Override
	public JsonElement serialize(RingBuffer src, Type typeOfSrc, JsonSerializationContext context) {
		StateArray state = new StateArray();
		// Elements are written in iteration order. Each goes through the context so its own
		// adapter applies.
		for (Object element : src) {
			JsonElement o = context.serialize(element);
			state.add(o);
		}
		return state;
	}
}
