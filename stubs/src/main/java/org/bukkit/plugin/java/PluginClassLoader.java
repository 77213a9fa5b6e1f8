// Stand-in of the Bukkit API (no registry here serves it): the members SteveGPT and bStats call, with the stand-in server's own bodies.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

// Loads one plug-in (a jar, or a folder of classes) in a class loader of its own, as a server does
public class PluginClassLoader extends URLClassLoader {
    private final Map<String, Object> description;
    private JavaPlugin plugin;

    public PluginClassLoader(File file, ClassLoader parent) throws IOException {
        super(new URL[] {file.toURI().toURL()}, parent);
        URL yml = findResource("plugin.yml");
        if (yml == null) throw new IOException(file + " holds no plugin.yml");
        try (InputStream in = yml.openStream()) {
            description = new Yaml().load(in);
        }
    }

    // plugin.yml as read: name, main, commands, permissions
    public Map<String, Object> getDescription() {
        return description;
    }

    public JavaPlugin getPlugin() {
        return plugin;
    }

    // Creates the main class, gives it plugins/<name>/ as its data folder and calls onEnable
    public JavaPlugin enable(File pluginsFolder) throws ReflectiveOperationException {
        plugin = (JavaPlugin) loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.loader = this;
        plugin.dataFolder = new File(pluginsFolder, (String) description.get("name"));
        plugin.enabled = true;
        // An exception from onEnable reaches the caller here; Bukkit catches and logs it.
        plugin.onEnable();
        return plugin;
    }

    public void disable() {
        plugin.enabled = false;
        plugin.onDisable();
    }
}
