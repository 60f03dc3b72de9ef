// Stand-in for org.bukkit.configuration.file.YamlConfiguration (Bukkit API): YAML text read and written with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.representer.Representer;

/**
 * A configuration kept as YAML: block style, indent 2. The values are read by SnakeYAML's safe loader; the comments
 * come from a second, node-level reading of the same text and are put back on the nodes before writing. The header
 * (the comments at the top up to their last blank line) and the comments after the last key survive a load and a
 * save. A map with a "==" key holds a {@link ConfigurationSerializable} object.
 */
public class YamlConfiguration extends FileConfiguration {

    private static final Logger LOG = Logger.getLogger(YamlConfiguration.class.getName());

    private List<String> header = new ArrayList<>();
    private List<String> footer = new ArrayList<>();

    /** Loads the file; a missing file gives an empty configuration, so does a broken one (with a log line). */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException missing) {
            // nothing there yet
        } catch (IOException | InvalidConfigurationException e) {
            LOG.log(Level.SEVERE, file + " is not readable YAML, so it counts as empty", e);
        }
        return config;
    }

    /** Loads what the reader gives; broken text gives an empty configuration (with a log line). */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            LOG.log(Level.SEVERE, "YAML text that is not readable counts as empty", e);
        }
        return config;
    }

    /**
     * @throws InvalidConfigurationException when the text is no YAML (the message keeps SnakeYAML's "line N, column M"),
     *                                       is not keys with values at its top, or holds an object that can't be rebuilt
     */
    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        LoaderOptions withComments = new LoaderOptions();
        withComments.setProcessComments(true);
        Node tree;
        Object values;
        try {
            tree = new Yaml(withComments).compose(new StringReader(contents));
            // a reading of its own: constructing drops the earlier of two equal keys from the tree, with their comments
            values = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e);
        }
        if (values != null && !(values instanceof Map)) {
            throw new InvalidConfigurationException("The YAML holds no keys with values at its top, but "
                    + values.getClass().getSimpleName());
        }
        @SuppressWarnings("unchecked")
        Map<Object, Object> top = values == null ? new LinkedHashMap<>() : (Map<Object, Object>) values;
        try {
            top.replaceAll((key, value) -> revive(value));
        } catch (IllegalArgumentException e) {
            throw new InvalidConfigurationException("An object written in the YAML can't be rebuilt: " + e.getMessage(), e);
        }
        clear();
        fill(this, top);
        header = new ArrayList<>();
        footer = new ArrayList<>();
        if (tree instanceof MappingNode root) {
            takeHeader(root);
            footer = texts(root.getEndComments());
            readComments(this, root);
        }
    }

    /** Turns each map with a "==" key in the value into its object, the innermost first; lists and maps are changed in place. */
    @SuppressWarnings("unchecked")
    private static Object revive(Object value) {
        if (value instanceof List<?> list) ((List<Object>) list).replaceAll(YamlConfiguration::revive);
        if (!(value instanceof Map<?, ?> map)) return value;
        ((Map<Object, Object>) map).replaceAll((key, inner) -> revive(inner));
        return map.containsKey(ConfigurationSerialization.SERIALIZED_TYPE_KEY)
                ? ConfigurationSerialization.deserializeObject((Map<String, ?>) map) : map;
    }

    /** Puts the entries in the section, a map as a section of its own. */
    private static void fill(ConfigurationSection section, Map<?, ?> entries) {
        entries.forEach((key, value) -> {
            if (value instanceof Map<?, ?> inner) fill(section.createSection(String.valueOf(key)), inner);
            else section.set(String.valueOf(key), value);
        });
    }

    /**
     * The comments at the top up to their last blank line become the header; the rest stays with the first key. In a
     * file without keys SnakeYAML keeps them on the document, and they are all the header.
     */
    private void takeHeader(MappingNode root) {
        Node holder = root.getBlockComments() == null && !root.getValue().isEmpty() ? root.getValue().get(0).getKeyNode() : root;
        List<CommentLine> top = holder.getBlockComments() == null ? List.of() : holder.getBlockComments();
        int blank = top.size() - 1;
        while (blank >= 0 && top.get(blank).getCommentType() != CommentType.BLANK_LINE) blank--;
        if (holder == root && blank < 0) blank = top.size(); // no key to keep them: all of them are the header
        header = texts(top.subList(0, Math.max(blank, 0)));
        while (!header.isEmpty() && header.get(0) == null) header.remove(0);
        if (holder != root) holder.setBlockComments(new ArrayList<>(top.subList(blank + 1, top.size())));
    }

    /** Gives each key of the section the comments SnakeYAML found above it and after it. */
    private static void readComments(ConfigurationSection section, MappingNode mapping) {
        for (NodeTuple pair : mapping.getValue()) {
            if (!(pair.getKeyNode() instanceof ScalarNode key)) continue;
            Node value = pair.getValueNode();
            section.setComments(key.getValue(), texts(key.getBlockComments()));
            section.setInlineComments(key.getValue(), texts((value instanceof ScalarNode ? value : key).getInLineComments()));
            ConfigurationSection child = section.getConfigurationSection(key.getValue());
            if (child != null && value instanceof MappingNode inner) readComments(child, inner);
        }
    }

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setProcessComments(true);
        Yaml yaml = new Yaml(new Representer(options), options);
        MappingNode root = (MappingNode) yaml.represent(plain(this));
        writeComments(this, root);
        List<String> top = new ArrayList<>(header);
        if (!top.isEmpty()) top.add(null);
        root.setBlockComments(lines(top, CommentType.BLOCK));
        root.setEndComments(lines(footer, CommentType.BLOCK));
        if (root.getValue().isEmpty()) {
            if (top.isEmpty() && footer.isEmpty()) return "";
            root.setFlowStyle(DumperOptions.FlowStyle.FLOW);
        }
        StringWriter text = new StringWriter();
        yaml.serialize(root, text);
        return text.toString();
    }

    /** The value as plain maps, lists and scalars: a section as a map, an object as its map with a "==" key. */
    private static Object plain(Object value) {
        if (value instanceof ConfigurationSection section) return plain(section.getValues(false));
        if (value instanceof ConfigurationSerializable object) return plain(ConfigurationSerialization.serializeObject(object));
        if (value instanceof List<?> list) return new ArrayList<>(list.stream().map(YamlConfiguration::plain).toList());
        if (!(value instanceof Map<?, ?> map)) return value;
        Map<Object, Object> copy = new LinkedHashMap<>();
        map.forEach((key, inner) -> copy.put(key, plain(inner)));
        return copy;
    }

    /** Puts each key's comments on the nodes SnakeYAML writes them from: after a scalar value, else after the key. */
    private static void writeComments(ConfigurationSection section, MappingNode mapping) {
        for (NodeTuple pair : mapping.getValue()) {
            Node key = pair.getKeyNode();
            Node value = pair.getValueNode();
            String name = ((ScalarNode) key).getValue();
            key.setBlockComments(lines(section.getComments(name), CommentType.BLOCK));
            (value instanceof ScalarNode ? value : key).setInLineComments(lines(section.getInlineComments(name), CommentType.IN_LINE));
            ConfigurationSection child = section.getConfigurationSection(name);
            if (child != null && value instanceof MappingNode inner) writeComments(child, inner);
        }
    }

    /** Comment texts as the API keeps them: without the one space after "#", null for a blank line. */
    private static List<String> texts(List<CommentLine> lines) {
        List<String> texts = new ArrayList<>();
        for (CommentLine line : lines == null ? List.<CommentLine>of() : lines) {
            String text = line.getValue();
            texts.add(line.getCommentType() == CommentType.BLANK_LINE ? null : text.startsWith(" ") ? text.substring(1) : text);
        }
        return texts;
    }

    /** Comment texts back to SnakeYAML's lines, which it writes as "#" and the value. */
    private static List<CommentLine> lines(List<String> texts, CommentType type) {
        List<CommentLine> lines = new ArrayList<>();
        for (String text : texts) {
            lines.add(text == null ? new CommentLine(null, null, "", CommentType.BLANK_LINE)
                    : new CommentLine(null, null, text.isEmpty() ? "" : " " + text, type));
        }
        return lines;
    }
}
