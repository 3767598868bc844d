/*
 * Runs as a JUnit test so that Robolectric provides Android, then replays the input file line by
 * line. Each line either changes the device (voices, account, notification taps) or posts a page
 * call. After each line, queued service requests run and every new reply is printed. Results show
 * as "resolved", listener events as "event", and rejections with their code and message. The
 * notification is printed only when its description differs from the one after the previous line.
 */
package com.selbetix.app;

import com.selbetix.stubs.ShadowCredentialManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;

/**
 * The start example (not one of the tests): starts the app under Robolectric, plays the page and
 * the device from the input file named by -Dinput, and prints what the page and the user see.
 * Lines: "Plugin.method {json options}" is a page's call; "voice NAME LOCALE QUALITY" gives the
 * TTS engine a voice; "account EMAIL | NAME | PICTURE" puts a Google account on the phone (name and
 * picture optional); "press LABEL" presses a notification action; "dismiss" swipes it away.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() throws Exception {
        Page page = Page.start();
        Device device = new Device();
        // The engine binds successfully before any input line, so speak and getVoices calls from
        // the file do not wait for it.
        Device.finishEngineBinding();
        String shown = device.describeNotification();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("input")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            // A limit of 2 keeps the options JSON or the label whole, spaces included.
            String[] words = line.split("\\s+", 2);
            if (words[0].equals("voice")) {
                String[] voice = words[1].split("\\s+");
                Device.addVoice(voice[0], Locale.forLanguageTag(voice[1]), Integer.parseInt(voice[2]));
            } else if (words[0].equals("account")) {
                String[] account = (words[1] + "||").split("\\s*\\|\\s*", -1);
                ShadowCredentialManager.setGoogleAccount(account[0], blankToNull(account[1]), blankToNull(account[2]));
            } else if (words[0].equals("press")) {
                device.press(words[1]);
            } else if (words[0].equals("dismiss")) {
                device.dismiss();
            } else {
                String[] call = words[0].split("\\.");
                page.post(call[0], call[1], words.length > 1 ? words[1] : "{}");
            }
            device.runServices();
            for (JSONObject reply : page.replies()) {
                String from = "  " + reply.getString("pluginId") + "." + reply.getString("methodName");
                if (!reply.getBoolean("success")) {
                    JSONObject error = reply.getJSONObject("error");
                    System.out.println(from + " rejected " + error.optString("code") + ": " + error.getString("message"));
                } else {
                    String data = reply.has("data") ? reply.get("data").toString() : "{}";
                    // save is true for callbacks that stay open, such as listeners, which is how
                    // events are told apart from one-off results.
                    System.out.println(from + (reply.getBoolean("save") ? " event " : " resolved ") + data);
                }
            }
            String now = device.describeNotification();
            if (!now.equals(shown)) System.out.println("  notification: " + now);
            shown = now;
        }
    }

    private static String blankToNull(String value) {
        return value.isEmpty() ? null : value;
    }
}
