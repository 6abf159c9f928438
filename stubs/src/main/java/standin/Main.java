// Launcher of the stand-in for the Paper 1.20.1 server, written for QualaviaAntiCheat; not Paper's code.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;

/** {@code java -jar paper-standin.jar <plugin jar>...}: console lines are read from standard input. */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."), System.out);
        for (String jar : args) {
            server.load(new URLClassLoader(new URL[] {new File(jar).toURI().toURL()}, Main.class.getClassLoader()));
        }
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) server.input(line);
            } catch (IOException e) {
                server.print("[error] console: " + e);
            }
            server.input("stop");
        }, "Console");
        reader.setDaemon(true);
        reader.start();
        server.run();
        System.exit(0);
    }
}
