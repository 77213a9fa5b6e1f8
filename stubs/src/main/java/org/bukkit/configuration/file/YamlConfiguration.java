// Stand-in of the Bukkit API (no registry here serves it): the members SteveGPT and bStats call, with the stand-in server's own bodies.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    public YamlConfiguration() {
        options = new YamlConfigurationOptions();
    }

    // A missing or unreadable file gives an empty configuration, as on Bukkit
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.isFile()) {
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                config.load(reader);
            } catch (Exception e) {
                System.err.println("Cannot load " + file + ": " + e);
            }
        }
        return config;
    }

    private void load(Reader reader) {
        Map<?, ?> map = new Yaml().load(reader);
        // Only top-level keys become strings here; nested maps keep the key types SnakeYAML gives,
        // so a path through a numeric nested key finds nothing, unlike Bukkit, which turns every
        // key into a string.
        if (map != null) map.forEach((key, value) -> values.put(key.toString(), value));
    }

    @Override
    public YamlConfigurationOptions options() {
        return (YamlConfigurationOptions) options;
    }

    @Override
    public void save(File file) throws IOException {
        Object tree = options.copyDefaults() ? merge(defaults, values) : values;
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            if (options().header() != null) {
                for (String line : options().header().split("\n")) writer.write("# " + line + "\n");
            }
            new Yaml(dumper).dump(tree, writer);
        }
    }

    // The defaults with the values over them
    private static Object merge(Object def, Object value) {
        if (!(def instanceof Map) || !(value instanceof Map)) return value != null ? value : def;
        Map<Object, Object> merged = new LinkedHashMap<>((Map<?, ?>) def);
        ((Map<?, ?>) value).forEach((key, inner) -> merged.put(key, merge(merged.get(key), inner)));
        return merged;
    }
}
