/*
 * Supplies a frame overlay image from an Android drawable resource by turning the resource id into
 * a URI string and opening it through the context's content resolver.
 */
package co.garlador.garlador;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.google.gson.annotations.SerializedName;

import java.io.FileNotFoundException;
import java.io.InputStream;

class ResourceFrameOverlay extends FrameOverlay {

	/**
	 * Gson stores the id in JSON under the name drawableResource.
	 */
	@SerializedName("drawableResource")
	final int resourceId;

	ResourceFrameOverlay(int resourceId) {
		this.resourceId = resourceId;
	}

	@Override
	InputStream openOverlayStream(Context context) throws FileNotFoundException {
		String uri = ContextUtils.getResourceUri(resourceId, context);
		Uri parsed = Uri.parse(uri);
		ContentResolver resolver = context.getContentResolver();

		return resolver.openInputStream(parsed);
	}

	@Override
	String getSource() {
		return "bitmap";
	}

}
