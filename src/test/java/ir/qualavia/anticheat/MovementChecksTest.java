package ir.qualavia.anticheat;

import static ir.qualavia.anticheat.Harness.alert;
import static ir.qualavia.anticheat.Harness.lines;
import static ir.qualavia.anticheat.Harness.tagged;
import static ir.qualavia.anticheat.Harness.walk;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Movement and world checks, driven through the stand-in server's events. */
class MovementChecksTest {

    @TempDir
    Path dir;

    /** Staff player Admin, far away, and Steve at 0.5 64 0.5, then the lines. */
    private String play(String... lines) throws InterruptedException {
        List<String> all = new ArrayList<>(List.of("join Admin 100.5 64 100.5", "perm Admin kac.alerts", "join Steve"));
        all.addAll(List.of(lines));
        return Harness.run(dir, all.toArray(String[]::new));
    }

    @Test
    void speedFlagsFastSprintingOnly() throws Exception {
        String out = play(lines("set Steve Sprinting true", walk("Steve", 2, 0.6)));
        assertTrue(out.contains(alert("Admin", "Steve", "Speed", 2)), out);

        out = play(lines("set Steve Sprinting true", walk("Steve", 3, 0.25), "effect Steve SPEED 1", walk("Steve", 3, 0.5)));
        assertFalse(out.contains("| §fSpeed"), out);
    }

    @Test
    void flyFlagsARiseAndAJetpackUnlessFlightIsAllowed() throws Exception {
        List<String> rise = List.of("move Steve 0.5 64.4 0.5 false", "move Steve 0.5 65.2 0.5 false");
        List<String> hover = new ArrayList<>();
        for (int i = 0; i < 20; i++) hover.add("move Steve 0.5 65.2 0.5 false");

        String out = play(lines(rise, hover));
        assertTrue(out.contains(alert("Admin", "Steve", "Fly", 1)), out);
        assertTrue(out.contains(alert("Admin", "Steve", tagged("Fly", "Jetpack"), 3)), out);

        out = play(lines("set Steve AllowFlight true", rise, hover));
        assertFalse(out.contains("| §fFly"), out);
    }

    @Test
    void noFallFlagsALandingThatTheServerDidNotCount() throws Exception {
        List<String> fall = new ArrayList<>(List.of("quit Steve", "join Steve 0.5 74 0.5"));
        for (int y = 73; y >= 65; y--) fall.add("move Steve 0.5 " + y + " 0.5 false");
        fall.add("move Steve 0.5 64 0.5 true");

        String out = play(lines(fall, "move Steve 0.5 64 0.5 true"));
        assertFalse(out.contains("| §fNoFall"), out);

        out = play(lines(fall, "set Steve FallDistance 0", "move Steve 0.5 64 0.5 true"));
        assertTrue(out.contains(alert("Admin", "Steve", "NoFall", 1)), out);
    }

    @Test
    void timerFlagsMoreMovesInASecondThanTheBufferAllows() throws Exception {
        List<String> burst = new ArrayList<>();
        for (int i = 0; i < 30; i++) burst.add("move Steve 0.5 64 " + (i % 2 == 0 ? 0.5 : 0.51) + " true");
        String out = play(lines(burst, "wait 21", "move Steve 0.5 64 0.5 true"));
        assertTrue(out.contains(alert("Admin", "Steve", "Timer", 1)), out);

        // 24 moves in the window: 2 over max-packets stays under the buffer's threshold of 3.
        out = play(lines(burst.subList(0, 23), "wait 21", "move Steve 0.5 64 0.5 true"));
        assertFalse(out.contains("| §fTimer"), out);
    }

    @Test
    void noSlowFlagsFullSpeedWhileUsingAnItemAfterTheGraceTicks() throws Exception {
        String out = play(lines("set Steve HandRaised true", walk("Steve", 3, 0.3)));
        assertTrue(out.contains(alert("Admin", "Steve", "NoSlow", 1)), out);
        assertFalse(out.contains(alert("Admin", "Steve", "NoSlow", 2)), out);

        out = play(lines("set Steve HandRaised true", walk("Steve", 6, 0.1)));
        assertFalse(out.contains("| §fNoSlow"), out);
    }

    @Test
    void inventoryMoveFlagsWalkingWithTheInventoryOpen() throws Exception {
        String out = play(lines("inv Steve open", walk("Steve", 5, 0.1), "inv Steve close", walk("Steve", 5, -0.1)));
        assertTrue(out.contains(alert("Admin", "Steve", "InventoryMove", 1)), out);
        assertFalse(out.contains(alert("Admin", "Steve", "InventoryMove", 2)), out);
    }

    @Test
    void scaffoldFlagsRapidPlacingBeneathWhileLookingAhead() throws Exception {
        List<String> rapid = new ArrayList<>(List.of("move Steve 0.5 64 0.5 true 0 10"));
        for (int i = 0; i < 12; i++) rapid.add("place Steve 0 63 0 STONE");
        String out = play(lines(rapid, "wait 21", "place Steve 0 63 0 STONE"));
        assertTrue(out.contains(alert("Admin", "Steve", "Scaffold", 2)), out);

        // Looking down, with one glance up in the window: the flag counts once.
        rapid.set(0, "move Steve 0.5 64 0.5 true 0 80");
        rapid.add(6, "move Steve 0.5 64 0.5 true 0 10");
        rapid.add(8, "move Steve 0.5 64 0.5 true 0 80");
        out = play(lines(rapid, "wait 21", "place Steve 0 63 0 STONE"));
        assertTrue(out.contains(alert("Admin", "Steve", "Scaffold", 1)), out);
        assertFalse(out.contains(alert("Admin", "Steve", "Scaffold", 2)), out);

        out = play("place Steve 0 63 0 STONE", "wait 20", "place Steve 0 63 0 STONE", "wait 20",
                "place Steve 0 63 0 STONE", "wait 20", "place Steve 0 63 0 STONE");
        assertFalse(out.contains("| §fScaffold"), out);
    }

    @Test
    void xrayFlagsSealedOresButNotNaturallyExposedOnes() throws Exception {
        String out = play("setblock 5 40 5 DIAMOND_ORE", "break Steve 5 40 5",
                "setblock 5 63 8 DIAMOND_ORE", "break Steve 5 63 8");
        assertTrue(out.contains(alert("Admin", "Steve", "Xray", 5)), out);
        assertFalse(out.contains(alert("Admin", "Steve", "Xray", 6)), out);

        out = play("set Steve GameMode CREATIVE", "setblock 5 40 5 DIAMOND_ORE", "break Steve 5 40 5");
        assertFalse(out.contains("| §fXray"), out);
    }

    @Test
    void xrayFlagsTheDugOreRatioOfATunnel() throws Exception {
        List<String> tunnel = new ArrayList<>();
        for (int x = 60; x <= 62; x++) tunnel.add("setblock " + x + " 40 0 GOLD_ORE");
        for (int x = 0; x <= 62; x++) tunnel.add("break Steve " + x + " 40 0");
        String out = play(lines(tunnel));
        assertTrue(out.contains(alert("Admin", "Steve", "Xray", 1)), out);

        out = play(lines(tunnel.subList(0, 3), tunnel.subList(13, tunnel.size())));
        assertFalse(out.contains("| §fXray"), out);
    }

    @Test
    void xrayFlagsDirectLinksBetweenDistantVeins() throws Exception {
        List<String> tunnel = new ArrayList<>();
        for (int x = 10; x <= 30; x += 10) tunnel.add("setblock " + x + " 40 0 EMERALD_ORE");
        for (int x = 0; x <= 30; x++) tunnel.add("break Steve " + x + " 40 0");
        String out = play(lines(tunnel));
        assertTrue(out.contains(alert("Admin", "Steve", "Xray", 2)), out);

        // After the ratio flag resets the counters, two finds reached by long detours are no links.
        tunnel.clear();
        for (int x = 60; x <= 62; x++) tunnel.add("setblock " + x + " 40 0 GOLD_ORE");
        for (int x = 0; x <= 62; x++) tunnel.add("break Steve " + x + " 40 0");
        for (int x = 0; x <= 40; x++) tunnel.add("break Steve " + x + " 40 10");
        for (int x = 0; x <= 30; x++) tunnel.add("break Steve " + x + " 40 20");
        out = play(lines("setblock 40 40 10 EMERALD_ORE", "setblock 30 40 20 EMERALD_ORE", tunnel));
        assertTrue(out.contains(alert("Admin", "Steve", "Xray", 1)), out);
        assertFalse(out.contains(alert("Admin", "Steve", "Xray", 3)), out);
    }
}
