package co.garlador.garlador;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.squareup.gifencoder.Color;
import com.squareup.gifencoder.ColorQuantizer;
import com.squareup.gifencoder.Multiset;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A fixed palette for the GIFs of recordings, set with {@link Garlador#setGifColorTable(GifColorTable)}.
 * Every pixel is drawn with the nearest color of the table.
 */
@Keep
public class GifColorTable implements ColorQuantizer {

    private final Set<Color> colors = new LinkedHashSet<>();

    /**
     * @param rgbColors the colors of the palette as 0xRRGGBB values; a GIF holds at most 256
     */
    public GifColorTable(@NonNull int... rgbColors) {
        for (int rgb : rgbColors) {
            colors.add(Color.fromRgbInt(rgb));
        }
    }

    /**
     * Ignores the colors of the image and returns the table, cut to maxColorCount colors.
     */
    @Override
    public Set<Color> quantize(Multiset<Color> originalColors, int maxColorCount) {
        Set<Color> result = new LinkedHashSet<>();
        for (Color color : colors) {
            if (result.size() == maxColorCount) {
                break;
            }
            result.add(color);
        }
        return result;
    }
}
