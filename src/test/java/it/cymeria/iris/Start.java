/*
 * Runs the app interactively. main runs the single JUnit test under Robolectric and exits with 0
 * on success or 1 on failure, and run launches a Host and then reads commands from standard input.
 * A line's first word picks an action (a permission answer, a fix, minutes, navigation, a tap on
 * the newest notification, a relaunch); any other word must name a plugin method, which is called
 * with the rest as JSON options. After each line, report prints the new notifications and started
 * activities, and an error on one line is printed without ending the loop.
 */
package it.cymeria.iris;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginMethodHandle;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example (start.sh runs it): the app under Robolectric, with the host's part done from
 * the lines typed on standard input. See the README for the commands.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * The newest notification that report printed, kept across lines for tap.
     */
    private Notification newest;

    public static void main(String[] args) {
        // Going through JUnitCore lets the Robolectric runner set up its environment before run.
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Host host = new Host().launch();
        System.out.println("IRIS avviata: " + shadowOf(host.webView()).getLastLoadedUrl());
        report(host);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            // Blank lines are skipped without a report.
            if (line.isBlank()) continue;
            System.out.println("> " + line.trim());
            try {
                // Splits into at most two parts: "fix 40.74 13.9 5" gives "fix" and "40.74 13.9
                // 5".
                run(host, line.trim().split("\\s+", 2));
            } catch (Exception error) {
                System.out.println("errore: " + error);
            }
            report(host);
        }
    }

    private void run(Host host, String[] words) throws Exception {
        String rest = words.length > 1 ? words[1] : "";
        // "40.74 13.9" gives two numbers, so the fix's accuracy defaults to 10; an empty rest
        // gives a single empty string.
        String[] numbers = rest.split("\\s+");
        switch (words[0]) {
            case "allow", "deny" -> print(host.answer(words[0].equals("allow")));
            case "fix" -> host.fix(Double.parseDouble(numbers[0]), Double.parseDouble(numbers[1]),
                numbers.length > 2 ? Float.parseFloat(numbers[2]) : 10f);
            // The whole rest must be a single whole number of minutes, or parsing throws and the
            // loop prints the error.
            case "wait" -> host.waitMinutes(Long.parseLong(rest));
            case "go" -> {
                // The rest is appended to the local address as a path, so "go /info" opens the
                // info page.
                shadowOf(host.webView()).pushEntryToHistory("https://localhost" + rest);
                System.out.println("la WebView apre " + host.webView().getUrl());
            }
            case "back" -> {
                host.activity.getOnBackPressedDispatcher().onBackPressed();
                host.settle();
                System.out.println(host.activity.isFinishing() ? "l'activity si chiude"
                    : "la WebView torna a " + host.webView().getUrl());
            }
            case "tap" -> {
                if (newest == null) throw new IllegalStateException("nessuna notifica");
                newest.contentIntent.send();
                host.settle();
            }
            case "relaunch" -> host.launch();
            default -> {
                boolean known = false;
                // A command is passed through only when the plugin exposes a method of that name.
                for (PluginMethodHandle method : host.activity.getBridge().getPlugin("IrisMonitor").getMethods()) {
                    known |= method.getName().equals(words[0]);
                }
                if (!known) throw new IllegalArgumentException("comando sconosciuto: " + words[0]);
                // A non-empty rest must be JSON object text; otherwise building the options throws
                // and the loop prints the error.
                print(host.call(words[0], rest.isEmpty() ? null : rest));
            }
        }
    }

    private static void print(JSObject reply) throws Exception {
        // A null reply means the call is waiting on a permission prompt.
        if (reply == null) System.out.println("in attesa: rispondi alla richiesta di permesso con allow o deny");
        else if (reply.getBoolean("success")) System.out.println("risposta: " + reply.optJSONObject("data"));
        else System.out.println("errore: " + reply.getJSObject("error").getString("message"));
    }

    private void report(Host host) {
        for (StatusBarNotification shown : host.newNotifications()) {
            newest = shown.getNotification();
            System.out.printf("notifica %d [%s] %s: %s%n", shown.getId(), newest.getChannelId(),
                newest.extras.getCharSequence(Notification.EXTRA_TITLE), newest.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        for (Intent started : host.started) {
            System.out.println("attività avviata: " + started.getAction() + " " + started.getData()
                + (started.getComponent() == null ? "" : " " + started.getComponent().getClassName()));
        }
        // Cleared so each started activity is printed once.
        host.started.clear();
    }
}
