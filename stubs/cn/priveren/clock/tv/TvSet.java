/*
 * Stand-in for the TV set: its screen (1920x1080, landscape, density 2), its remote control, its
 * speaker and its network. It boots Robolectric (the app's host here), registers the key store
 * stand-in, launches the manifest's launcher activity as Android does, keeps the main looper
 * running in step with real time, follows startActivity and finish, prints each toast, and writes
 * what the app plays to a WAV file. It reads one remote-control line at a time from standard input:
 * show, shot FILE, key NAME, click TEXT, type HINT TEXT, hold TEXT SECONDS, wait SECONDS, launch,
 * quit (see the README). Settings (system properties): tv.lan, the TV's LAN address on the active
 * network; tv.wav, the sound file; tv.route, "LAN-host:port=127.0.0.1:port" pairs (comma
 * separated) that stand for the route from a store computer's LAN address to a loopback port.
 * Compiled with the tests only; TvScreen holds the parts that tests drive too.
 */
package cn.priveren.clock.tv;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = TvScreen.QUALIFIERS, shadows = SpeakerShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TvSet {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(TvSet.class);
        result.getFailures().forEach(failure -> System.out.println("tv stopped: " + failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test public void run() throws Exception {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.put(line);
            } catch (Exception ignored) { }
            lines.add("quit");
        }, "remote");
        reader.setDaemon(true);
        reader.start();
        TvScreen tv = new TvScreen(System.getProperty("tv.lan", ""), System.getProperty("tv.wav", ""),
                System.getProperty("tv.route", ""), System.out::println);
        tv.launch();
        System.out.println("tv ready");
        while (true) {
            String line = lines.poll(20, TimeUnit.MILLISECONDS);
            tv.step();
            if (line == null) continue;
            String[] words = line.trim().split("\\s+", 2);
            String rest = words.length > 1 ? words[1] : "";
            try {
                switch (words[0]) {
                    case "show": System.out.print(tv.show()); break;
                    case "shot": tv.shot(rest); System.out.println("saved " + rest); break;
                    case "key": tv.key(rest); break;
                    case "click": tv.click(rest); break;
                    case "type": { String[] parts = rest.split("\\s+", 2); tv.type(parts[0], parts.length > 1 ? parts[1] : ""); break; }
                    case "hold": {
                        int cut = rest.lastIndexOf(' ');
                        tv.hold(rest.substring(0, cut), Double.parseDouble(rest.substring(cut + 1)));
                        break;
                    }
                    case "wait": tv.pass((long) (Double.parseDouble(rest) * 1000)); break;
                    case "launch": tv.launch(); break;
                    case "quit": tv.close(); System.out.println("tv off"); return;
                    case "": break;
                    default: System.out.println("unknown command " + words[0]);
                }
            } catch (Exception failed) { System.out.println("error " + failed); }
        }
    }
}
