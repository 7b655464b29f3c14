/* Stand-in for the Paper server API: only the members the plug-in calls, written for this project. */
package org.bukkit.configuration.file;

import java.util.Map;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

/** YAML text through SnakeYAML; mappings become sections, so dotted paths reach into them. */
public class YamlConfiguration extends FileConfiguration {
    private static Yaml yaml() {
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setIndent(2);
        LoaderOptions loader = new LoaderOptions();
        return new Yaml(new SafeConstructor(loader), new Representer(dumper), dumper, loader);
    }

    @Override
    public String saveToString() {
        // Only values are written: comments and a header from the loaded text are lost, while
        // Bukkit's YamlConfiguration reads them on load and writes them back by default.
        return map.isEmpty() ? "" : yaml().dump(toPlainMap());
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object root;
        try {
            root = yaml().load(contents);
        } catch (YAMLException exception) {
            throw new InvalidConfigurationException(exception.getMessage(), exception);
        }
        map.clear();
        if (root == null) return;
        if (!(root instanceof Map<?, ?> values)) throw new InvalidConfigurationException("Top level is not a Map.");
        values.forEach((key, value) -> set(String.valueOf(key), value));
    }

}
