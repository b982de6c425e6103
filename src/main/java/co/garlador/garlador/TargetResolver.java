package co.garlador.garlador;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the activities that take shared media (ACTION_SEND of a GIF, or of an MP4 where MP4 can
 * be encoded) and orders them by how often the user picked them in the chooser, most picked
 * first. The pick counts are kept in the container's SharedPreferences, so the order survives
 * restarts.
 */
class TargetResolver {
    private static final String SELECTIONS_PREFIX = "garlador-target-selections-";

    private final Context context;
    private final SharedPreferences preferences;
    /**
     * Replaced, never changed in place, so a caller may iterate a list it got while the next
     * refresh or selection runs on another thread.
     */
    @Nullable private List<ResolvedTarget> targets;

    TargetResolver(@NonNull Context context) {
        this.context = context;
        preferences = Container.getInstance().getPreferences();
    }

    /**
     * Queries the package manager again, so installed and removed apps are seen.
     */
    synchronized void refresh() {
        long start = System.nanoTime();
        PackageManager packageManager = context.getPackageManager();
        // An activity that takes several media types is listed once, with the first type found.
        Map<String, ResolvedTarget> found = new LinkedHashMap<>();
        for (MediaType mediaType : MediaType.values()) {
            if (!mediaType.isSupported(context)) {
                continue;
            }
            Intent intent = new Intent(Intent.ACTION_SEND).setType(mediaType.mimeType);
            for (ResolveInfo info : packageManager.queryIntentActivities(intent, 0)) {
                String key = key(info.activityInfo.packageName, info.activityInfo.name);
                if (!found.containsKey(key)) {
                    found.put(key, new ResolvedTarget(info.activityInfo.packageName, info.activityInfo.name,
                            info.loadLabel(packageManager), info.getIconResource(), mediaType));
                }
            }
        }
        targets = sorted(new ArrayList<>(found.values()));
        Logger.logValue("shareTargets", targets.size());
        Logger.logTiming("TargetResolver.refresh", start);
    }

    /**
     * @return the targets, most picked first; queried on the first call
     */
    @NonNull
    synchronized List<ResolvedTarget> getTargets() {
        if (targets == null) {
            refresh();
        }
        return targets;
    }

    /**
     * Counts one pick of the given activity in the chooser.
     */
    synchronized void recordSelection(@NonNull String packageName, @NonNull String activityName) {
        String key = key(packageName, activityName);
        preferences.edit().putInt(key, preferences.getInt(key, 0) + 1).apply();
        if (targets != null) {
            targets = sorted(new ArrayList<>(targets));
        }
    }

    /**
     * Sorts by pick count, most first. The sort is stable, so targets picked equally often keep
     * the package manager's order.
     */
    private List<ResolvedTarget> sorted(List<ResolvedTarget> list) {
        Collections.sort(list, new Comparator<ResolvedTarget>() {
            @Override
            public int compare(ResolvedTarget a, ResolvedTarget b) {
                return selections(b) - selections(a);
            }
        });
        return Collections.unmodifiableList(list);
    }

    private int selections(ResolvedTarget target) {
        return preferences.getInt(key(target.getPackageName(), target.getActivityName()), 0);
    }

    private static String key(String packageName, String activityName) {
        return SELECTIONS_PREFIX + packageName + "/" + activityName;
    }
}
