// Stand-in for Paper 1.20.1's API, written for QualaviaAntiCheat; not Paper's code.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

/** Base of a plug-in's main class; the host calls {@link #init} and then {@link #setEnabled}. */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private String name;
    private File dataFolder;
    private Logger logger;
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private volatile FileConfiguration config;
    private boolean enabled;

    public final void init(Server server, String name, File dataFolder, Logger logger, Collection<String> commandNames) {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
        this.logger = logger;
        for (String command : commandNames) {
            commands.put(command.toLowerCase(Locale.ROOT), new PluginCommand(command, this));
        }
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    public final String getName() { return name; }
    public final Server getServer() { return server; }
    public final File getDataFolder() { return dataFolder; }
    public final Logger getLogger() { return logger; }

    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** Re-reads config.yml from the data folder; an unreadable file is logged and read as empty. */
    public void reloadConfig() {
        try {
            // Unlike Paper, the bundled config.yml is not set as defaults, so a key missing from
            // the file gets no fallback value.
            config = FileConfiguration.load(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            logger.severe("Cannot load config.yml: " + e.getMessage());
            config = new FileConfiguration(Map.of());
        }
    }

    /** Writes the config.yml bundled in the plug-in to the data folder, unless one is there. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            // A plug-in with no bundled config.yml gets a logged error here; Paper's saveResource
            // throws IllegalArgumentException.
            if (in == null) throw new IOException("the plug-in has no config.yml");
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            logger.severe("Could not save config.yml: " + e.getMessage());
        }
    }
}
