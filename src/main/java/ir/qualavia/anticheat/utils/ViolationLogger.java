/*
 * Appends timestamped lines to a text file under the plugin's data folder, at the path set by
 * logging.file. The constructor resolves that path and creates its parent directories.
 * logViolation, which is gated by logging.log-to-file, and logPunishment, which writes regardless
 * of that setting, format a line and pass it to write. write stamps the time on the calling thread
 * and appends from an async scheduler task, holding writeLock so that tasks append one at a time.
 */
package ir.qualavia.anticheat.utils;

import ir.qualavia.anticheat.QualaviaAntiCheat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Appends violations and punishments to a plain-text log file.
 *
 * Writes are asynchronous and serialized through a lock so concurrent writes
 * cannot interleave lines in the file.
 */
public class ViolationLogger
{

	private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private final QualaviaAntiCheat plugin;
	private final Path logFile;
	private final Object writeLock = new Object();

	public ViolationLogger(QualaviaAntiCheat plugin)
	{
		this.plugin = plugin;
		String configuredPath = plugin.getConfig().getString("logging.file", "logs/violations.log");
		// A relative setting is resolved under the data folder.
		this.logFile = plugin.getDataFolder().toPath().resolve(configuredPath);

		try
		{
			// A failure here is only logged, so construction still succeeds and later appends
			// report their own errors in write.
			Files.createDirectories(logFile.getParent());
		}
		catch (IOException e)
		{
			plugin.getLogger().warning("[KAC] Could not create log directory: " + e.getMessage());
		}
	}

	public void logViolation(Player player, String checkName, int vl, String tag)
	{
		if (!plugin.getConfig().getBoolean("logging.log-to-file", true))
		{
			return;
		}

		// With the tag "ground", the check "Speed" becomes "Speed (ground)"; with a null tag, only
		// the check name is used.
		String label = checkName + (tag != null ? " (" + tag + ")" : "");
		write("VIOLATION | " + player.getName() + " | " + label + " | VL:" + vl);
	}

	public void logPunishment(Player player, String checkName, String action)
	{
		write("PUNISH    | " + player.getName() + " (" + player.getUniqueId() + ") | " + checkName + " | " + action);
	}

	private void write(String line)
	{
		// The time is taken before scheduling, so it records when the event was logged rather than
		// when the async task runs.
		String stamped = "[" + LocalDateTime.now().format(TIME_FORMAT) + "] " + line + System.lineSeparator();
		Bukkit.getScheduler().runTaskAsynchronously(plugin, () ->
		{
			synchronized (writeLock)
			{
				try
				{
					// CREATE makes the file on the first write, and APPEND keeps earlier entries.
					Files.writeString(logFile, stamped, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
				}
				catch (IOException e)
				{
					plugin.getLogger().warning("[KAC] Failed to write violation log: " + e.getMessage());
				}
			}
		});
	}
}
