/*
 * Keeps an in-memory set of banned player UUIDs, seeded from banned-players.txt in the plugin data
 * folder when the manager is constructed. ban() adds the UUID to the set at once and appends one
 * "uuid|name|reason|timestamp" line to the file on an async task. isBanned() consults only the
 * set, never the file. Nothing shown removes an entry from either the set or the file.
 */
package ir.qualavia.anticheat.managers;

import ir.qualavia.anticheat.QualaviaAntiCheat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Persists UUIDs of every player QualaviaAntiCheat has banned, to a flat text
 * file in the plugin's data folder so the ban survives server restarts.
 */
public class BanManager {

    private static final DateTimeFormatter TIME_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final QualaviaAntiCheat plugin;
    private final Path banFile;
    /**
     * Concurrent set, so isBanned() and ban() need no lock of their own; fileLock guards only the
     * file appends.
     */
    private final Set<UUID> bannedPlayers = ConcurrentHashMap.newKeySet();
    /**
     * Lets only one async append write to the file at a time, so two bans issued close together
     * cannot interleave their lines.
     */
    private final Object fileLock = new Object();

    public BanManager(QualaviaAntiCheat plugin) {
        this.plugin = plugin;
        this.banFile = plugin.getDataFolder().toPath().resolve("banned-players.txt");
        load();
    }

    private void load() {
        try {
            // With no file yet, this creates the parent folder so the first append (which uses
            // CREATE) can succeed, and returns with an empty set and no log line.
            if (!Files.exists(banFile)) {
                Files.createDirectories(banFile.getParent());
                return;
            }
            for (String line : Files.readAllLines(banFile)) {
                if (line.isBlank() || line.startsWith("#")) continue;
                // Only the UUID before the first '|' is used, so a '|' inside the name or reason
                // cannot break loading; a line with no '|' is read whole as the UUID.
                String[] parts = line.split("\\|", 2);
                try {
                    bannedPlayers.add(UUID.fromString(parts[0].trim()));
                } catch (IllegalArgumentException ignored) {
                    // Skip malformed lines rather than failing the whole load.
                }
            }
            plugin.getLogger().info("[KAC] Loaded " + bannedPlayers.size() + " banned UUID(s) from disk.");
        } catch (IOException e) {
            plugin.getLogger().warning("[KAC] Could not load banned-players.txt: " + e.getMessage());
        }
    }

    /**
     * Registers a UUID as banned by KAC and persists it to disk asynchronously.
     */
    public void ban(Player player, String reason) {
        UUID uuid = player.getUniqueId();
        // Added before the write, so isBanned() is true at once; if the append fails, the ban
        // lasts only until restart.
        bannedPlayers.add(uuid);

        // Built on the calling thread, so the timestamp records when ban() ran rather than when
        // the async write happens.
        String line = uuid + "|" + player.getName() + "|" + reason + "|"
                + LocalDateTime.now().format(TIME_FORMAT) + System.lineSeparator();

        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            synchronized (fileLock) {
                try {
                    Files.writeString(banFile, line,
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                } catch (IOException e) {
                    plugin.getLogger().warning("[KAC] Could not persist ban for "
                            + player.getName() + ": " + e.getMessage());
                }
            }
        });
    }

    public boolean isBanned(UUID uuid) {
        return bannedPlayers.contains(uuid);
    }
}
