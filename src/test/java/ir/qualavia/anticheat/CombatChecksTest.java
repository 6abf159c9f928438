package ir.qualavia.anticheat;

import static ir.qualavia.anticheat.Harness.alert;
import static ir.qualavia.anticheat.Harness.tagged;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Combat and packet-layer checks, driven through the stand-in server's events and packets. */
class CombatChecksTest {

    @TempDir
    Path dir;

    /** Staff player Admin far away, Steve at 0.5 64 0.5 facing +z, Alex at 0.5 64 {@code alexZ}. */
    private Harness arena(double alexZ) {
        return new Harness(dir).send("join Admin 100.5 64 100.5", "perm Admin kac.alerts", "join Steve",
                "join Alex 0.5 64 " + alexZ);
    }

    private static String[] repeat(int times, String... lines) {
        List<String> all = new ArrayList<>();
        for (int i = 0; i < times; i++) all.addAll(List.of(lines));
        return all.toArray(String[]::new);
    }

    @Test
    void killAuraFlagsTheAttackRate() throws Exception {
        String out = arena(2.5).send(repeat(5, "attack Steve Alex")).stop();
        assertTrue(out.contains(alert("Admin", "Steve", "KillAura", 1)), out);

        out = arena(2.5).send(repeat(5, "attack Steve Alex", "wait 3")).stop();
        assertFalse(out.contains("| §fKillAura"), out);
    }

    /** Three hits behind the attacker; the third spawns the probe and returns its id. */
    private static String probeAfterHitsBehind(Harness harness) throws InterruptedException {
        harness.send(repeat(3, "attack Steve Alex", "wait 3"));
        Matcher spawn = Pattern.compile("\\[spawn #(\\d+) (ArmorStand|Zombie)] 0\\.50 64\\.00 -2\\.30")
                .matcher(harness.await("[spawn #"));
        assertTrue(spawn.find(), harness.output());
        assertTrue(harness.output().contains(alert("Admin", "Steve", "KillAura", 6)), harness.output());
        return spawn.group(1);
    }

    @Test
    void killAuraProbeConfirmsAHitOnIt() throws Exception {
        Harness harness = arena(-1.5);
        String id = probeAfterHitsBehind(harness);
        String out = harness.send("attack Steve #" + id, "wait 2").stop();
        assertTrue(out.contains("[remove #" + id + "]"), out);
        assertTrue(out.contains(alert("Admin", "Steve", tagged("KillAura", "Fake-Entity"), 9)), out);
    }

    @Test
    void killAuraProbeLeftAloneIsRemovedWithoutConfirming() throws Exception {
        Harness harness = arena(-1.5);
        String id = probeAfterHitsBehind(harness);
        String out = harness.send("wait 45", "attack Steve #" + id, "wait 2").stop();
        assertTrue(out.contains("[remove #" + id + "]"), out);
        assertFalse(out.contains("Fake-Entity"), out);
    }

    @Test
    void autoClickerFlagsTheRateAndARegularPattern() throws Exception {
        // Pairs of swings a tick apart: 19 within a second, at uneven gaps.
        String out = arena(2.5).send(repeat(10, "swing Steve", "swing Steve", "wait 1")).stop();
        assertTrue(out.contains(alert("Admin", "Steve", "AutoClicker", 1)), out);

        out = arena(2.5).send(repeat(8, "swing Steve", "wait 2")).stop();
        assertTrue(out.contains(alert("Admin", "Steve", "AutoClicker", 3)), out);

        List<String> irregular = new ArrayList<>();
        for (int wait : new int[] {2, 5, 3, 4, 2, 5, 3, 4}) Collections.addAll(irregular, "swing Steve", "wait " + wait);
        out = arena(2.5).send(irregular.toArray(String[]::new)).stop();
        assertFalse(out.contains("| §fAutoClicker"), out);
    }

    @Test
    void reachFlagsHitsBeyondTheReachWithPingCompensation() throws Exception {
        String out = arena(4.8).send("attack Steve Alex").stop();
        assertTrue(out.contains(alert("Admin", "Steve", "Reach", 1)), out);

        out = arena(3.3).send("attack Steve Alex").stop();
        assertFalse(out.contains("| §fReach"), out);

        out = arena(4.1).send("attack Steve Alex").stop();
        assertTrue(out.contains(alert("Admin", "Steve", "Reach", 1)), out);
        out = arena(4.1).send("set Steve Ping 400", "attack Steve Alex").stop();
        assertFalse(out.contains("| §fReach"), out);
    }

    @Test
    void velocityFlagsAHitPlayerWhoDoesNotMove() throws Exception {
        String out = arena(2.5).send("attack Steve Alex", "wait 10").stop();
        assertTrue(out.contains(alert("Admin", "Alex", "Velocity", 1)), out);

        out = arena(2.5).send("attack Steve Alex", "move Alex 0.5 64 2.8 true", "wait 10").stop();
        assertFalse(out.contains("| §fVelocity"), out);

        out = arena(2.5).send("setblock 0 64 3 STONE", "attack Steve Alex", "wait 10").stop();
        assertFalse(out.contains("| §fVelocity"), out);
    }

    @Test
    void packetTimerFlagsTooManyMovePackets() throws Exception {
        String out = arena(2.5).send(repeat(27, "move Steve 0.5 64 0.5 true")).send("wait 2").stop();
        assertTrue(out.contains(alert("Admin", "Steve", tagged("PacketTimer", "PacketLayer"), 1)), out);
    }

    @Test
    void packetValidatorFlagsBadCoordinatesAndRapidAttacks() throws Exception {
        String out = arena(2.5).send(repeat(7, "attack Steve Alex")).send("wait 2", "move Steve NaN 64 0.5 true",
                "wait 2", "move Steve 30000001 64 0.5 true", "wait 2").stop();
        assertTrue(out.contains(alert("Admin", "Steve", tagged("PacketValidator", "RapidAttack"), 1)), out);
        assertTrue(out.contains(alert("Admin", "Steve", tagged("PacketValidator", "NaN/Inf coords"), 2)), out);
        assertTrue(out.contains(alert("Admin", "Steve", tagged("PacketValidator", "Out-of-bounds coords"), 3)), out);
    }
}
