// Stand-in for org.bukkit.configuration.file.YamlConfiguration (Bukkit API), built on SnakeYAML.
package org.bukkit.configuration.file;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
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
import org.yaml.snakeyaml.nodes.AnchorNode;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.SequenceNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.reader.UnicodeReader;
import org.yaml.snakeyaml.representer.Representer;

/**
 * A configuration stored as YAML: block style, indent 2, list dashes level with their key.
 * Comments above keys, comments after values, the header (the comment block that ends with a
 * blank line at the top) and the footer are kept from load to save. Maps with a "==" key are
 * {@link ConfigurationSerializable} objects.
 */
public class YamlConfiguration extends FileConfiguration {

    private List<String> header = new ArrayList<>();
    private List<String> footer = new ArrayList<>();

    @Override
    public String saveToString() {
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setIndent(2);
        dumper.setWidth(80);
        dumper.setProcessComments(options().parseComments());
        Representer representer = new YamlRepresenter(dumper);

        MappingNode node = toNodeTree(this, representer);
        List<String> head = new ArrayList<>(header);
        if (!head.isEmpty()) head.add(null);
        node.setBlockComments(commentLines(head, CommentType.BLOCK));
        node.setEndComments(commentLines(footer, CommentType.BLOCK));
        if (node.getValue().isEmpty()) {
            if (node.getBlockComments().isEmpty() && node.getEndComments().isEmpty()) return "";
            node.setFlowStyle(DumperOptions.FlowStyle.FLOW);
        }
        StringWriter writer = new StringWriter();
        new Yaml(new SafeConstructor(new LoaderOptions()), representer, dumper).serialize(node, writer);
        return writer.toString();
    }

    private MappingNode toNodeTree(ConfigurationSection section, Representer representer) {
        List<NodeTuple> tuples = new ArrayList<>();
        for (Map.Entry<String, Object> e : section.getValues(false).entrySet()) {
            Node key = representer.represent(e.getKey());
            Node value = e.getValue() instanceof ConfigurationSection
                    ? toNodeTree((ConfigurationSection) e.getValue(), representer)
                    : representer.represent(e.getValue());
            key.setBlockComments(commentLines(section.getComments(e.getKey()), CommentType.BLOCK));
            List<CommentLine> inline = commentLines(section.getInlineComments(e.getKey()), CommentType.IN_LINE);
            if (value instanceof MappingNode || value instanceof SequenceNode) key.setInLineComments(inline);
            else value.setInLineComments(inline);
            tuples.add(new NodeTuple(key, value));
        }
        return new MappingNode(Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK);
    }

    /**
     * @throws InvalidConfigurationException on broken YAML (message carries SnakeYAML's
     *                                       "line N, column M") or when the top level is not a map
     */
    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        LoaderOptions loader = new LoaderOptions();
        loader.setMaxAliasesForCollections(Integer.MAX_VALUE);
        loader.setCodePointLimit(Integer.MAX_VALUE);
        loader.setNestingDepthLimit(100);
        loader.setProcessComments(options().parseComments());
        YamlConstructor constructor = new YamlConstructor(loader);
        DumperOptions dumper = new DumperOptions();
        Yaml yaml = new Yaml(constructor, new YamlRepresenter(dumper), dumper, loader);

        Node raw;
        try (Reader reader = new UnicodeReader(new ByteArrayInputStream(contents.getBytes(StandardCharsets.UTF_8)))) {
            raw = yaml.compose(reader);
        } catch (YAMLException | IOException e) {
            throw new InvalidConfigurationException(e);
        }
        if (raw != null && !(raw instanceof MappingNode)) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        clear();
        header = new ArrayList<>();
        footer = new ArrayList<>();
        if (raw == null) return;
        MappingNode node = (MappingNode) raw;
        try {
            splitHeader(node);
            header = commentStrings(node.getBlockComments());
            if (!header.isEmpty()) header.remove(header.size() - 1);
            while (!header.isEmpty() && header.get(0) == null) header.remove(0);
            footer = commentStrings(node.getEndComments());
            fromNodeTree(node, this, constructor);
        } catch (YAMLException e) {
            clear();
            throw new InvalidConfigurationException(e);
        }
    }

    /** Moves the comments above the first key, up to their last blank line, to the document (the header). */
    private static void splitHeader(MappingNode node) {
        if (node.getBlockComments() != null || node.getValue().isEmpty()) return;
        Node first = node.getValue().get(0).getKeyNode();
        List<CommentLine> lines = first.getBlockComments();
        if (lines == null) return;
        int blank = -1;
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).getCommentType() == CommentType.BLANK_LINE) blank = i;
        }
        if (blank < 0) return;
        node.setBlockComments(new ArrayList<>(lines.subList(0, blank + 1)));
        first.setBlockComments(new ArrayList<>(lines.subList(blank + 1, lines.size())));
    }

    private void fromNodeTree(MappingNode input, ConfigurationSection section, YamlConstructor constructor) {
        constructor.flatten(input);
        for (NodeTuple tuple : input.getValue()) {
            Node key = tuple.getKeyNode();
            String name = String.valueOf(constructor.construct(key));
            Node value = tuple.getValueNode();
            while (value instanceof AnchorNode) value = ((AnchorNode) value).getRealNode();
            if (value instanceof MappingNode && !serialized((MappingNode) value)) {
                fromNodeTree((MappingNode) value, section.createSection(name), constructor);
            } else {
                section.set(name, constructor.construct(value));
            }
            section.setComments(name, commentStrings(key.getBlockComments()));
            List<CommentLine> inline = value instanceof MappingNode || value instanceof SequenceNode
                    ? key.getInLineComments() : value.getInLineComments();
            section.setInlineComments(name, commentStrings(inline));
        }
    }

    private static boolean serialized(MappingNode node) {
        for (NodeTuple tuple : node.getValue()) {
            Node key = tuple.getKeyNode();
            if (key instanceof ScalarNode
                    && ConfigurationSerialization.SERIALIZED_TYPE_KEY.equals(((ScalarNode) key).getValue())) {
                return true;
            }
        }
        return false;
    }

    /** SnakeYAML comment lines to Bukkit's form: text without the first space, null for a blank line. */
    private static List<String> commentStrings(List<CommentLine> comments) {
        List<String> out = new ArrayList<>();
        if (comments == null) return out;
        for (CommentLine c : comments) {
            if (c.getCommentType() == CommentType.BLANK_LINE) {
                out.add(null);
            } else {
                String line = c.getValue();
                out.add(line.startsWith(" ") ? line.substring(1) : line);
            }
        }
        return out;
    }

    private static List<CommentLine> commentLines(List<String> comments, CommentType type) {
        List<CommentLine> out = new ArrayList<>();
        for (String c : comments) {
            if (c == null) out.add(new CommentLine(null, null, "", CommentType.BLANK_LINE));
            else out.add(new CommentLine(null, null, c.isEmpty() ? c : " " + c, type));
        }
        return out;
    }

    /** Loads the file; a missing or broken file gives an empty configuration (broken ones are logged). */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException ignored) {
            // missing file: empty configuration
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    /** Loads everything the reader gives; broken text gives an empty configuration (logged). */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }

    /** Builds plain values, and {@link ConfigurationSerializable} objects from maps with a "==" key. */
    private static final class YamlConstructor extends SafeConstructor {

        YamlConstructor(LoaderOptions options) {
            super(options);
            yamlConstructors.put(Tag.MAP, new ConstructCustomObject());
        }

        Object construct(Node node) {
            return constructObject(node);
        }

        void flatten(MappingNode node) {
            flattenMapping(node);
        }

        private final class ConstructCustomObject extends ConstructYamlMap {
            @Override
            public Object construct(Node node) {
                if (node.isTwoStepsConstruction()) {
                    throw new YAMLException("Unexpected referential mapping structure. Node: " + node);
                }
                Map<?, ?> raw = (Map<?, ?>) super.construct(node);
                if (!raw.containsKey(ConfigurationSerialization.SERIALIZED_TYPE_KEY)) return raw;
                Map<String, Object> typed = new LinkedHashMap<>();
                for (Map.Entry<?, ?> e : raw.entrySet()) typed.put(e.getKey().toString(), e.getValue());
                try {
                    return ConfigurationSerialization.deserializeObject(typed);
                } catch (IllegalArgumentException e) {
                    throw new YAMLException("Could not deserialize object", e);
                }
            }

            @Override
            public void construct2ndStep(Node node, Object object) {
                throw new YAMLException("Unexpected referential mapping structure. Node: " + node);
            }
        }
    }

    /** Writes sections as maps and {@link ConfigurationSerializable} objects as maps with a "==" key. */
    private static final class YamlRepresenter extends Representer {

        YamlRepresenter(DumperOptions options) {
            super(options);
            multiRepresenters.put(ConfigurationSection.class,
                    data -> representData(((ConfigurationSection) data).getValues(false)));
            multiRepresenters.put(ConfigurationSerializable.class,
                    data -> representData(ConfigurationSerialization.serializeObject((ConfigurationSerializable) data)));
        }
    }
}
