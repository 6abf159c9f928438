package ir.qualavia.anticheat;

import static ir.qualavia.anticheat.Harness.alert;
import static ir.qualavia.anticheat.Harness.lines;
import static ir.qualavia.anticheat.ViolationsTest.speeding;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ServerPlayer;

/** /kacalerts, /kac reload, /kac info, tab completion, and a quit clearing the player's state. */
class CommandsTest {

    @TempDir
    Path dir;

    @Test
    void kacAlertsTogglesAStaffMembersAlerts() throws Exception {
        String out = Harness.run(dir, lines("join Mod 50.5 64 50.5", "perm Mod kac.alerts", "join Steve",
                "cmd Mod kacalerts", speeding("Steve", 1), "cmd Mod kacalerts", "move Steve 0.5 64 0.5 true",
                "cmd Steve kacalerts", "kacalerts"));
        assertTrue(out.contains("[to Mod] §c[KAC] هشدارها خاموش شد."), out);
        assertFalse(out.contains(alert("Mod", "Steve", "Speed", 1)), out);
        assertTrue(out.contains("[to Mod] §a[KAC] هشدارها روشن شد."), out);
        assertTrue(out.contains(alert("Mod", "Steve", "Speed", 2)), out);
        assertTrue(out.contains("[to Steve] §c[KAC] You do not have permission to do that."), out);
        assertTrue(out.contains("[to CONSOLE] §c[KAC] Only players can toggle alerts."), out);
    }

    @Test
    void kacInfoListsAPlayersViolationLevels() throws Exception {
        String out = Harness.run(dir, lines("join Admin 100.5 64 100.5", "perm Admin kac.admin", "join Steve",
                speeding("Steve", 2), "setblock 5 40 5 DIAMOND_ORE", "break Steve 5 40 5",
                "cmd Admin kac info Steve", "cmd Steve kac info Steve", "kac info Nobody", "kac info", "kac dance"));
        assertTrue(out.contains("[to Admin] §8[§cKAC§8] §eViolations of Steve:\n"
                + "[to Admin] §7 - §fSpeed §7| VL: §c2\n[to Admin] §7 - §fXray §7| VL: §c5\n"), out);
        assertTrue(out.contains("[to Steve] §c[KAC] You do not have permission to do that."), out);
        assertTrue(out.contains("[to CONSOLE] §c[KAC] Player Nobody is not online."), out);
        assertEquals(2, out.split("\\[to CONSOLE] §e\\[KAC] Usage: /kac reload \\| /kac info <player>", -1).length - 1, out);
    }

    @Test
    void kacReloadReadsTheConfigAgainAndReportsProblems() throws Exception {
        Harness harness = new Harness(dir).send("join Steve");
        harness.await("Packet-layer interception ON");
        Harness.config(dir, "checks.Speed.violations", 1, "checks.Speed.action", "SMITE");
        harness.send(lines("kac reload", speeding("Steve", 2)));
        String out = harness.await("VL:1\n[WARNING] [QualaviaAntiCheat] [KAC] Unknown action 'SMITE' for check Speed\n"
                + "[WARNING] [QualaviaAntiCheat] [ALERT] Steve | Speed | VL:1\n");
        assertTrue(out.contains("[to CONSOLE] §c[KAC] config.yml has 1 problem(s):\n"
                + "[to CONSOLE] §c  - checks.Speed.action must be one of WARN/KICK/BAN, found: SMITE\n"), out);

        Harness.config(dir);
        out = harness.send("kac reload").stop();
        assertTrue(out.contains("[to CONSOLE] §a[KAC] Configuration reloaded."), out);
    }

    @Test
    void tabCompletionOffersSubCommandsThenPlayers() throws Exception {
        Harness harness = new Harness(dir).send("join Steve", "join Alex", "join Sam", "kac info Sam");
        harness.await("Sam has no violations.");
        PluginCommand kac = QualaviaAntiCheat.getInstance().getCommand("kac");
        TabCompleter completer = kac.getTabCompleter();
        ServerPlayer steve = (ServerPlayer) Bukkit.getPlayerExact("Steve");

        assertEquals(List.of("reload", "info"), completer.onTabComplete(steve, kac, "kac", new String[] {""}));
        assertEquals(List.of("info"), completer.onTabComplete(steve, kac, "kac", new String[] {"i"}));
        assertEquals(Set.of("Steve", "Sam"), Set.copyOf(completer.onTabComplete(steve, kac, "kac", new String[] {"info", "S"})));
        assertEquals(List.of(), completer.onTabComplete(steve, kac, "kac", new String[] {"reload", ""}));
        harness.stop();
    }

    @Test
    void aQuitRemovesThePacketHandlerAndClearsTheState() throws Exception {
        Harness harness = new Harness(dir).send(lines("join Steve", speeding("Steve", 1), "kac info Steve"));
        harness.await("§fSpeed §7| VL: §c1");
        ServerPlayer steve = (ServerPlayer) Bukkit.getPlayerExact("Steve");
        assertTrue(steve.getChannel().pipeline().names().contains("kac_pre_handler"));

        String out = harness.send("quit Steve", "join Steve", "kac info Steve").stop();
        assertFalse(steve.getChannel().pipeline().names().contains("kac_pre_handler"));
        assertTrue(out.contains("[to CONSOLE] §a[KAC] Steve has no violations."), out);
    }
}
