/*
 * Runs a foreground media-playback service that mirrors a text-to-speech reader's state into a
 * media session and an ongoing notification with previous, play/pause, next and stop controls.
 * Callers drive it through the static update and stop helpers, which send intents to
 * onStartCommand. Notification buttons send action intents back to that same method, while
 * lock-screen and headset controls arrive through the media session callback. Either path updates
 * the shared title, subtitle, playing flag and artwork fields, forwards a short action word to the
 * single static listener, and republishes the session metadata and notification. Artwork downloads
 * run on one background thread and are applied on the main thread only if their URL is still the
 * current one.
 */
package com.selbetix.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TtsForegroundService extends Service {
    /**
     * Intent actions handled by onStartCommand; all except ACTION_UPDATE are also the actions
     * carried by the notification's button and delete PendingIntents.
     */
    public static final String ACTION_UPDATE = "com.selbetix.app.TTS_UPDATE";
    public static final String ACTION_PLAY = "com.selbetix.app.TTS_PLAY";
    public static final String ACTION_PAUSE = "com.selbetix.app.TTS_PAUSE";
    public static final String ACTION_PREV = "com.selbetix.app.TTS_PREV";
    public static final String ACTION_NEXT = "com.selbetix.app.TTS_NEXT";
    public static final String ACTION_STOP = "com.selbetix.app.TTS_STOP";

    private static final String CHANNEL_ID = "zumi_tts_playback";
    private static final int NOTIFICATION_ID = 1001;
    /**
     * Four hours in milliseconds (4 × 60 × 60 × 1000 = 14,400,000); the partial wake lock taken in
     * onCreate expires on its own after this even if onDestroy never runs.
     */
    private static final long WAKELOCK_TIMEOUT_MS = 4 * 60 * 60 * 1000L;

    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_SUBTITLE = "subtitle";
    public static final String EXTRA_IS_PLAYING = "isPlaying";
    public static final String EXTRA_ARTWORK_URL = "artworkUrl";

    public interface MediaActionListener {
        void onMediaAction(@NonNull String action);
    }

    /**
     * Single static listener shared by every service instance; volatile so a value set on any
     * thread is visible where dispatchMediaAction reads it.
     */
    private static volatile MediaActionListener mediaActionListener;

    private PowerManager.WakeLock wakeLock;
    private MediaSessionCompat mediaSession;
    private Handler mainHandler;

    /**
     * Set in onDestroy and checked by the artwork download and notification refresh paths, so work
     * that finishes after teardown does nothing.
     */
    private boolean isDestroyed = false;

    /**
     * Defaults shown until the first update intent; buildNotification uses the subtitle as the
     * headline and the title as the body text.
     */
    private String currentTitle = "SelbeTix";
    private String currentSubtitle = "Đang đọc truyện";
    private boolean currentIsPlaying = true;
    
    /**
     * URL of the artwork most recently requested, not necessarily downloaded; the download
     * callback compares against it to drop stale results, and an empty value means no URL is
     * pending or loaded.
     */
    private String currentArtworkUrl = "";
    /**
     * Downloaded, scaled artwork; while it is null the launcher-icon bitmap in defaultArtwork is
     * shown instead.
     */
    private Bitmap currentArtwork = null;
    private Bitmap defaultArtwork = null;

    private ExecutorService artworkExecutor;

    /**
     * Replaces any previous listener; passing null stops actions from being forwarded.
     */
    public static void setMediaActionListener(@Nullable MediaActionListener listener) {
        mediaActionListener = listener;
    }

    /**
     * Sends an ACTION_UPDATE intent and starts the service in foreground mode; onStartCommand then
     * calls startForeground, which a foreground start requires. A null title keeps the current
     * one, a null subtitle falls back to a status text, and a null artworkUrl is omitted so the
     * current artwork stays.
     */
    public static void update(@NonNull Context context, @Nullable String title, @Nullable String subtitle, boolean isPlaying, @Nullable String artworkUrl) {
        Intent intent = new Intent(context, TtsForegroundService.class);
        intent.setAction(ACTION_UPDATE);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_SUBTITLE, subtitle);
        intent.putExtra(EXTRA_IS_PLAYING, isPlaying);
        if (artworkUrl != null) {
            intent.putExtra(EXTRA_ARTWORK_URL, artworkUrl);
        }
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * stopService leads to onDestroy, which releases the session, executor and wake lock; unlike
     * ACTION_STOP, the listener is not told.
     */
    public static void stop(@NonNull Context context) {
        context.stopService(new Intent(context, TtsForegroundService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isDestroyed = false;
        mainHandler = new Handler(Looper.getMainLooper());
        // A single thread runs artwork downloads one at a time, in request order.
        artworkExecutor = Executors.newSingleThreadExecutor();
        
        // Fallback art used in the metadata and as the notification's large icon whenever no
        // downloaded artwork is held.
        defaultArtwork = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        
        createNotificationChannel();
        initMediaSession();

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (powerManager != null) {
            // Not reference-counted, so the single release in onDestroy frees it.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zumi:TtsWakeLock");
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire(WAKELOCK_TIMEOUT_MS);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as an update; with no extras to read, only the publish at the
        // end runs, republishing the current state.
        String action = intent != null ? intent.getAction() : ACTION_UPDATE;

        // Stop returns without publishing, because calling startForeground here would put the
        // service back into the foreground it is leaving.
        if (ACTION_STOP.equals(action)) {
            dispatchMediaAction("stop");
            stopForegroundCompat();
            stopSelf();
            return START_NOT_STICKY;
        }
        
        // Play and pause set the flag before publishing so the toggle button and session state
        // flip; prev and next leave the state unchanged and only republish.
        if (ACTION_PLAY.equals(action)) {
            currentIsPlaying = true;
            dispatchMediaAction("play");
            publishMediaAndNotification();
            return START_NOT_STICKY;
        }

        if (ACTION_PAUSE.equals(action)) {
            currentIsPlaying = false;
            dispatchMediaAction("pause");
            publishMediaAndNotification();
            return START_NOT_STICKY;
        }

        if (ACTION_PREV.equals(action)) {
            dispatchMediaAction("prev");
            publishMediaAndNotification();
            return START_NOT_STICKY;
        }

        if (ACTION_NEXT.equals(action)) {
            dispatchMediaAction("next");
            publishMediaAndNotification();
            return START_NOT_STICKY;
        }

        // A missing isPlaying extra counts as playing; a blank or missing title keeps the previous
        // title, while a blank subtitle is replaced by a status text matching the playing flag.
        if (intent != null) {
            String nextTitle = intent.getStringExtra(EXTRA_TITLE);
            String nextSubtitle = intent.getStringExtra(EXTRA_SUBTITLE);
            currentIsPlaying = intent.getBooleanExtra(EXTRA_IS_PLAYING, true);

            if (nextTitle != null && !nextTitle.trim().isEmpty()) {
                currentTitle = nextTitle.trim();
            }
            if (nextSubtitle != null && !nextSubtitle.trim().isEmpty()) {
                currentSubtitle = nextSubtitle.trim();
            } else {
                currentSubtitle = currentIsPlaying ? "Đang đọc truyện" : "Đã tạm dừng";
            }

            String nextArtworkUrl = intent.getStringExtra(EXTRA_ARTWORK_URL);
            loadArtworkIfNeeded(nextArtworkUrl);
        }

        // Every path except stop ends in startForeground, which keeps the service in the
        // foreground and replaces the notification posted under NOTIFICATION_ID.
        publishMediaAndNotification();
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding is not supported.
        return null;
    }

    /**
     * Session callbacks make the same state changes as the notification intents but refresh
     * through notify rather than startForeground; the skip callbacks only forward the action
     * without republishing.
     */
    private void initMediaSession() {
        mediaSession = new MediaSessionCompat(this, "SelbeTixMediaSession");
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                currentIsPlaying = true;
                dispatchMediaAction("play");
                refreshNotificationOnly();
            }

            @Override
            public void onPause() {
                currentIsPlaying = false;
                dispatchMediaAction("pause");
                refreshNotificationOnly();
            }

            @Override
            public void onSkipToPrevious() {
                dispatchMediaAction("prev");
            }

            @Override
            public void onSkipToNext() {
                dispatchMediaAction("next");
            }

            @Override
            public void onStop() {
                dispatchMediaAction("stop");
                stopForegroundCompat();
                stopSelf();
            }
        });
        // An active session is the one the system routes media buttons to.
        mediaSession.setActive(true);
    }

    private void publishMediaAndNotification() {
        updateMediaSessionState();
        Notification notification = buildNotification();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Re-posts the notification under the same ID; it returns early after onDestroy so a late
     * callback cannot post a notification for a stopped service.
     */
    private void refreshNotificationOnly() {
        if (isDestroyed) return;
        updateMediaSessionState();
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(NOTIFICATION_ID, buildNotification());
        }
    }

    private void updateMediaSessionState() {
        if (mediaSession == null) return;

        // Every control is advertised in every state, so play, pause, skip and stop all reach the
        // callbacks.
        long actions = PlaybackStateCompat.ACTION_PLAY_PAUSE
                | PlaybackStateCompat.ACTION_PLAY
                | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                | PlaybackStateCompat.ACTION_STOP;

        // Playback speed is 1 while playing and 0 while paused; no position is tracked, so
        // PLAYBACK_POSITION_UNKNOWN is sent.
        int state = currentIsPlaying ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(actions)
                .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, currentIsPlaying ? 1f : 0f)
                .build());

        Bitmap artwork = (currentArtwork != null) ? currentArtwork : defaultArtwork;

        // The subtitle goes in the title key and the title in the artist key, matching the
        // notification, where the subtitle is the headline.
        MediaMetadataCompat.Builder meta = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentSubtitle)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, currentTitle)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "SelbeTix");

        if (artwork != null) {
            meta.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, artwork);
        }

        mediaSession.setMetadata(meta.build());
    }

    private Notification buildNotification() {
        // CLEAR_TOP with SINGLE_TOP brings an existing main activity forward instead of stacking a
        // new copy.
        Intent launchIntent = new Intent(this, MainActivity.class);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(
                this, 0, launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Each button gets its own request code from 1 to 4; the toggle is built for pause while
        // playing and for play while paused.
        PendingIntent prevIntent = createServicePendingIntent(ACTION_PREV, 1);
        PendingIntent toggleIntent = createServicePendingIntent(currentIsPlaying ? ACTION_PAUSE : ACTION_PLAY, 2);
        PendingIntent nextIntent = createServicePendingIntent(ACTION_NEXT, 3);
        PendingIntent stopIntent = createServicePendingIntent(ACTION_STOP, 4);

        int playPauseIcon = currentIsPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play;
        String playPauseLabel = currentIsPlaying ? "Tạm dừng" : "Phát tiếp";

        Bitmap largeIcon = (currentArtwork != null) ? currentArtwork : defaultArtwork;

        // Dismissing the notification sends ACTION_STOP through the delete intent; it is marked
        // ongoing only while playing.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(currentSubtitle)
                .setContentText(currentTitle)
                .setSubText("SelbeTix Audio")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(largeIcon)
                .setContentIntent(contentIntent)
                .setDeleteIntent(stopIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(currentIsPlaying)
                .setSilent(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW) 
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .addAction(android.R.drawable.ic_media_previous, "Đoạn trước", prevIntent)
                .addAction(playPauseIcon, playPauseLabel, toggleIntent)
                .addAction(android.R.drawable.ic_media_next, "Đoạn sau", nextIntent);

        // The compact view shows the three actions added above at indexes 0 to 2: previous,
        // play/pause, next.
        if (mediaSession != null) {
            builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                    .setMediaSession(mediaSession.getSessionToken())
                    .setShowActionsInCompactView(0, 1, 2)
                    .setShowCancelButton(true)
                    .setCancelButtonIntent(stopIntent));
        }

        return builder.build();
    }

    /**
     * The target is this service, so a tap arrives in onStartCommand with only the action set.
     */
    private PendingIntent createServicePendingIntent(String action, int requestCode) {
        Intent intent = new Intent(this, TtsForegroundService.class);
        intent.setAction(action);
        return PendingIntent.getService(
                this, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * Only non-empty https URLs are fetched; others, including null, keep whatever artwork is
     * current. A URL matching currentArtworkUrl is skipped only while currentArtwork is non-null.
     */
    private void loadArtworkIfNeeded(String artworkUrl) {
        String normalized = artworkUrl != null ? artworkUrl.trim() : "";
        if (normalized.isEmpty() || !normalized.startsWith("https://")) {
            return;
        }
        if (normalized.equals(currentArtworkUrl) && currentArtwork != null) {
            return; 
        }
        
        // Recorded before the download starts, so a newer request replaces it and the older result
        // is discarded by the check in the posted runnable; the previous artwork stays shown until
        // the new one arrives.
        currentArtworkUrl = normalized;
        if (artworkExecutor == null || artworkExecutor.isShutdown()) return;
        
        artworkExecutor.execute(() -> {
            Bitmap downloaded = fetchScaledArtwork(normalized);
            if (isDestroyed) return;
            
            // Fields are written only on the main thread through mainHandler, never from the
            // download thread.
            mainHandler.post(() -> {
                if (isDestroyed || !normalized.equals(currentArtworkUrl)) return;
                // A failed download forgets its URL, so a later request for it fetches it again.
                if (downloaded == null) {
                    currentArtworkUrl = "";
                    return;
                }
                currentArtwork = downloaded;
                refreshNotificationOnly();
            });
        });
    }

    @Nullable
    private Bitmap fetchScaledArtwork(String urlString) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(4000);
            conn.setReadTimeout(4000);
            conn.setDoInput(true);
            conn.connect();

            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            try (InputStream input = conn.getInputStream()) {
                Bitmap raw = BitmapFactory.decodeStream(input);
                if (raw == null) return null;
                
                int maxDim = 256; 
                int w = raw.getWidth();
                int h = raw.getHeight();
                if (w <= maxDim && h <= maxDim) return raw;

                // Example: 1024×512 gives scale min(0.25, 0.5) = 0.25, so 256×128; the max with 1
                // keeps a very thin image from rounding to zero width or height.
                float scale = Math.min((float) maxDim / w, (float) maxDim / h);
                int newW = Math.max(1, Math.round(w * scale));
                int newH = Math.max(1, Math.round(h * scale));
                Bitmap scaled = Bitmap.createScaledBitmap(raw, newW, newH, true);
                // The full-size original is recycled only when a separate bitmap was produced,
                // since the returned one must stay usable.
                if (scaled != raw) raw.recycle();
                return scaled;
            }
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on every return path, including the early nulls.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * The volatile field is read once, so a concurrent setMediaActionListener(null) between the
     * check and the call cannot cause a null dereference.
     */
    private void dispatchMediaAction(String action) {
        MediaActionListener listener = mediaActionListener;
        if (listener != null) listener.onMediaAction(action);
    }

    private void createNotificationChannel() {
        // Channels exist only from API 26; on older versions the channel ID given to the builder
        // is ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Trình phát đọc truyện",
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("Điều khiển phát/tạm dừng, chuyển đoạn ngoài thanh thông báo và màn hình khóa");
        // Low importance, together with the silent and alert-once builder flags, keeps repeated
        // updates from making sound.
        channel.setShowBadge(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) manager.createNotificationChannel(channel);
    }

    private void stopForegroundCompat() {
        // STOP_FOREGROUND_REMOVE also removes the notification.
        stopForeground(STOP_FOREGROUND_REMOVE);
    }

    @Override
    public void onDestroy() {
        // Set first so download callbacks already queued see it and skip their work; shutdownNow
        // interrupts the running download and drops queued ones.
        isDestroyed = true;
        if (artworkExecutor != null) artworkExecutor.shutdownNow();
        
        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
            mediaSession = null;
        }
        
        // The wake lock may already have timed out, hence the isHeld check before releasing.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        super.onDestroy();
    }
}
