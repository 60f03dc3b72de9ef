// Stand-in for a Minecraft server (CraftBukkit's CraftServer): loads plugin jars, ticks 20 times a second, reads console lines.
package stubs.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.profile.PlayerProfile;

/**
 * The stand-in server. One per JVM: start(folder) makes it, loads the plugins and starts the main thread;
 * console(line) runs a console line on the main thread; everything printed is also kept in output().
 */
public class StandInServer implements Server {

    private static StandInServer instance;

    private final SimpleCommandMap commandMap = new SimpleCommandMap();
    private final PluginManager pluginManager = new PluginManager(commandMap);
    private final StandInScheduler scheduler = new StandInScheduler();
    private final ServicesManager servicesManager = new ServicesManager();
    private final Messenger messenger = new Messenger();
    private final Console console = new Console();
    private final Logger logger = Logger.getAnonymousLogger();
    private final ItemFactory itemFactory = new StandInItemFactory();
    private final List<String> output = new ArrayList<>();
    private final BlockingQueue<Runnable> jobs = new LinkedBlockingQueue<>();
    private final Thread mainThread = new Thread(this::loop, "Server thread");
    private volatile boolean running = true;
    private WebServer web;

    private StandInServer() {
        mainThread.setDaemon(true);
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();

            @Override
            public void publish(LogRecord record) {
                out("[" + record.getLevel().getName() + "] " + plain(formatter.formatMessage(record)));
                if (record.getThrown() == null) return;
                out(record.getThrown().toString());
                for (Throwable t = record.getThrown().getCause(); t != null; t = t.getCause()) out("Caused by: " + t);
                record.getThrown().printStackTrace();
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    /** The running server, or null. */
    public static synchronized StandInServer get() {
        return instance;
    }

    public static StandInServer start(File folder) {
        return start(folder, new String[0]);
    }

    /**
     * Makes folder and folder/plugins, loads the jars there and the named plugins whose plugin.yml is on the class
     * path (onLoad, then onEnable, on the main thread) and returns the ticking server.
     */
    public static StandInServer start(File folder, String... classpathPlugins) {
        StandInServer server;
        synchronized (StandInServer.class) {
            if (instance != null) throw new IllegalStateException("A stand-in server is already running");
            server = new StandInServer();
            instance = server;
        }
        Bukkit.setServer(server);
        // -Dstandin.web=FOLDER serves FOLDER as the outside web (update feed, downloads) while the server runs.
        String web = System.getProperty("standin.web");
        if (web != null) {
            try {
                server.web = WebServer.start(new File(web), Integer.getInteger("standin.web.port", 0));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            if (System.getProperty("flarereferrals.update-feed") == null) {
                System.setProperty("flarereferrals.update-feed", server.web.address());
            }
        }
        File plugins = new File(folder, "plugins");
        plugins.mkdirs();
        server.mainThread.start();
        server.onMain(() -> {
            Players.load(folder);
            try {
                for (Plugin plugin : server.pluginManager.loadPlugins(plugins, classpathPlugins)) {
                    server.pluginManager.enablePlugin(plugin);
                }
            } catch (Exception e) {
                server.logger.log(Level.SEVERE, "Could not load plugins", e);
            }
        });
        return server;
    }

    /** Standard input as console lines; "server" is the default folder. */
    public static void main(String[] args) throws Exception {
        StandInServer server = start(new File(args.length > 0 ? args[0] : "server"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (server.running && (line = in.readLine()) != null) {
            try {
                server.console(line);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        server.stop();
        System.exit(0);
    }

    /** The main thread: console lines as they come, and a tick every 50 ms. */
    private void loop() {
        long next = System.nanoTime();
        while (running) {
            try {
                long wait = next - System.nanoTime();
                Runnable job = wait > 0 ? jobs.poll(wait, TimeUnit.NANOSECONDS) : jobs.poll();
                if (job != null) {
                    job.run();
                    continue;
                }
                long now = System.nanoTime();
                if (now >= next) {
                    scheduler.tick();
                    next = Math.max(next + 50_000_000L, now - 1_000_000_000L);
                }
            } catch (InterruptedException e) {
                break;
            }
        }
        // Lines that came in while stopping are dropped, so their callers do not wait forever.
        for (Runnable job; (job = jobs.poll()) != null; ) ((FutureTask<?>) job).cancel(false);
    }

    /** Runs the job on the main thread and waits for it. */
    private void onMain(Runnable job) {
        if (Thread.currentThread() == mainThread) {
            job.run();
            return;
        }
        if (!running) throw new IllegalStateException("The stand-in server has stopped");
        FutureTask<Void> task = new FutureTask<>(job, null);
        jobs.add(task);
        try {
            task.get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException r) throw r;
            if (e.getCause() instanceof Error r) throw r;
            throw new IllegalStateException(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * One console line as typed on standard input, run on the main thread; returns when it is done.
     * "wait SECONDS" sleeps on the calling thread while the server goes on ticking.
     */
    public void console(String line) {
        String text = line.trim();
        if (text.startsWith("wait ")) {
            try {
                Thread.sleep((long) (Double.parseDouble(text.substring(5).trim()) * 1000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return;
        }
        if (text.equals("stop")) {
            stop();
            return;
        }
        onMain(() -> {
            if (text.isEmpty() || PlayerConsole.handle(this, line)) return;
            String[] words = text.split(" +");
            if (text.equals("reload")) {
                // every plug-in off and on again in load order, the players staying online; the jars are not re-read
                pluginManager.disablePlugins();
                commandMap.getKnownCommands().clear();
                for (Plugin plugin : pluginManager.getPlugins()) pluginManager.enablePlugin(plugin);
                logger.info("Plug-ins disabled and enabled again");
                return;
            }
            if (words[0].equals("tick") && words.length == 2) {
                for (int i = Integer.parseInt(words[1]); i > 0; i--) scheduler.tick();
                return;
            }
            run(console, text.startsWith("/") ? text.substring(1) : text);
        });
    }

    /** Disables the plugins (onDisable), saves the players and ends the main thread. */
    public void stop() {
        if (!running) return;
        onMain(() -> {
            if (!running) return;
            logger.info("Stopping server");
            pluginManager.disablePlugins();
            scheduler.shutdown();
            Players.save();
            if (web != null) web.stop();
            running = false;
            synchronized (StandInServer.class) {
                instance = null;
            }
        });
        if (Thread.currentThread() != mainThread) {
            try {
                mainThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Prints a line and keeps it in output(). */
    public void out(String line) {
        synchronized (output) {
            output.add(line);
        }
        System.out.println(line);
    }

    /** The lines printed so far. */
    public List<String> output() {
        synchronized (output) {
            return new ArrayList<>(output);
        }
    }

    public void clearOutput() {
        synchronized (output) {
            output.clear();
        }
    }

    /** Text without § colour codes. */
    private static String plain(String text) {
        return text.replaceAll("§[0-9a-fk-orxA-FK-ORX]", "");
    }

    /** Runs a command line; tells the sender when there is no such command or it failed. */
    private boolean run(CommandSender sender, String commandLine) {
        try {
            if (commandMap.dispatch(sender, commandLine)) return true;
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Command exception: /" + commandLine, t);
            sender.sendMessage("§cThat command failed; the server log tells why.");
            return true;
        }
        sender.sendMessage("Unknown command: /" + commandLine);
        return false;
    }

    /** Runs a command line (without the slash) as the sender; it is recorded as "[dispatch] NAME: line". */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        out("[dispatch] " + sender.getName() + ": " + commandLine);
        return run(sender, commandLine);
    }

    /** The command map (Compat finds it by reflection). */
    public CommandMap getCommandMap() {
        return commandMap;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        Command command = commandMap.getCommand(name);
        return command instanceof PluginCommand pc ? pc : null;
    }

    @Override
    public String getName() {
        return "StandIn";
    }

    @Override
    public String getVersion() {
        return "stand-in (MC: " + getBukkitVersion().split("-")[0] + ")";
    }

    @Override
    public String getBukkitVersion() {
        return System.getProperty("standin.version", "1.21.1-R0.1-SNAPSHOT");
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return Players.online();
    }

    @Override
    public Player getPlayer(UUID id) {
        return Players.byUuid(id);
    }

    @Override
    public Player getPlayerExact(String name) {
        return Players.exact(name);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        return Players.offline(id);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        return Players.offline(name);
    }

    @Override
    public OfflinePlayer[] getOfflinePlayers() {
        return Players.offlineAll();
    }

    @Override
    public PlayerProfile createPlayerProfile(UUID id, String name) {
        return new StandInProfile(id, name, null);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public Messenger getMessenger() {
        return messenger;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /** A chest inventory with the default title "Chest". */
    @Override
    public Inventory createInventory(InventoryHolder owner, int size) {
        return Inventories.create(owner, size, "Chest");
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        return Inventories.create(owner, size, title);
    }

    @Override
    public BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        return new StandInBossBar(title, color, style);
    }

    @Override
    public ItemFactory getItemFactory() {
        return itemFactory;
    }

    /** The console: prints "[console] text", is op. */
    private final class Console implements ConsoleCommandSender {

        private final Spigot spigot = new Spigot() {
            @Override
            public void sendMessage(BaseComponent... components) {
                Console.this.sendMessage(BaseComponent.toPlainText(components));
            }
        };

        @Override
        public void sendMessage(String message) {
            for (String line : plain(message).split("\n", -1)) out("[console] " + line);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public Spigot spigot() {
            return spigot;
        }

        @Override
        public boolean isPermissionSet(String name) {
            return Perms.isSet(true, Map.of(), name);
        }

        @Override
        public boolean hasPermission(String name) {
            return Perms.has(true, Map.of(), name);
        }
    }
}
