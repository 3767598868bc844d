/*
 * Tests the TTS plugin against Robolectric's ShadowTextToSpeech, with four voices registered
 * before launch. Engine binding stays pending until a test calls Device.finishEngineBinding. This
 * lets the tests see calls wait for the engine, see the fallback from the Google engine to the
 * system default, and see rejection when both engines fail. Speak tests read the shadow's last
 * text, its current voice and the params Bundle to check voice choice and the clamping of rate and
 * pitch.
 */
package com.selbetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ZumiNativeTtsPluginTest {
    private Page page;

    @Before
    public void startApp() {
        Device.addVoice("en-us-x-high", Locale.US, 400);
        Device.addVoice("vi-vn-x-low", new Locale("vi", "VN"), 200);
        Device.addVoice("vi-vn-x-high", new Locale("vi", "VN"), 400);
        // A voice without a locale, which is listed last with lang "und".
        Device.addVoice("no-locale", null, 300);
        page = Page.start();
    }

    private static ShadowTextToSpeech engine() {
        // The app's latest TextToSpeech, which after a fallback is the second engine.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    public void getVoicesWaitsForTheEngineThenListsVietnameseFirstThenByQuality() throws Exception {
        String id = page.post("ZumiNativeTts", "getVoices", "{}");
        // Null, because the call waits until the engine reports its init status.
        assertNull(page.replyTo(id));
        Device.finishEngineBinding();

        JSONObject data = page.replyTo(id).getJSONObject("data");
        assertEquals("com.google.android.tts", data.getString("engine"));
        JSONArray voices = data.getJSONArray("voices");
        // Vietnamese voices come first, higher quality first (400 before 200). The rest follow by
        // quality, with en-US at 400 before no-locale at 300.
        String[] order = {"vi-vn-x-high", "vi-vn-x-low", "en-us-x-high", "no-locale"};
        for (int i = 0; i < order.length; i++) {
            assertEquals(order[i], voices.getJSONObject(i).getString("name"));
        }
        JSONObject first = voices.getJSONObject(0);
        assertEquals("vi-vn-x-high", first.getString("voiceURI"));
        assertEquals("vi-VN", first.getString("lang"));
        assertTrue(first.getBoolean("localService"));
        assertEquals(400, first.getInt("quality"));
        assertEquals("und", voices.getJSONObject(3).getString("lang"));
    }

    @Test
    public void whenGoogleEngineFailsTheSystemDefaultIsTriedOnce() throws Exception {
        String id = page.post("ZumiNativeTts", "getVoices", "{}");
        // The ERROR goes to the Google engine; the app then creates a second engine, which the
        // next call reaches.
        Device.finishEngineBinding(TextToSpeech.ERROR);
        Device.finishEngineBinding();
        assertEquals("system", page.replyTo(id).getJSONObject("data").getString("engine"));
    }

    @Test
    public void whenBothEnginesFailTheWaitingCallsAreRejected() throws Exception {
        String voices = page.post("ZumiNativeTts", "getVoices", "{}");
        String speak = page.post("ZumiNativeTts", "speak", "{\"text\":\"Xin chào\"}");
        Device.finishEngineBinding(TextToSpeech.ERROR);
        Device.finishEngineBinding(TextToSpeech.ERROR);
        for (String id : new String[] {voices, speak}) {
            JSONObject reply = page.replyTo(id);
            assertFalse(reply.getBoolean("success"));
            assertEquals("Không thể khởi tạo Google TTS trên thiết bị này", reply.getJSONObject("error").getString("message"));
        }
    }

    @Test
    public void speakUsesTheChosenVoiceWithClampedRateAndPitchAndCompletes() throws Exception {
        Device.finishEngineBinding();
        // The engine stores rate and pitch as hundredths. Rate 5 would be 500 but is clamped to
        // 350, and pitch 0.1 would be 10 but is raised to 50.
        JSONObject reply = page.call("ZumiNativeTts", "speak", "{\"text\":\"Xin chào\",\"voiceURI\":\"en-us-x-high\",\"rate\":5,\"pitch\":0.1}");
        assertTrue(reply.getJSONObject("data").getBoolean("completed"));
        assertEquals("Xin chào", engine().getLastSpokenText());
        assertEquals("en-us-x-high", engine().getCurrentVoice().getName());
        // The same Bundle object is read again after the second speak.
        Bundle params = ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");
        assertEquals(350, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        assertEquals(50, params.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));

        // Rate 0.1 gives 10, raised to 25; pitch 9 gives 900, capped at 200.
        page.call("ZumiNativeTts", "speak", "{\"text\":\"Chương một\",\"rate\":0.1,\"pitch\":9}");
        // Without a voiceURI, the best Vietnamese voice is chosen.
        assertEquals("vi-vn-x-high", engine().getCurrentVoice().getName());
        assertEquals(25, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        assertEquals(200, params.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));
    }

    @Test
    public void blankTextCompletesAtOnceWithoutTheEngine() throws Exception {
        JSONObject reply = page.call("ZumiNativeTts", "speak", "{\"text\":\"  \"}");
        assertTrue(reply.getJSONObject("data").getBoolean("completed"));
        // Null shows that the engine was never asked to speak; it has not even finished binding
        // here.
        assertNull(engine().getLastSpokenText());
    }

    @Test
    public void aNewSpeakOrStopSettlesThePendingOneAsStopped() throws Exception {
        Device.finishEngineBinding();
        String first = page.post("ZumiNativeTts", "speak", "{\"text\":\"Một\"}");
        String second = page.post("ZumiNativeTts", "speak", "{\"text\":\"Hai\"}");
        String stop = page.post("ZumiNativeTts", "stop", "{}");
        // Each later speak or stop answers the pending speak with completed false and stopped
        // true.
        for (String id : new String[] {first, second}) {
            JSONObject data = page.replyTo(id).getJSONObject("data");
            assertFalse(data.getBoolean("completed"));
            assertTrue(data.getBoolean("stopped"));
        }
        assertTrue(page.replyTo(stop).getBoolean("success"));
        assertTrue(engine().isStopped());
    }

    @Test
    public void anEngineErrorRejectsSpeak() throws Exception {
        Device.finishEngineBinding();
        // After shutdown, speak returns -1, which appears in the rejection message.
        ShadowTextToSpeech.getLastTextToSpeechInstance().shutdown();
        JSONObject reply = page.call("ZumiNativeTts", "speak", "{\"text\":\"Xin chào\"}");
        assertFalse(reply.getBoolean("success"));
        assertEquals("TextToSpeech.speak trả về lỗi: -1", reply.getJSONObject("error").getString("message"));
    }
}
