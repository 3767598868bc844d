/*
 * Plays the device side for the Robolectric runs. Static helpers feed voices and init statuses to
 * the shadow TTS engine. An instance turns the service requests, which Robolectric only records,
 * into lifecycle calls on one TtsForegroundService controller. runServices must follow anything
 * that may start or stop the service, such as a plugin call or a notification tap.
 */
package com.selbetix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Collections;
import java.util.Locale;

/**
 * The device's part that Robolectric leaves to its caller, shared by the tests and the start
 * example: the TTS engine's voices and binding, TtsForegroundService run as Android runs it when
 * the app asks, and the user's taps on the service's notification.
 */
public final class Device {
    /**
     * Notifications posted under any other id are invisible to notification() and
     * describeNotification().
     */
    private static final int NOTIFICATION_ID = 1001;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built on the first start request and reused for later ones; null while no service is
     * running.
     */
    private ServiceController<TtsForegroundService> service;
    private int startId;

    public static void addVoice(String name, Locale locale, int quality) {
        ShadowTextToSpeech.addVoice(new Voice(name, locale, quality, Voice.LATENCY_NORMAL, false, Collections.emptySet()));
    }

    /** The engine finishes binding: the app's OnInitListener hears the status. */
    public static void finishEngineBinding(int status) {
        // Only the most recently created TextToSpeech hears the status. After a failed first
        // engine, a second call therefore reaches the engine the app created next.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(status);
        Page.settle();
    }

    public static void finishEngineBinding() {
        finishEngineBinding(TextToSpeech.SUCCESS);
    }

    /** Carries out what the app asked of Android for TtsForegroundService. */
    public void runServices() {
        // Settling first lets requests posted from the plugin thread reach the queue before it is
        // drained.
        Page.settle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // As Android does with a running service, later intents go to the same instance as
            // further onStartCommand calls, each with a new startId of 1, 2, 3 and so on.
            if (service == null) service = Robolectric.buildService(TtsForegroundService.class, intent).create();
            service.withIntent(intent).startCommand(0, ++startId);
        }
        boolean stopped = false;
        while (shadowOf(app).getNextStoppedService() != null) stopped = true;
        // The service ends on a stopService from outside or on its own stopSelf; otherwise it
        // stays for the next run.
        if (service != null && (stopped || shadowOf(service.get()).isStoppedBySelf())) {
            service.destroy();
            service = null;
        }
        Page.settle();
    }

    /** The running service, or null. */
    public TtsForegroundService service() {
        return service != null ? service.get() : null;
    }

    /** The notification that the service shows, or null. */
    public Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getNotification(NOTIFICATION_ID);
    }

    /** The user presses the notification's action with this label. */
    public void press(String label) throws Exception {
        for (Notification.Action action : notification().actions) {
            if (label.contentEquals(action.title)) {
                // Sending the PendingIntent only queues the service start; runServices then
                // delivers it.
                action.actionIntent.send();
                runServices();
                return;
            }
        }
        throw new IllegalArgumentException("No action " + label);
    }

    /** The user swipes the notification away. */
    public void dismiss() throws Exception {
        notification().deleteIntent.send();
        runServices();
    }

    /** Title, text, action labels and whether it is ongoing, as a user sees them. */
    public String describeNotification() {
        Notification n = notification();
        if (n == null) return "no notification";
        StringBuilder out = new StringBuilder()
                .append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" | ")
                .append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append(" |");
        for (Notification.Action action : n.actions) out.append(" [").append(action.title).append(']');
        // Gives, for example, "Chương 1 | Truyện A | [Đoạn trước] [Tạm dừng] [Đoạn sau] ongoing".
        return out.append((n.flags & Notification.FLAG_ONGOING_EVENT) != 0 ? " ongoing" : " dismissible").toString();
    }
}
