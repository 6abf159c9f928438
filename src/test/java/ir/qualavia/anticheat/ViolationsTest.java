/*
 * Drives the plug-in with scripted join, perm, cmd, move and wait lines, then inspects the console
 * text each run returns and the files under plugins/QualaviaAntiCheat. Before a run,
 * Harness.config writes the config keys under test. Those files stay in the temporary folder
 * between runs in one test, so a test can edit or delete them before running again. speeding
 * produces moves that each add one Speed flag, so the number of moves maps directly to violation
 * levels.
 */
package ir.qualavia.anticheat;

import static ir.qualavia.anticheat.Harness.alert;
import static ir.qualavia.anticheat.Harness.lines;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.WebhookReceiver;

/** Alerts, the violation log, punishments, bans, Discord and bypasses, run from the server. */
class ViolationsTest {

    @TempDir
    Path dir;

    /**
     * This is the name-based UUID of "OfflinePlayer:Steve", the form offline servers give players;
     * the expected PUNISH line and ban entry must carry it.
     */
    private static final String STEVE_ID = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes()).toString();

    /** Moves of 0.6 a tick along z from 0.5: each one flags Speed. */
    static List<String> speeding(String player, int moves) {
        return Harness.walk(player, moves, 0.6);
    }

    private Path file(String name) {
        return dir.resolve("plugins/QualaviaAntiCheat").resolve(name);
    }

    @Test
    void aFlagAlertsStaffAndTheConsoleAndIsLogged() throws Exception {
        // Admin and Mod both hold kac.alerts, but Mod then runs kacalerts, which must switch its
        // alerts off; Guest lacks the permission, so only Admin receives the chat alert.
        String out = Harness.run(dir, lines(List.of("join Admin 100.5 64 100.5", "perm Admin kac.alerts",
                "join Mod 50.5 64 50.5", "perm Mod kac.alerts", "cmd Mod kacalerts", "join Guest 20.5 64 20.5",
                "join Steve"), speeding("Steve", 1)));

        assertTrue(out.contains(alert("Admin", "Steve", "Speed", 1)), out);
        assertFalse(out.contains("[to Mod] §8[§cKAC"), out);
        assertFalse(out.contains("[to Guest] §8[§cKAC"), out);
        assertTrue(out.contains("[WARNING] [QualaviaAntiCheat] [ALERT] Steve | Speed | VL:1"), out);
        assertTrue(Files.readString(file("logs/violations.log")).contains("] VIOLATION | Steve | Speed | VL:1"));

        // This second run turns console and file logging off; the deleted log must not be
        // recreated, and no [ALERT] line may appear.
        Harness.config(dir, "log-to-console", false, "logging.log-to-file", false);
        Files.delete(file("logs/violations.log"));
        out = Harness.run(dir, lines(List.of("join Steve"), speeding("Steve", 1)));
        assertFalse(out.contains("[ALERT]"), out);
        assertFalse(Files.exists(file("logs/violations.log")));
    }

    @Test
    void warnOnlyAlertsAndRestartsTheCount() throws Exception {
        // Threshold 2 with WARN over three moves: the flags go to VL 1, then VL 2, which warns and
        // resets the count, so the third flag is VL 1 again and VL 3 never appears.
        Harness.config(dir, "checks.Speed.violations", 2, "checks.Speed.action", "WARN");
        String out = Harness.run(dir, lines(List.of("join Admin 100.5 64 100.5", "perm Admin kac.alerts", "join Steve"),
                speeding("Steve", 3)));
        // The trailing newline makes this match VL 2 exactly, not a longer number that starts with
        // 2.
        assertTrue(out.contains(alert("Admin", "Steve", "Speed", 2) + "\n"), out);
        assertFalse(out.contains(alert("Admin", "Steve", "Speed", 3)), out);
        // The -1 limit keeps trailing empty pieces, so pieces minus one counts the occurrences:
        // the first flag and the one after the reset.
        assertEquals(2, out.split("§fSpeed §7\\| VL: §c1\n", -1).length - 1, out);
        assertFalse(out.contains("[kick"), out);
    }

    @Test
    void kickAtTheThresholdIsLogged() throws Exception {
        // With no action set, reaching VL 2 on the second move kicks Steve, and the punishment is
        // logged with his UUID.
        Harness.config(dir, "checks.Speed.violations", 2);
        String out = Harness.run(dir, lines(List.of("join Steve"), speeding("Steve", 3)));
        assertTrue(out.contains("[kick Steve] §c[KAC] Speed detected."), out);
        assertTrue(Files.readString(file("logs/violations.log"))
                .contains("] PUNISH    | Steve (" + STEVE_ID + ") | Speed | KICK"));
    }

    @Test
    void violationLevelsDecayEveryThirtySeconds() throws Exception {
        // Two flags show VL 2; after wait 600 the same query shows VL 1, so one decay step removes
        // one level.
        String out = Harness.run(dir, lines("join Steve", speeding("Steve", 2), "kac info Steve", "wait 600", "kac info Steve"));
        assertTrue(out.contains("[to CONSOLE] §7 - §fSpeed §7| VL: §c2"), out);
        assertTrue(out.contains("[to CONSOLE] §7 - §fSpeed §7| VL: §c1"), out);
    }

    @Test
    void aBanIsStoredRefusedAtLoginAndOutlivesARestart() throws Exception {
        Harness.config(dir, "checks.Speed.violations", 1, "checks.Speed.action", "BAN");
        // Threshold 1 with BAN bans Steve on the first flag, so he is kicked with the ban message
        // and refused when he joins again.
        String out = Harness.run(dir, lines("join Steve", speeding("Steve", 1), "wait 2", "join Steve"));
        assertTrue(out.contains("[kick Steve] §c[KAC] You have been banned."), out);
        assertTrue(out.contains("[refused Steve] §c[KAC] You have been banned."), out);
        assertTrue(Files.readString(file("logs/violations.log"))
                .contains("] PUNISH    | Steve (" + STEVE_ID + ") | Speed | BAN"));
        List<String> bans = Files.readAllLines(file("banned-players.txt"));
        assertEquals(1, bans.size());
        assertTrue(bans.get(0).startsWith(STEVE_ID + "|Steve|KAC: Speed|"), bans.get(0));

        // The ban file is rewritten with a comment, a line with no valid UUID, a blank line and a
        // lone separator ahead of the real entry. The loader must skip all four, report 1 UUID,
        // still refuse Steve and admit Alex.
        Files.writeString(file("banned-players.txt"), "# comment\nnot-a-uuid|Bob\n\n|\n" + bans.get(0) + "\n");
        out = Harness.run(dir, "join Steve", "join Alex");
        assertTrue(out.contains("[KAC] Loaded 1 banned UUID(s) from disk."), out);
        assertTrue(out.contains("[refused Steve] §c[KAC] You have been banned."), out);
        assertFalse(out.contains("[refused Alex]"), out);
    }

    @Test
    void kicksAndBansArePostedToTheDiscordWebhook() throws Exception {
        List<String> bodies = new CopyOnWriteArrayList<>();
        // Port 0 lets the system choose a free port, and the URL is built from the port actually
        // bound. The list is a CopyOnWriteArrayList because the receiver adds bodies on its own
        // threads while the test reads them.
        HttpServer receiver = WebhookReceiver.start(0, bodies::add);
        String url = "http://127.0.0.1:" + receiver.getAddress().getPort() + "/";
        // Steve moves 0.6 along z, which flags Speed. Alex rises 0.4 and then 1.2 while not on the
        // ground, which flags Fly.
        List<String> play = List.of("join Steve", "join Alex 10.5 64 10.5", "move Steve 0.5 64 1.1 true",
                "move Alex 10.5 64.4 10.5 false", "move Alex 10.5 65.2 10.5 false", "wait 3");
        try {
            // With both thresholds at 1, Steve is kicked for Speed and Alex is banned for Fly,
            // giving exactly two posts.
            Harness.config(dir, "checks.Speed.violations", 1, "checks.Fly.violations", 1, "checks.Fly.action", "BAN",
                    "discord.enabled", true, "discord.webhook-url", url);
            Harness.run(dir, play.toArray(String[]::new));
            assertTrue(bodies.contains("{\"content\": \"[KAC] Steve | KICK | Speed\"}"), bodies.toString());
            assertTrue(bodies.contains("{\"content\": \"[KAC] Alex | BAN | Fly\"}"), bodies.toString());
            assertEquals(2, bodies.size(), bodies.toString());

            // The second config sets a URL but leaves discord.enabled out, and the count must stay
            // at 2. The ban file is deleted so Alex can join and move again.
            Harness.config(dir, "checks.Speed.violations", 1, "discord.webhook-url", url);
            Files.delete(file("banned-players.txt"));
            Harness.run(dir, play.toArray(String[]::new));
            assertEquals(2, bodies.size(), bodies.toString());
        } finally {
            // The receiver is stopped here, so the third run posts to a closed port. The kick must
            // still happen, with only a warning logged.
            receiver.stop(0);
        }

        Harness.config(dir, "checks.Speed.violations", 1, "discord.enabled", true, "discord.webhook-url", url);
        String out = Harness.run(dir, play.toArray(String[]::new));
        assertTrue(out.contains("[kick Steve] §c[KAC] Speed detected."), out);
        assertTrue(out.contains("[WARNING] [QualaviaAntiCheat] [KAC] Could not post to the Discord webhook"), out);
    }

    @Test
    void bypassPermissionsAndDisabledChecksStopFlags() throws Exception {
        Harness.config(dir, "checks.Fly.enabled", false);
        // Steve bypasses every check, Alex bypasses only Speed and Bob bypasses nothing, so of the
        // three only Bob may raise a Speed alert.
        List<String> setup = List.of("join Admin 100.5 64 100.5", "perm Admin kac.alerts", "join Steve", "perm Steve kac.bypass",
                "join Alex", "perm Alex kac.bypass.Speed", "join Bob");
        List<String> moves = new ArrayList<>();
        for (String player : List.of("Steve", "Alex", "Bob")) moves.addAll(speeding(player, 1));
        // Bob also rises off the ground, but Fly is disabled, so no Fly alert may follow.
        String out = Harness.run(dir, lines(setup, moves, "move Bob 0.5 64.4 0.5 false", "move Bob 0.5 65.2 0.5 false"));

        assertFalse(out.contains("§eSteve §7|"), out);
        assertFalse(out.contains("§eAlex §7|"), out);
        assertTrue(out.contains(alert("Admin", "Bob", "Speed", 1)), out);
        assertFalse(out.contains("| §fFly"), out);
    }
}
