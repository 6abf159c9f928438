package ir.qualavia.anticheat;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

import standin.StandInServer;

/**
 * Starts the stand-in server in-process on the plug-in's classes, on a thread of its own (its
 * main thread), and feeds it console lines.
 */
final class Harness {

    final Path dir;
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    final StandInServer server;
    private final Thread thread;

    Harness(Path dir) {
        this.dir = dir;
        server = new StandInServer(dir.toFile(), new PrintStream(bytes, true, StandardCharsets.UTF_8));
        thread = new Thread(() -> {
            try {
                server.load(Harness.class.getClassLoader());
                server.run();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, "Server thread");
        thread.start();
    }

    /** Plays the lines, then stop, and returns all that the server printed. */
    static String run(Path dir, String... lines) throws InterruptedException {
        return new Harness(dir).send(lines).stop();
    }

    Harness send(String... lines) {
        for (String line : lines) server.input(line);
        return this;
    }

    String output() {
        synchronized (bytes) {
            return bytes.toString(StandardCharsets.UTF_8);
        }
    }

    /** Waits until the output holds the text, and returns the output. */
    String await(String text) throws InterruptedException {
        for (int i = 0; i < 500 && !output().contains(text); i++) Thread.sleep(20);
        if (!output().contains(text)) fail("no '" + text + "' in:\n" + output());
        return output();
    }

    String stop() throws InterruptedException {
        server.input("stop");
        thread.join(60_000);
        return output();
    }

    /** Writes the plug-in's config.yml: the bundled one with each dotted path set to the value after it. */
    @SuppressWarnings("unchecked")
    static Path config(Path dir, Object... pathsAndValues) throws Exception {
        Map<String, Object> root;
        try (InputStream in = Harness.class.getClassLoader().getResourceAsStream("config.yml")) {
            root = new Yaml().load(in);
        }
        for (int i = 0; i < pathsAndValues.length; i += 2) {
            String[] keys = ((String) pathsAndValues[i]).split("\\.");
            Map<String, Object> section = root;
            for (int k = 0; k < keys.length - 1; k++) section = (Map<String, Object>) section.get(keys[k]);
            section.put(keys[keys.length - 1], pathsAndValues[i + 1]);
        }
        Path file = dir.resolve("plugins/QualaviaAntiCheat/config.yml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, new Yaml().dump(root));
        return file;
    }

    /** The lines, each given alone or in a list, in order. */
    static String[] lines(Object... parts) {
        List<String> all = new ArrayList<>();
        for (Object part : parts) {
            if (part instanceof List<?> list) list.forEach(l -> all.add((String) l));
            else all.add((String) part);
        }
        return all.toArray(String[]::new);
    }

    /** The player's ground moves from 0.5 64 0.5 of {@code step} along z, one a tick. */
    static List<String> walk(String player, int moves, double step) {
        List<String> lines = new ArrayList<>();
        for (int i = 1; i <= moves; i++) {
            lines.add("move " + player + " 0.5 64 " + (0.5 + i * step) + " true");
            lines.add("wait 1");
        }
        return lines;
    }

    /** The alert line that a staff player receives. */
    static String alert(String staff, String player, String label, int vl) {
        return "[to " + staff + "] §8[§cKAC§8] §e" + player + " §7| §f" + label + " §7| VL: §c" + vl;
    }

    /** The alert label of a flag with a sub-tag. */
    static String tagged(String check, String tag) {
        return check + " §8(§d" + tag + "§8)";
    }
}
