/*
 * Converts Share objects to and from JSON for Gson. Deserializing builds a Share from url and
 * data, then applies the optional state, dates, submitted flag, gif fallback and media id. Last,
 * it rebuilds the referral code from "id" or "shareId". Serializing does the reverse, and writes
 * either "id" or "shareId" depending on whether the referral code has a user id.
 */
package co.garlador.garlador;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import android.net.Uri;

import java.lang.reflect.Type;
import java.text.ParsePosition;
import java.util.HashMap;
import java.util.Map;

class ShareSerializer implements JsonDeserializer, JsonSerializer<Share> {

	private final ReferralCodeManager referralCodeManager;

	ShareSerializer() {
		// The referral manager is fetched once here, so Container must be ready before a serializer
		// is created.
		this.referralCodeManager = Container.getInstance().getReferralCodeManager();
	}

	@Override
	public Object deserialize(JsonElement data, Type type, JsonDeserializationContext context) {
		return deserializeShare(data, type, context);
	}

	public Share deserializeShare(JsonElement data, Type type, JsonDeserializationContext context) {
		DateFormats dateFormats = DateFormats.getInstance();
		JsonObject json = data.getAsJsonObject();

		String url = null;
		if (json.get("url") != null) {
			// A missing url becomes "/", which Share keeps as the root path.
			url = json.get("url").getAsJsonPrimitive().getAsString();
		} else {
			url = "/";
		}

		Map<String, String> dataMap = new HashMap<String, String>();
		if (json.get("data") != null) {
			JsonElement serverData = json.get("data");
			for (Map.Entry<String, JsonElement> entry : serverData.getAsJsonObject().entrySet()) {
				// Each data value must be a JSON primitive, or getAsString throws.
				dataMap.put(entry.getKey(), entry.getValue().getAsString());
			}
		}

		Share share = new Share(Uri.parse(url), dataMap);

		if (json.get("state") != null) {
			ShareState state = context.deserialize(json.get("state"), ShareState.class);
			share.setState(state);
		}

		if (json.get("createdAt") != null) {
			// Dates are parsed and formatted with the shared DateFormats instance, so reading and
			// writing use the same format.
			share.setCreatedAt(dateFormats.parse(json.get("createdAt").getAsJsonPrimitive().getAsString(), new ParsePosition(0)));
		}

		if (json.get("updatedAt") != null) {
			share.setUpdatedAt(dateFormats.parse(json.get("updatedAt").getAsJsonPrimitive().getAsString(), new ParsePosition(0)));
		}

		if (json.get("isSubmitted") != null) {
			share.setSubmitted(json.get("isSubmitted").getAsJsonPrimitive().getAsBoolean());
		}

		// Any gifState value, not only "fallback", marks the share as using the gif fallback.
		if (json.get("gifState") != null) {
			share.applyGifFallback();
		}

		if (json.get("mediaId") != null) {
			share.setMediaId(json.get("mediaId").getAsString());
		}

		String shareCode = "";
		if (json.get("id") != null) {
			shareCode = json.get("id").getAsJsonPrimitive().getAsString();
		}
		// The id string is passed to ReferralCodeManager.parseCode, and an absent id passes the
		// empty string.
		share.setReferralCode(referralCodeManager.parseCode(shareCode));

		// the id attribute gave no referral code, so we're looking for the shareId instead
		if (share.getReferralCode() == null) {
			// With no shareId key, the empty string is used, so the share still gets a
			// ReferralCode with no user id and an empty share id.
			String shareId = "";
			if (json.get("shareId") != null) {
				shareId = json.get("shareId").getAsJsonPrimitive().getAsString();
			}
			if (shareId != null) {
				share.setReferralCode(new ReferralCode(null, shareId));
			}
		}

		return share;
	}

	@Override
	public JsonElement serialize(Share src, Type typeOfSrc, JsonSerializationContext context) {
		DateFormats dateFormats = DateFormats.getInstance();
		JsonObject result = new JsonObject();

		ReferralCode referralCode = src.getReferralCode();
		if (referralCode != null) {
			// getUserId can fill in the user id from preferences, so a code built from a shareId
			// alone may still be written here as "id".
			if (referralCode.getUserId() == null) {
				result.add("shareId", new JsonPrimitive(referralCode.getShareId()));
			} else {
				result.add("id", new JsonPrimitive(referralCode.toString()));
			}
		}
		result.add("url", new JsonPrimitive(src.getUrl().toString()));
		result.add("state", context.serialize(src.getState(), ShareState.class));
		result.add("isSubmitted", new JsonPrimitive(src.isSubmitted()));

		if (src.getCreatedAt() != null) {
			result.add("createdAt", new JsonPrimitive(dateFormats.format(src.getCreatedAt())));
		} else {
			// Unset dates are written as explicit JSON nulls instead of being left out.
			result.add("createdAt", JsonNull.INSTANCE);
		}

		if (src.getUpdatedAt() != null) {
			result.add("updatedAt", new JsonPrimitive(dateFormats.format(src.getUpdatedAt())));
		} else {
			result.add("updatedAt", JsonNull.INSTANCE);
		}

		if (src.hasGifFallback()) {
			result.add("gifState", new JsonPrimitive("fallback"));
		}

		if (src.getMediaId() != null) {
			result.add("mediaId", new JsonPrimitive(src.getMediaId()));
		}

		// Data entries are copied into a nested object of string values, which is the shape
		// deserialize reads back.
		JsonObject data = new JsonObject();
		for (String key : src.getData().keySet()) {
			data.add(key, new JsonPrimitive(src.getData().get(key)));
		}
		result.add("data", data);

		return result;
	}
}
