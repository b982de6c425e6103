package co.garlador.garlador;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.File;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;

/**
 * Defines the base strategy to overflow handling. Concrete strategies are
 * created from the {@link OverflowStrategy} type and can be serialized to and
 * from json by the {@link Serializer}.
 */
abstract class BaseOverflowStrategy {

    /**
     * Volatile because the segments may be set on one thread and read by another; null until
     * setSegments is called.
     */
    private volatile RecordedSegments segments;

    protected final transient Context context;

    protected BaseOverflowStrategy(Context context) {
        this.context = context;
    }

    /**
     * Load the correct {@link BaseOverflowStrategy} implementation as defined
     * by the {@link OverflowStrategy} type parameter
     */
    static BaseOverflowStrategy create(Context context, OverflowStrategy type) {

        BaseOverflowStrategy strategy;

        // A null type throws here, since switching on a null enum throws a NullPointerException.
        switch (type) {

            case LATEST:
                strategy = new LatestOverflowStrategy(context);
                break;

            case TIMELAPSE:
                strategy = new TimelapseOverflowStrategy(context);
                break;

            case HIGHLIGHT:
                strategy = new HighlightOverflowStrategy(context);
                break;

            // Reached only for enum constants without a case above; unlike deserialize, the
            // fallback here is the latest strategy.
            default:
                Logger.log("Invalid overflow strategy given, using latest instead");

                strategy = new LatestOverflowStrategy(context);

        }

        return strategy;

    }

    /**
     * Whether recording may go on, can be overridden by strategies which
     * suspend recording
     *
     * @return {@code true} in this base implementation
     */
    boolean canRecord(boolean forceRefresh) {
        // The argument is ignored in this base version.
        return true;
    }

    /**
     * Register score changes in the event recording. Only the highlight
     * overflow strategy makes use of it, this base implementation logs that
     * it was called incorrectly
     */
    void registerScoreChange(int delta) {
        Logger.log("RegisterScoreChange was called incorrectly, the current recording does not use the highlight overflow strategy (was %s)", getName());
    }

    @NonNull
    List<File> getFiles() {
        // Never returns null; with no segments yet the result is an empty immutable list.
        return segments == null ? Collections.<File>emptyList() : segments.getFiles();
    }

    /**
     * Two strategies are equal when they are of the same class and have the
     * same name
     */
    @Override
    public boolean equals(Object object) {
        // Two different subclasses never compare equal, even if their names match.
        return object != null && getClass() == object.getClass()
            && getName().equals(((BaseOverflowStrategy) object).getName());
    }

    abstract void addFrame(Frame frame);

    abstract void applySettings(StrategySettings settings);

    RecordedSegments getSegments() {
        return segments;
    }

    void setSegments(RecordedSegments segments) {
        this.segments = segments;
    }

    /**
     * Fetch the current name of the strategy. Used both in log messages and
     * when un/marshalling strategies
     */
    abstract String getName();

    /**
     * Provides a subclass specific version of the current strategy state
     */
    abstract JsonObject serializeData(JsonSerializationContext context);

    /**
     * Load the strategy specific data from the given json object, should be the
     * inverse of the {@link #serializeData(JsonSerializationContext)} method
     */
    abstract void loadData(JsonObject data);

    /**
     * Get the current version of the strategy
     */
    abstract int getVersion();

    /**
     * Handles un/marshalling of the different overflow strategies to json.
     * Unknown names are loaded as the timelapse strategy
     */
    static class Serializer implements JsonDeserializer<BaseOverflowStrategy>, JsonSerializer<BaseOverflowStrategy> {

        private final Context context;

        public Serializer(Context context) {
            this.context = context;
        }

        @Override
        public JsonElement serialize(BaseOverflowStrategy src, Type typeOfSrc, JsonSerializationContext serializationContext) {

            JsonObject json = new JsonObject();

            json.addProperty("name", src.getName());

            json.add("data", src.serializeData(serializationContext));

            return json;

        }

        @Override
        public BaseOverflowStrategy deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext deserializationContext) {

            JsonObject root = json.getAsJsonObject();

            // A missing "name" key makes get return null, so this line throws.
            String type = root.get("name").getAsString();

            JsonObject data = root.getAsJsonObject("data");

            BaseOverflowStrategy strategy;

            // Matching relies on the stored name equalling the enum constant's toString(); every
            // other name, timelapse or unknown, takes the last branch.
            if (type.equals(OverflowStrategy.LATEST.toString())) {

                strategy = new LatestOverflowStrategy(context);

            } else if (type.equals(OverflowStrategy.HIGHLIGHT.toString())) {

                strategy = new HighlightOverflowStrategy(context);

            } else {

                strategy = new TimelapseOverflowStrategy(context);

            }

            // State is restored after construction, so each subclass reads back the object its own
            // serializeData wrote.
            strategy.loadData(data);

            return strategy;

        }

    }

}
