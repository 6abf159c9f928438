package ir.qualavia.anticheat.commands;

import ir.qualavia.anticheat.QualaviaAntiCheat;
import ir.qualavia.anticheat.utils.ConfigValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * /kac reload, /kac info <player> and /kacalerts.
 */
public class KACCommand implements CommandExecutor, TabCompleter {

    private static final List<String> SUB_COMMANDS = List.of("reload", "info");
    private static final String USAGE = "§e[KAC] Usage: /kac reload | /kac info <player>";

    private final QualaviaAntiCheat plugin;

    public KACCommand(QualaviaAntiCheat plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("kacalerts")) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage("§c[KAC] Only players can toggle alerts.");
            } else if (!player.hasPermission("kac.alerts")) {
                sender.sendMessage("§c[KAC] You do not have permission to do that.");
            } else {
                plugin.getAlertManager().toggleAlerts(player);
            }
            return true;
        }

        if (!sender.hasPermission("kac.admin")) {
            sender.sendMessage("§c[KAC] You do not have permission to do that.");
            return true;
        }
        if (args.length == 0) {
            sender.sendMessage(USAGE);
            return true;
        }

        switch (args[0].toLowerCase()) {
            case "reload" -> {
                plugin.reloadConfig();
                List<String> problems = ConfigValidator.validate(plugin);
                if (problems.isEmpty()) {
                    sender.sendMessage("§a[KAC] Configuration reloaded.");
                } else {
                    sender.sendMessage("§c[KAC] config.yml has " + problems.size() + " problem(s):");
                    for (String problem : problems) {
                        sender.sendMessage("§c  - " + problem);
                    }
                }
            }
            case "info" -> {
                if (args.length < 2) {
                    sender.sendMessage(USAGE);
                    return true;
                }
                Player target = Bukkit.getPlayerExact(args[1]);
                if (target == null) {
                    sender.sendMessage("§c[KAC] Player " + args[1] + " is not online.");
                    return true;
                }
                Map<String, Integer> violations = plugin.getViolationManager().getViolations(target);
                if (violations.isEmpty()) {
                    sender.sendMessage("§a[KAC] " + target.getName() + " has no violations.");
                    return true;
                }
                sender.sendMessage("§8[§cKAC§8] §eViolations of " + target.getName() + ":");
                new TreeMap<>(violations).forEach((check, vl) ->
                        sender.sendMessage("§7 - §f" + check + " §7| VL: §c" + vl));
            }
            default -> sender.sendMessage(USAGE);
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> options = new ArrayList<>();
        if (args.length == 1) {
            options.addAll(SUB_COMMANDS);
        } else if (args.length == 2 && args[0].equalsIgnoreCase("info")) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                options.add(player.getName());
            }
        }
        String typed = args.length == 0 ? "" : args[args.length - 1].toLowerCase();
        options.removeIf(option -> !option.toLowerCase().startsWith(typed));
        return options;
    }
}
