// Stand-in of the Bukkit API (no registry here serves it): the members SteveGPT and bStats call, with the stand-in server's own bodies.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin implements Plugin {
    // Set by the PluginClassLoader that loads the plug-in
    PluginClassLoader loader;
    File dataFolder;
    boolean enabled;
    private FileConfiguration config;

    private File configFile() {
        return new File(dataFolder, "config.yml");
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    // Reads config.yml from the data folder, with the jar's config.yml as its defaults
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(configFile());
        URL defaults = loader.findResource("config.yml");
        if (defaults == null) return;
        try (InputStream in = defaults.openStream()) {
            Map<?, ?> map = new Yaml().load(in);
            if (map != null) map.forEach((key, value) -> config.addDefault(key.toString(), value));
        } catch (IOException e) {
            System.err.println("Cannot read the default config.yml: " + e);
        }
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile());
        } catch (IOException e) {
            // Errors go to standard error here, not to the plug-in's logger as in Bukkit.
            System.err.println("Could not save " + configFile() + ": " + e);
        }
    }

    public void saveDefaultConfig() {
        URL defaults = loader.findResource("config.yml");
        // A jar without config.yml is skipped silently here, while Bukkit's saveDefaultConfig goes
        // through saveResource, which throws IllegalArgumentException for a missing resource.
        if (configFile().exists() || defaults == null) return;
        dataFolder.mkdirs();
        try (InputStream in = defaults.openStream()) {
            Files.copy(in, configFile().toPath());
        } catch (IOException e) {
            System.err.println("Could not save " + configFile() + ": " + e);
        }
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return null;
    }
}
