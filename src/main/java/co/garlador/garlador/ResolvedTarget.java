package co.garlador.garlador;

import android.support.annotation.NonNull;

/**
 * An activity that can receive a share, as found by {@link TargetResolver}.
 */
class ResolvedTarget {
    private final String packageName;
    private final String activityName;
    private final CharSequence label;
    private final int icon;
    private final MediaType mediaType;

    ResolvedTarget(@NonNull String packageName, @NonNull String activityName, @NonNull CharSequence label, int icon, @NonNull MediaType mediaType) {
        this.packageName = packageName;
        this.activityName = activityName;
        this.label = label;
        this.icon = icon;
        this.mediaType = mediaType;
    }

    @NonNull
    String getPackageName() {
        return packageName;
    }

    @NonNull
    String getActivityName() {
        return activityName;
    }

    @NonNull
    CharSequence getLabel() {
        return label;
    }

    /**
     * @return the icon resource, in the target's package
     */
    int getIcon() {
        return icon;
    }

    /**
     * @return the media the target was found for; GIF when it takes both
     */
    @NonNull
    MediaType getMediaType() {
        return mediaType;
    }
}
