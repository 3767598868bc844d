/*
 * Exposes the device text-to-speech engine to a Capacitor web layer: listing voices, speaking text
 * with a chosen voice, rate and pitch, stopping speech, and driving a keep-alive foreground
 * service whose media buttons come back as "mediaAction" events. Each engine-dependent method goes
 * through ensureTtsReady, which runs its work at once or queues it until the single running
 * initialisation attempt succeeds or fails. Initialisation first asks for a specific engine
 * package and, if that fails, retries once with the system default. Each speak call waits in
 * activeCalls under a fresh utterance id until the progress listener, stop, a newer speak or
 * destruction removes and settles it.
 */
package com.selbetix.app;

import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

@CapacitorPlugin(name = "ZumiNativeTts")
public class ZumiNativeTtsPlugin extends Plugin {

    /**
     * Engine package requested first; it is also the engine name reported when that request
     * succeeds.
     */
    private static final String GOOGLE_TTS_ENGINE = "com.google.android.tts";

    /**
     * Written under ttsLock; methods read it once into a local so the value they check is the one
     * they use.
     */
    private TextToSpeech tts;
    private final Object ttsLock = new Object();
    /**
     * Callbacks waiting on the current initialisation attempt; they are drained when an attempt
     * succeeds or reports failure.
     */
    private final List<Runnable> pendingReadyCallbacks = new ArrayList<>();
    private final List<Runnable> pendingErrorCallbacks = new ArrayList<>();
    /**
     * Maps utterance id to its pending speak call; only the code that removes an entry settles
     * that call, so speak, stop and the listener never settle one call twice.
     */
    private final Map<String, PluginCall> activeCalls = new ConcurrentHashMap<>();

    /**
     * isInitializing stops a second attempt from starting while one runs; isReady lets later
     * callers skip the queue.
     */
    private boolean isInitializing = false;
    private boolean isReady = false;
    private String activeEngine = GOOGLE_TTS_ENGINE;

    @Override
    public void load() {
        // Starts the engine with no callbacks, so later method calls usually find it ready.
        ensureTtsReady(null, null);

        // Each media action from the foreground service reaches the web layer as a "mediaAction"
        // event carrying {action}.
        TtsForegroundService.setMediaActionListener((action) -> {
            JSObject data = new JSObject();
            data.put("action", action);
            notifyListeners("mediaAction", data);
        });
    }

    @PluginMethod
    public void getVoices(PluginCall call) {
        ensureTtsReady(() -> {
            JSArray out = new JSArray();
            TextToSpeech engine = tts;
            if (engine != null) {
                Set<Voice> voices = engine.getVoices();
                if (voices != null) {
                    List<Voice> sorted = new ArrayList<>(voices);
                    // Vietnamese voices first, then higher quality first; e.g. en-US 400, vi-VN
                    // 300, vi-VN 500 sorts to vi-VN 500, vi-VN 300, en-US 400.
                    Collections.sort(sorted, (a, b) -> {
                        boolean aVi = isVietnamese(a.getLocale());
                        boolean bVi = isVietnamese(b.getLocale());
                        if (aVi != bVi) return aVi ? -1 : 1;
                        return Integer.compare(b.getQuality(), a.getQuality());
                    });

                    for (Voice voice : sorted) {
                        JSObject item = new JSObject();
                        // The voice name doubles as the voiceURI that applyVoice later matches
                        // when speak passes it back.
                        item.put("voiceURI", voice.getName());
                        item.put("name", voice.getName());
                        // A voice with no locale is reported with the undetermined tag "und".
                        item.put("lang", voice.getLocale() != null ? voice.getLocale().toLanguageTag() : "und");
                        item.put("localService", !voice.isNetworkConnectionRequired());
                        item.put("quality", voice.getQuality());
                        out.put(item);
                    }
                }
            }

            JSObject ret = new JSObject();
            ret.put("voices", out);
            ret.put("engine", activeEngine);
            call.resolve(ret);
        }, () -> call.reject("Không thể khởi tạo Google TTS trên thiết bị này"));
    }

    @PluginMethod
    public void speak(PluginCall call) {
        String text = call.getString("text");
        // Blank or missing text resolves as completed at once, without touching or initialising
        // the engine.
        if (text == null || text.trim().isEmpty()) {
            JSObject empty = new JSObject();
            empty.put("completed", true);
            call.resolve(empty);
            return;
        }

        final String voiceURI = call.getString("voiceURI");
        // Out-of-range values are pinned, e.g. rate 5.0 becomes 3.5 and pitch 0.2 becomes 0.5; a
        // missing value defaults to 1.0.
        final float rate = clamp(call.getFloat("rate", 1.0f), 0.25f, 3.5f);
        final float pitch = clamp(call.getFloat("pitch", 1.0f), 0.5f, 2.0f);

        ensureTtsReady(() -> {
            TextToSpeech engine = tts;
            if (engine == null) {
                call.reject("TTS engine chưa sẵn sàng");
                return;
            }

            // Voice, rate and pitch are engine-wide settings, so they are applied again on every
            // call.
            applyVoice(engine, voiceURI);
            engine.setSpeechRate(rate);
            engine.setPitch(pitch);

            // Nếu có utterance cũ đang treo, resolve stop trước.
            resolveAllActiveCallsStopped();

            // The call is registered before speak so a fast onDone can already find it by id.
            final String utteranceId = UUID.randomUUID().toString();
            activeCalls.put(utteranceId, call);
            // QUEUE_FLUSH drops anything still queued; the calls for those utterances were settled
            // as stopped just above.
            int speakResult = engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
            // When speak fails no listener event will settle the call, so it is removed and
            // rejected here.
            if (speakResult != TextToSpeech.SUCCESS) {
                activeCalls.remove(utteranceId);
                call.reject("TextToSpeech.speak trả về lỗi: " + speakResult);
            }
        }, () -> call.reject("Không thể khởi tạo Google TTS trên thiết bị này"));
    }

    @PluginMethod
    public void stop(PluginCall call) {
        TextToSpeech engine = tts;
        if (engine != null) {
            // The listener's onStop may also fire for the interrupted utterance; whichever side
            // removes the id first settles the call, and the other finds nothing.
            engine.stop();
        }
        resolveAllActiveCallsStopped();
        call.resolve();
    }

    @PluginMethod
    public void startKeepAlive(PluginCall call) {
        String title = call.getString("title", "SelbeTix");
        String subtitle = call.getString("subtitle", "Đang đọc truyện");
        // A null from getBoolean is treated as playing.
        Boolean isPlayingVal = call.getBoolean("isPlaying", true);
        boolean isPlaying = isPlayingVal != null ? isPlayingVal : true;
        String artworkUrl = call.getString("artworkUrl");

        TtsForegroundService.update(getContext(), title, subtitle, isPlaying, artworkUrl);
        call.resolve();
    }

    @PluginMethod
    public void stopKeepAlive(PluginCall call) {
        TtsForegroundService.stop(getContext());
        call.resolve();
    }

    @Override
    protected void handleOnDestroy() {
        // Detached first so the service stops raising events on this plugin while it is torn down.
        TtsForegroundService.setMediaActionListener(null);

        // Open speak calls are resolved as stopped rather than left unanswered.
        resolveAllActiveCallsStopped();
        TtsForegroundService.stop(getContext());

        synchronized (ttsLock) {
            if (tts != null) {
                tts.stop();
                tts.shutdown();
                tts = null;
            }
            // Flags and queues are reset under the lock so a later ensureTtsReady starts a fresh
            // attempt.
            isReady = false;
            isInitializing = false;
            pendingReadyCallbacks.clear();
            pendingErrorCallbacks.clear();
        }
        super.handleOnDestroy();
    }

    /**
     * Runs onReady at once when the engine is ready; otherwise queues it with onError, and only
     * the first caller starts initialisation, so later callers wait on that same attempt.
     */
    private void ensureTtsReady(Runnable onReady, Runnable onError) {
        synchronized (ttsLock) {
            if (isReady && tts != null) {
                if (onReady != null) onReady.run();
                return;
            }
            if (onReady != null) pendingReadyCallbacks.add(onReady);
            if (onError != null) pendingErrorCallbacks.add(onError);
            if (isInitializing) return;
            isInitializing = true;
        }

        // Called outside the lock; the engine's init listener takes ttsLock on its own.
        initEngine(GOOGLE_TTS_ENGINE, true, this::failPendingCallbacks);
    }

    /** Ends a failed initialisation: every queued caller gets its onError, so none is left waiting. */
    private void failPendingCallbacks() {
        List<Runnable> callbacks;
        synchronized (ttsLock) {
            isInitializing = false;
            isReady = false;
            pendingReadyCallbacks.clear();
            callbacks = new ArrayList<>(pendingErrorCallbacks);
            pendingErrorCallbacks.clear();
        }
        for (Runnable callback : callbacks) {
            callback.run();
        }
    }

    /**
     * Tries preferredPackage; on a failed init status or a constructor exception with
     * allowFallback set, it retries once with the default engine (null package, no further
     * fallback). E.g. preferred engine reports ERROR, then the default engine succeeds:
     * activeEngine becomes "system". A second failure reaches onError.
     */
    private void initEngine(String preferredPackage, boolean allowFallback, Runnable onError) {
        try {
            TextToSpeech.OnInitListener listener = status -> {
                if (status == TextToSpeech.SUCCESS) {
                    onEngineInitialized(preferredPackage != null ? preferredPackage : "system");
                    return;
                }

                if (allowFallback) {
                    // The failed instance is released before a new one replaces it in tts.
                    shutdownQuietly();
                    initEngine(null, false, onError);
                    return;
                }

                // Only the ready queue is cleared here; onError (failPendingCallbacks when called
                // from ensureTtsReady) then runs and clears the error queue.
                synchronized (ttsLock) {
                    isInitializing = false;
                    isReady = false;
                    pendingReadyCallbacks.clear();
                }
                if (onError != null) onError.run();
            };

            TextToSpeech created;
            if (preferredPackage != null) {
                created = new TextToSpeech(getContext().getApplicationContext(), listener, preferredPackage);
            } else {
                created = new TextToSpeech(getContext().getApplicationContext(), listener);
            }

            // The instance is stored only after its constructor returns.
            synchronized (ttsLock) {
                tts = created;
            }
        } catch (Exception e) {
            if (allowFallback) {
                initEngine(null, false, onError);
                return;
            }
            if (onError != null) onError.run();
        }
    }

    private void onEngineInitialized(String engineName) {
        List<Runnable> callbacks;
        synchronized (ttsLock) {
            // With no engine stored, only the initialising flag is cleared, so the next
            // ensureTtsReady starts a new attempt and the queued callbacks run with it.
            if (tts == null) {
                isInitializing = false;
                return;
            }

            activeEngine = engineName;
            // Default language; applyVoice may set a specific voice per utterance.
            tts.setLanguage(new Locale("vi", "VN"));
            // Installed before isReady is set, so no speak call can start without the listener in
            // place.
            tts.setOnUtteranceProgressListener(createProgressListener());
            isReady = true;
            isInitializing = false;
            // Copied so the callbacks run after the lock is released.
            callbacks = new ArrayList<>(pendingReadyCallbacks);
            pendingReadyCallbacks.clear();
            pendingErrorCallbacks.clear();
        }

        for (Runnable callback : callbacks) {
            callback.run();
        }
    }

    private UtteranceProgressListener createProgressListener() {
        return new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                // Không cần gọi sớm hơn.
            }

            @Override
            public void onDone(String utteranceId) {
                PluginCall call = activeCalls.remove(utteranceId);
                if (call == null) return;
                JSObject done = new JSObject();
                done.put("completed", true);
                call.resolve(done);
            }

            @Override
            public void onStop(String utteranceId, boolean interrupted) {
                // Fires for flushed or stopped utterances; calls already settled by
                // resolveAllActiveCallsStopped are not found here.
                PluginCall call = activeCalls.remove(utteranceId);
                if (call == null) return;
                JSObject done = new JSObject();
                done.put("completed", false);
                done.put("stopped", true);
                call.resolve(done);
            }

            @Override
            public void onError(String utteranceId) {
                // The one-argument form is forwarded with the generic TextToSpeech.ERROR code (-1).
                onError(utteranceId, TextToSpeech.ERROR);
            }

            @Override
            public void onError(String utteranceId, int errorCode) {
                PluginCall call = activeCalls.remove(utteranceId);
                if (call == null) return;
                call.reject("TTS utterance error: " + errorCode);
            }
        };
    }

    /**
     * Picks, in order: the voice whose name equals voiceURI, then the highest-quality Vietnamese
     * voice (the first one met wins ties because of the strict >), else only the vi-VN locale.
     */
    private void applyVoice(TextToSpeech engine, String voiceURI) {
        Set<Voice> voices = engine.getVoices();
        if (voices != null && voiceURI != null && !voiceURI.isEmpty()) {
            for (Voice voice : voices) {
                if (voiceURI.equals(voice.getName())) {
                    engine.setVoice(voice);
                    return;
                }
            }
        }

        if (voices != null) {
            Voice bestVi = null;
            for (Voice voice : voices) {
                if (!isVietnamese(voice.getLocale())) continue;
                if (bestVi == null || voice.getQuality() > bestVi.getQuality()) {
                    bestVi = voice;
                }
            }

            if (bestVi != null) {
                engine.setVoice(bestVi);
                return;
            }
        }

        engine.setLanguage(new Locale("vi", "VN"));
    }

    private void resolveAllActiveCallsStopped() {
        // Iterates over a copy of the keys, and only a successful remove settles a call, so
        // entries settled meanwhile by the listener are skipped.
        for (String key : new ArrayList<>(activeCalls.keySet())) {
            PluginCall call = activeCalls.remove(key);
            if (call == null) continue;
            JSObject stopped = new JSObject();
            stopped.put("completed", false);
            stopped.put("stopped", true);
            call.resolve(stopped);
        }
    }

    private void shutdownQuietly() {
        synchronized (ttsLock) {
            if (tts != null) {
                try {
                    // Shutdown errors are ignored because the instance is discarded either way.
                    tts.shutdown();
                } catch (Exception ignored) {
                }
                tts = null;
            }
        }
    }

    private static boolean isVietnamese(Locale locale) {
        // Matches on language only, so vi-VN and plain vi both count; a null locale does not.
        return locale != null && "vi".equalsIgnoreCase(locale.getLanguage());
    }

    private static float clamp(float value, float min, float max) {
        // Returns min when value is below it and max when above it, e.g. clamp(0.1, 0.25, 3.5)
        // gives 0.25.
        return Math.max(min, Math.min(max, value));
    }
}
