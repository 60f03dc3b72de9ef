/*
 * Finds plugins listed under auto-install.plugins that are neither running nor present as a jar in
 * the plugins folder, downloads each one off the main thread, and then loads and enables it on the
 * main thread. Each source is a "type:id" string resolved to a jar URL through Modrinth, Hangar,
 * GitHub releases or a direct URL, tried in order until one yields a jar whose plugin.yml names
 * the expected plugin. The jar is first written to a temporary file and only moved to name.jar
 * after that check. After a successful enable the callback receives the plugin name a second
 * later, separately from the install.
 */
package dev.ixdaren.flarereferrals.install;

import dev.ixdaren.flarereferrals.FlareReferrals;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;

/**
 * Downloads configured dependencies that are missing into the plugins folder, then loads and
 * enables them in the running server and hands their name to a callback.
 *
 * Sources are tried in the configured order and each is just a way to turn a project id into a
 * jar URL; the jar's own plugin.yml is checked before anything is loaded, so a renamed file or a
 * misconfigured id can't leave a wrong plugin in the server.
 */
public final class DependencyInstaller {

    /**
     * These patterns scrape the JSON and YAML text directly instead of parsing it; each use takes
     * only the first match.
     */
    private static final Pattern MODRINTH_URL = Pattern.compile("\"url\"\\s*:\\s*\"(https://cdn\\.modrinth\\.com/[^\"]+?\\.jar)\"");
    private static final Pattern GITHUB_ASSET = Pattern.compile("\"browser_download_url\"\\s*:\\s*\"([^\"]+?\\.jar)\"");
    /**
     * MULTILINE lets ^ match at every line start, so only an unindented name key counts; for a
     * line like name: 'Foo' # comment, the capture stops at the quote and yields Foo.
     */
    private static final Pattern YAML_NAME = Pattern.compile("^name\\s*:\\s*['\"]?([^'\"#\\s]+)", Pattern.MULTILINE);

    private final FlareReferrals plugin;

    public DependencyInstaller(FlareReferrals plugin) {
        this.plugin = plugin;
    }

    /** Checks every configured dependency and installs the missing ones. */
    public void run(Consumer<String> loaded) {
        ConfigurationSection root = plugin.getConfig().getConfigurationSection("auto-install");
        // A missing auto-install section disables the feature, while a missing enabled flag counts
        // as true.
        if (root == null || !root.getBoolean("enabled", true)) return;

        ConfigurationSection plugins = root.getConfigurationSection("plugins");
        if (plugins == null) return;

        for (String name : plugins.getKeys(false)) {
            ConfigurationSection entry = plugins.getConfigurationSection(name);
            if (entry == null || !entry.getBoolean("enabled", true)) continue;
            // The config key must equal the name the plugin registers under, because that key is
            // both the lookup name and the name checked against the downloaded plugin.yml.
            if (Bukkit.getPluginManager().getPlugin(name) != null) continue; // already running

            File existing = findJar(name);
            if (existing != null) {
                // The jar is there but the plugin isn't loaded: downloading again would not help.
                // Say why instead of re-fetching.
                plugin.getLogger().warning(name + " jar found (" + existing.getName()
                        + ") but the plugin is not loaded. Check the console for its errors.");
                continue;
            }

            List<String> sources = entry.getStringList("sources");
            // An entry without sources is skipped without any log message.
            if (sources.isEmpty()) continue;

            plugin.getLogger().info(name + " is missing, downloading it automatically...");
            // One async task is started per missing plugin, so several downloads can run at once;
            // each writes only to files named after its own plugin.
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                File jar = download(name, sources);
                if (jar == null) {
                    plugin.getLogger().warning("Could not download " + name + ". Install it manually "
                            + "or disable it in config.yml > auto-install.");
                    return;
                }
                // loadPlugin touches the server, so hop back to the main thread.
                Bukkit.getScheduler().runTask(plugin, () -> load(name, jar, loaded));
            });
        }
    }

    /** Walks the sources and returns the downloaded jar, or null if every source failed. */
    private File download(String name, List<String> sources) {
        // The plugins folder is taken as the parent of this plugin's data folder.
        File plugins = plugin.getDataFolder().getParentFile();

        for (String source : sources) {
            int colon = source.indexOf(':');
            // Splitting at the first colon keeps any colons inside the id, so a url source keeps
            // its full address; entries with no colon or an empty type are skipped.
            if (colon <= 0) continue;
            String type = source.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            String id = source.substring(colon + 1).trim();

            try {
                String url;
                if (type.equals("modrinth")) url = modrinthUrl(id);
                else if (type.equals("hangar")) url = hangarUrl(id);
                else if (type.equals("github")) url = githubUrl(id);
                else if (type.equals("url")) url = id;
                else continue;
                // A resolver returns null when its service answered without a usable jar, which
                // moves on to the next source.
                if (url == null) continue;

                // Writing to a temporary name means a half-finished or rejected download never
                // sits in the folder as name.jar.
                File target = new File(plugins, name + ".jar.download");
                HttpURLConnection conn = open(url);
                // open has already followed redirects, so this is the status of the final
                // response.
                int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    conn.disconnect();
                    plugin.getLogger().info(name + ": " + type + " answered " + code + ", trying next source.");
                    continue;
                }
                try (InputStream in = conn.getInputStream()) {
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }

                // Don't trust the source: a jar is only kept if its plugin.yml names this plugin.
                String real = pluginName(target);
                // The name comparison ignores case, the same as findJar.
                if (real == null || !real.equalsIgnoreCase(name)) {
                    Files.deleteIfExists(target.toPath());
                    plugin.getLogger().info(name + ": file from " + type + " is not a valid " + name + " jar, trying next source.");
                    continue;
                }

                File dest = new File(plugins, name + ".jar");
                Files.move(target.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
                plugin.getLogger().info("Downloaded " + name + " from " + type + ".");
                return dest;
            } catch (Exception e) {
                plugin.getLogger().info(name + ": " + type + " failed ("
                        + e.getClass().getSimpleName() + (e.getMessage() == null ? "" : ": " + e.getMessage())
                        + "), trying next source.");
            }
        }
        return null;
    }

    /** Opens a connection, following up to six redirects by hand. */
    private HttpURLConnection open(String url) throws Exception {
        String current = url;
        // At most six requests are made; a redirect status without a Location header is returned
        // as the final response.
        for (int hops = 0; hops < 6; hops++) {
            HttpURLConnection conn = (HttpURLConnection) new URL(current).openConnection();
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(60_000);
            conn.setRequestProperty("User-Agent", "ExampleStudio/FlareReferrals/" + plugin.getDescription().getVersion());
            int code = conn.getResponseCode();
            if (code >= 300 && code < 400 && conn.getHeaderField("Location") != null) {
                // Resolving against the current URL turns a relative Location into an absolute
                // one.
                current = new URL(new URL(current), conn.getHeaderField("Location")).toString();
                conn.disconnect();
                continue;
            }
            return conn;
        }
        throw new IllegalStateException("too many redirects");
    }

    /**
     * Returns the response body decoded as UTF-8, or null for any status other than 200.
     */
    private String get(String url) throws Exception {
        HttpURLConnection conn = open(url);
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            conn.disconnect();
            return null;
        }
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) bout.write(buffer, 0, read);
            return new String(bout.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private String modrinthUrl(String slug) throws Exception {
        // The loader filter is a JSON array, URL-encoded into the query string.
        String query = "?loaders=" + URLEncoder.encode("[\"paper\",\"spigot\",\"bukkit\"]", "UTF-8");
        String body = get("https://api.modrinth.com/v2/project/" + slug + "/version" + query);
        if (body == null) return null;
        Matcher m = MODRINTH_URL.matcher(body);
        return m.find() ? m.group(1) : null;
    }

    private String hangarUrl(String project) throws Exception {
        String version = get("https://hangar.papermc.io/api/v1/projects/" + project + "/latestrelease");
        if (version == null || version.trim().isEmpty()) return null;
        // URLEncoder writes spaces as plus signs, which a path segment does not accept, so "1.2
        // beta" becomes "1.2%20beta".
        String enc = URLEncoder.encode(version.trim(), "UTF-8").replace("+", "%20");
        return "https://hangar.papermc.io/api/v1/projects/" + project + "/versions/" + enc + "/PAPER/download";
    }

    private String githubUrl(String repo) throws Exception {
        // Only the latest release is looked at, and its first asset ending in .jar is chosen.
        String body = get("https://api.github.com/repos/" + repo + "/releases/latest");
        if (body == null) return null;
        Matcher m = GITHUB_ASSET.matcher(body);
        return m.find() ? m.group(1) : null;
    }

    /** Reads the plugin name out of a jar's plugin.yml (or paper-plugin.yml) without loading it. */
    private String pluginName(File jar) {
        try (ZipFile zip = new ZipFile(jar)) {
            ZipEntry yml = zip.getEntry("plugin.yml");
            // plugin.yml is preferred when a jar contains both descriptors.
            if (yml == null) yml = zip.getEntry("paper-plugin.yml");
            if (yml == null) return null;
            StringBuilder body = new StringBuilder();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(zip.getInputStream(yml), StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) body.append(line).append('\n');
            }
            Matcher m = YAML_NAME.matcher(body);
            return m.find() ? m.group(1) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** A jar on disk that is this plugin but is not loaded—no point fetching another. */
    private File findJar(String name) {
        // The prefix filter only narrows the search: for name Foo both foo-2.0.jar and FooBar.jar
        // are candidates, and the plugin.yml check below decides.
        File[] files = plugin.getDataFolder().getParentFile().listFiles((dir, n) -> n.toLowerCase(Locale.ROOT).endsWith(".jar"));
        // listFiles returns null when the folder is not a directory or cannot be read.
        if (files == null) return null;
        List<File> candidates = new ArrayList<>();
        for (File f : files) {
            if (f.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT))) candidates.add(f);
        }
        for (File f : candidates) {
            String real = pluginName(f);
            if (real != null && real.equalsIgnoreCase(name)) return f;
        }
        return null;
    }

    private void load(String name, File jar, Consumer<String> loaded) {
        // If the plugin is already registered by now, neither load nor the callback runs.
        if (Bukkit.getPluginManager().getPlugin(name) != null) return; // something beat us to it
        try {
            Plugin p = Bukkit.getPluginManager().loadPlugin(jar);
            if (p == null) throw new IllegalStateException("invalid plugin file");
            Bukkit.getPluginManager().enablePlugin(p);
            if (!p.isEnabled()) throw new IllegalStateException("plugin did not enable");
            plugin.getLogger().info(name + " installed and enabled, no restart needed.");
        } catch (Throwable t) {
            plugin.getLogger().warning(name + " was downloaded but could not be started now ("
                    + t.getMessage() + "). It will be active after the next restart.");
            return;
        }

        // Keep the callback out of the install path: a failure here is not an install failure.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            try {
                loaded.accept(name);
            } catch (Throwable t) {
                plugin.getLogger().info(name + " is running; the FlareReferrals placeholders in it work after the next restart.");
            }
        }, 20L);
    }
}
