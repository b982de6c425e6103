/*
 * Converts recording settings to and from JSON for Gson. Deserializing builds a RecordingConfig
 * from the stored fields and wraps it in StrategySettings, then sets the frame rate, media id,
 * size and the two dates. Serializing writes those fields back, with the dates as ISO 8601
 * strings. The nested overflow strategy, crop rect and overlay go through the Gson context, so any
 * adapters registered for those types apply.
 */
package co.garlador.garlador;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.internal.bind.util.ISO8601Utils;

import android.graphics.Rect;
import android.support.annotation.Nullable;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;

class RecordingSerializer implements JsonDeserializer, JsonSerializer<StrategySettings> {

	RecordingSerializer() {
	}

	@Override
	public Object deserialize(JsonElement data, Type type, JsonDeserializationContext context) {
		// The raw JsonDeserializer returns Object, and the typed work is done in
		// deserializeRecording.
		return deserializeRecording(data, type, context);
	}

	public StrategySettings deserializeRecording(JsonElement data, Type type, JsonDeserializationContext context) {
		// Every field read as json.get(key).getAsX() is required, because a missing key gives null
		// and the call then throws. This covers identifier, targetFrameRate, lastFrameDelay,
		// maxFrames, targetPlaybackFrameRate, peakLocation, frameRate, width and height.
		JsonObject json = data.getAsJsonObject();

		RecordingConfig config = new RecordingConfig();
		BaseOverflowStrategy strategy = context.deserialize(json.get("overflowStrategy"), BaseOverflowStrategy.class);
		Rect cropRect = context.deserialize(json.get("cropRect"), Rect.class);
		config.setOverflowStrategy(strategy)
				.id(json.get("identifier").getAsString())
				.setCropRect(cropRect)
				.frameRate(json.get("targetFrameRate").getAsInt())
				.lastFrameDelay(json.get("lastFrameDelay").getAsInt())
				.maxFrames(json.get("maxFrames").getAsInt())
				.playbackFrameRate(json.get("targetPlaybackFrameRate").getAsInt())
				.peakLocation(json.get("peakLocation").getAsDouble());

		// Only one overlay source is applied, checked in this order: a URL string, a drawable
		// resource id, then a nested FrameOverlay object. serialize writes only the nested form,
		// under lastFrameOverlay.
		if (json.has("lastFrameOverlayUrl")) {
			config.lastFrameOverlayAsset(json.get("lastFrameOverlayUrl").getAsString());
		} else if (json.has("lastFrameOverlayImage")) {
			int imageResId = json.get("lastFrameOverlayImage").getAsInt();
			// A resource id of 0 counts as no overlay and leaves the config unchanged.
			if (imageResId != 0) {
				config.lastFrameOverlay(imageResId);
			}
		} else if (json.has("lastFrameOverlay")) {
			FrameOverlay frameOverlay = context.deserialize(json.get("lastFrameOverlay"), FrameOverlay.class);
			config.setLastFrameOverlay(frameOverlay);
		}

		StrategySettings settings = new StrategySettings(config, false);

		settings.setFrameRate(json.get("frameRate").getAsInt());

		if (json.has("mediaId")) {
			settings.setMediaId(json.get("mediaId").getAsString());
		}

		settings.setSize(json.get("width").getAsInt(), json.get("height").getAsInt());
		// Both dates are optional, and parseDate gives null when a date is absent or cannot be
		// parsed.
		settings.setDateCreated(parseDate(json, "dateCreated"));
		settings.setDateFinished(parseDate(json, "dateFinished"));

		return settings;
	}

	@Override
	public JsonElement serialize(StrategySettings settings, Type type, JsonSerializationContext context) {
		JsonObject result = new JsonObject();

		result.add("overflowStrategy", context.serialize(settings.getOverflowStrategy(), BaseOverflowStrategy.class));
		result.add("cropRect", context.serialize(settings.getCropRect()));
		result.addProperty("identifier", settings.getId());
		result.addProperty("targetFrameRate", settings.getTargetFrameRate());
		result.addProperty("lastFrameDelay", settings.getLastFrameDelay());
		result.addProperty("targetPlaybackFrameRate", settings.getTargetPlaybackFrameRate());
		result.addProperty("maxFrames", settings.getMaxFrames());
		result.addProperty("width", settings.getWidth());
		result.addProperty("height", settings.getHeight());

		// Unset dates are left out rather than written as null, and format(date, true) includes
		// milliseconds.
		Date dateFinished = settings.getDateFinished();
		if (dateFinished != null) {
			result.addProperty("dateFinished", ISO8601Utils.format(dateFinished, true));
		}
		Date dateCreated = settings.getDateCreated();
		if (dateCreated != null) {
			result.addProperty("dateCreated", ISO8601Utils.format(dateCreated, true));
		}

		result.addProperty("peakLocation", settings.getPeakLocation());
		FrameOverlay frameOverlay = settings.getLastFrameOverlay();
		if (frameOverlay != null) {
			result.add("lastFrameOverlay", context.serialize(frameOverlay));
		}

		result.addProperty("frameRate", settings.getFrameRate());
		result.addProperty("mediaId", settings.getMediaId());
		return result;
	}

	@Nullable
	private Date parseDate(JsonObject json, String key) {
		Date date = null;

		JsonElement dateJson = json.get(key);
		if (dateJson != null) {
			String dateTxt = dateJson.getAsString();
			if (dateTxt != null) {
				try {
					date = ISO8601Utils.parse(dateTxt, new ParsePosition(0));
				} catch (ParseException e) {
					Logger.log("Failed to parse recording date: ");
				}
			}
		}
		return date;
	}
}
