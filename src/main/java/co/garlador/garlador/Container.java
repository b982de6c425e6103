package co.garlador.garlador;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Holds the one instance of each SDK part. Parts are built on first use, so a constructor can
 * fetch the parts it needs from here; the API client is the exception; it is made by
 * createApiClient() before startWorkers() builds the parts that use it.
 */
final class Container {
    private static volatile Container instance;

    private final Context context;
    private SharedPreferences preferences;
    private Gson gson;
    private ReferralCodeManager referralCodeManager;
    private ApiClient apiClient;
    private Session session;
    private Analytics analytics;
    private RecordingStore recordingStore;
    private RecordingManager recordingManager;
    private SharingManager sharingManager;
    private ShareManager shareManager;
    private TargetResolver targetResolver;
    private LifecycleListener lifecycleListener;

    private Container(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Creates the container for this application on the first call; later calls return it.
     */
    @NonNull
    static Container from(@NonNull Context context) {
        synchronized (Container.class) {
            if (instance == null) {
                instance = new Container(context);
            }
            return instance;
        }
    }

    /**
     * @return the container, or null before {@link #from(Context)}
     */
    static Container getInstance() {
        return instance;
    }

    @NonNull
    Context getContext() {
        return context;
    }

    /**
     * Builds the parts that need neither the API client nor threads of their own.
     */
    void initialize() {
        getJsonCodec();
        getSession();
        getRecordingStore();
    }

    /**
     * Builds the parts that run their own threads. Call after createApiClient().
     */
    void startWorkers() {
        getAnalytics();
        getRecordingManager();
        getSharingManager();
        getShareManager();
    }

    synchronized SharedPreferences getPreferences() {
        if (preferences == null) {
            preferences = context.getSharedPreferences("garlador", Context.MODE_PRIVATE);
        }
        return preferences;
    }

    /**
     * The Gson that every part uses, with the SDK's own adapters registered.
     */
    synchronized Gson getJsonCodec() {
        if (gson == null) {
            gson = new GsonBuilder()
                    .registerTypeAdapter(Share.class, new ShareSerializer())
                    .registerTypeAdapter(StrategySettings.class, new RecordingSerializer())
                    .registerTypeAdapter(BaseOverflowStrategy.class, new BaseOverflowStrategy.Serializer(context))
                    .registerTypeAdapter(FrameOverlay.class, new FrameOverlay.Serializer())
                    .registerTypeAdapter(RingBuffer.class, new RingBufferSerializer())
                    .registerTypeAdapterFactory(new DateTypeAdapterFactory())
                    .registerTypeAdapterFactory(new UriTypeAdapterFactory())
                    .create();
        }
        return gson;
    }

    synchronized ReferralCodeManager getReferralCodeManager() {
        if (referralCodeManager == null) {
            referralCodeManager = new ReferralCodeManager();
        }
        return referralCodeManager;
    }

    @NonNull
    synchronized ApiClient createApiClient(String id, String secret, DeviceId deviceId, String baseUrl,
                                           @NonNull String packageName, @Nullable String appVersion,
                                           @Nullable String pluginVersion, @Nullable String engineVersion) {
        apiClient = new ApiClient(id, secret, deviceId, baseUrl, packageName, appVersion, pluginVersion, engineVersion);
        return apiClient;
    }

    synchronized ApiClient getApiClient() {
        return apiClient;
    }

    synchronized Session getSession() {
        if (session == null) {
            session = new Session(context.getPackageName());
        }
        return session;
    }

    synchronized Analytics getAnalytics() {
        if (analytics == null) {
            analytics = new Analytics(getApiClient());
        }
        return analytics;
    }

    synchronized RecordingStore getRecordingStore() {
        if (recordingStore == null) {
            recordingStore = new RecordingStore(context);
        }
        return recordingStore;
    }

    synchronized RecordingManager getRecordingManager() {
        if (recordingManager == null) {
            recordingManager = new RecordingManager(context);
        }
        return recordingManager;
    }

    synchronized SharingManager getSharingManager() {
        if (sharingManager == null) {
            sharingManager = new SharingManager(context);
        }
        return sharingManager;
    }

    synchronized ShareManager getShareManager() {
        if (shareManager == null) {
            shareManager = new ShareManager();
        }
        return shareManager;
    }

    synchronized TargetResolver getTargetResolver() {
        if (targetResolver == null) {
            targetResolver = new TargetResolver(context);
        }
        return targetResolver;
    }

    synchronized LifecycleListener getLifecycleListener(@NonNull Context context) {
        if (lifecycleListener == null) {
            lifecycleListener = new LifecycleListener(context);
        }
        return lifecycleListener;
    }
}
