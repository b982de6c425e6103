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

	private final ReferralCodeManager referralCodeFactory;

	ShareSerializer() {
		// The referral manager is fetched once here, so SdkCore must be ready before a serializer
		// is created.
		this.referralCodeFactory = Container.getInstance().getReferralCodeManager();
	}

	@Override
	public Object deserialize(JsonElement data, Type type, JsonDeserializationContext context) {
		return deserializeShare(data, type, context);
	}

	public Share deserializeShare(JsonElement data, Type type, JsonDeserializationContext context) {
		DateFormats dateFormats = DateFormats.getInstance();
		JsonObject result = data.getAsJsonObject();

		String url = null;
		// A missing url becomes "/", the same root default Share uses.
		if (result.get("url") != null) {
			url = result.get("url").getAsJsonPrimitive().getAsString();
		} else {
			url = "/";
		}

		Map<String, String> data1 = new HashMap<String, String>();
		if (result.get("data") != null) {
			JsonElement serverData = result.get("data");
			for (Map.Entry<String, JsonElement> entry : serverData.getAsJsonObject().entrySet()) {
				// Values are read with getAsString, so data is expected to be a flat object of
				// primitive values.
				data1.put(entry.getKey(), entry.getValue().getAsString());
			}
		}

		Share share = new Share(Uri.parse(url), data1);

		if (result.get("state") != null) {
			ShareState state = context.deserialize(result.get("state"), ShareState.class);
			share.setState(state);
		}

		if (result.get("createdAt") != null) {
			// Dates are parsed with the same DateFormats that serialize writes them with.
			share.setCreatedAt(dateFormats.parse(result.get("createdAt").getAsJsonPrimitive().getAsString(), new ParsePosition(0)));
		}

		if (result.get("updatedAt") != null) {
			share.setUpdatedAt(dateFormats.parse(result.get("updatedAt").getAsJsonPrimitive().getAsString(), new ParsePosition(0)));
		}

		if (result.get("isSubmitted") != null) {
			share.setSubmitted(result.get("isSubmitted").getAsJsonPrimitive().getAsBoolean());
		}

		// The presence of gifState alone marks the fallback; its value is not checked.
		if (result.get("gifState") != null) {
			share.applyGifFallback();
		}

		if (result.get("mediaId") != null) {
			share.setMediaId(result.get("mediaId").getAsString());
		}

		// A missing id is passed to the referral manager as "".
		String userId = "";
		if (result.get("id") != null) {
			userId = result.get("id").getAsJsonPrimitive().getAsString();
		}
		share.setReferralCode(referralCodeFactory.parseCode(userId));

		// the id attribute gave no referral code, so we're looking for the shareId instead
		if (share.getReferralCode() == null) {
			// When neither id nor shareId gives a code, the share still gets a ReferralCode with
			// no user id and an empty share id.
			String shareId = "";
			if (result.get("shareId") != null) {
				shareId = result.get("shareId").getAsJsonPrimitive().getAsString();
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
		// With a user id known, the encoded code goes under "id"; otherwise only the share id goes
		// under "shareId". deserializeShare tries the keys in the same order.
		if (referralCode != null) {
			if (referralCode.getUserId() == null) {
				result.add("shareId", new JsonPrimitive(referralCode.getShareId()));
			} else {
				result.add("id", new JsonPrimitive(referralCode.toString()));
			}
		}
		result.add("url", new JsonPrimitive(src.getUrl().toString()));
		result.add("state", context.serialize(src.getState(), ShareState.class));
		result.add("isSubmitted", new JsonPrimitive(src.isSubmitted()));

		// A null date is written as an explicit JSON null rather than left out.
		if (src.getCreatedAt() != null) {
			result.add("createdAt", new JsonPrimitive(dateFormats.format(src.getCreatedAt())));
		} else {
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

		// Data is written as a flat object of string values, matching how deserializeShare reads
		// it.
		JsonObject data = new JsonObject();
		for (String key : src.getData().keySet()) {
			data.add(key, new JsonPrimitive(src.getData().get(key)));
		}
		result.add("data", data);

		return result;
	}
}
