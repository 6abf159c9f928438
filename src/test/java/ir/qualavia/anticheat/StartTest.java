/*
 * Starts the plug-in through the harness in a temporary folder and checks what start-up and
 * shutdown leave behind. It covers three cases: a fresh start writes the default config.yml and
 * answers the kac command, a config with bad values is reported line by line and leaves the
 * plug-in disabled, and stopping clears the Reach check's tracking task.
 */
package ir.qualavia.anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ir.qualavia.anticheat.checks.ReachCheck;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {

    @TempDir
    Path dir;

    @Test
    void startsWithTheBundledConfig() throws Exception {
        String out = Harness.run(dir, "join Steve", "kac info Steve");

        byte[] bundled;
        // The expected bytes are read from the config.yml resource on the test class path, so the
        // test follows whatever that resource holds.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            bundled = in.readAllBytes();
        }
        assertEquals(new String(bundled), Files.readString(dir.resolve("plugins/QualaviaAntiCheat/config.yml")));
        assertTrue(out.contains("[INFO] [QualaviaAntiCheat] §a║   Qualavia Anti Cheat v3.3"), out);
        assertTrue(out.contains("[to CONSOLE] §a[KAC] Steve has no violations."), out);
    }

    @Test
    void refusesABadConfig() throws Exception {
        // Setting the action to SMITE and the threshold to -3 gives two separate errors, so the
        // report must count exactly 2.
        Harness.config(dir, "checks.Speed.action", "SMITE", "checks.Fly.violations", -3);

        String out = Harness.run(dir, "join Steve", "kac info Steve");

        assertTrue(out.contains("[SEVERE] [QualaviaAntiCheat] config.yml has 2 problem(s)"), out);
        assertTrue(out.contains("[SEVERE] [QualaviaAntiCheat]   - checks.Speed.action must be one of WARN/KICK/BAN, found: SMITE"), out);
        assertTrue(out.contains("[SEVERE] [QualaviaAntiCheat]   - checks.Fly.violations must be a positive whole number, found: -3"), out);
        assertTrue(out.contains("Qualavia AntiCheat 3.3 disabled."), out);
        // The missing banner and the "Unknown command." reply show that enabling went no further
        // than the config check.
        assertFalse(QualaviaAntiCheat.getInstance().isEnabled());
        assertFalse(out.contains("Qualavia Anti Cheat v3.3"), out);
        assertTrue(out.contains("[to CONSOLE] Unknown command."), out);
    }

    @Test
    void stopShutsEachCheckDown() throws Exception {
        Harness harness = new Harness(dir);
        harness.await("Packet-layer interception ON");
        ReachCheck reach = (ReachCheck) QualaviaAntiCheat.getInstance().getCheckManager().getCheck("Reach");
        // trackingTask is private, so it is read by reflection; non-null before stop and null
        // after shows that shutdown reached this check and dropped the task.
        Field task = ReachCheck.class.getDeclaredField("trackingTask");
        task.setAccessible(true);
        assertNotNull(task.get(reach));

        String out = harness.stop();

        assertNull(task.get(reach));
        // endsWith requires the disabled message to be the last line written on stop.
        assertTrue(out.endsWith("[INFO] [QualaviaAntiCheat] Qualavia AntiCheat 3.3 disabled." + System.lineSeparator()), out);
    }
}
