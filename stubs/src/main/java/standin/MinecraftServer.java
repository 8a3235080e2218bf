/*
 * Stand-in for the Minecraft server: it does the server's part for its plugins and no more. Run
 * from a server folder, it loads each jar in plugins/ by its plugin.yml (data folder
 * plugins/<name>/), takes online-mode from server.properties, the version from -Dbukkit.version
 * and the names of other installed plugins from -Dbukkit.plugins. Console lines:
 *   join <name> <address> [permission...]   a player joins
 *   as <name> <line>                        the player types the line
 *   stop                                    (or the end of input) stops the server
 * any other line is typed at the console, which has every permission. Messages are printed
 * without colour codes.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class MinecraftServer implements Server, PluginManager, BukkitScheduler {
	private final File folder;
	private final String version;
	private final List<String> installed;
	private final PrintStream out;
	private final boolean onlineMode;
	private final Sender console = new Sender(null, null, null);
	private final Map<String, JavaPlugin> plugins = new HashMap<String, JavaPlugin>();
	private final Map<String, PluginCommand> commands = new HashMap<String, PluginCommand>();
	private final Map<String, Sender> players = new HashMap<String, Sender>();
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final Queue<Future<?>> tasks = new ConcurrentLinkedQueue<Future<?>>();

	public MinecraftServer(File folder, String version, String installed, PrintStream out) throws IOException {
		this.folder = folder;
		this.version = version;
		this.installed = Arrays.asList(installed.split(","));
		this.out = out;
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(new File(folder, "server.properties"))) {
			properties.load(in);
		} catch (FileNotFoundException e) {
		}
		onlineMode = Boolean.parseBoolean(properties.getProperty("online-mode", "true"));
		HandlerList.unregisterAll();
		Bukkit.setServer(this);
	}

	public static void main(String[] args) throws Exception {
		MinecraftServer server = new MinecraftServer(new File("."), System.getProperty("bukkit.version", "git-Spigot (MC: 1.16.5)"), System.getProperty("bukkit.plugins", ""), System.out);
		File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
		for (File jar : jars == null ? new File[0] : jars)
			server.load(jar);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		String line;
		while ((line = in.readLine()) != null && !line.trim().equals("stop"))
			server.type(line);
		server.stop();
	}

	public JavaPlugin load(File jar) throws Exception {
		URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, getClass().getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				synchronized (getClassLoadingLock(name)) {
					Class<?> loaded = findLoadedClass(name);
					if (loaded != null)
						return loaded;
					try {
						return findClass(name);
					} catch (ClassNotFoundException e) {
						return super.loadClass(name, resolve);
					}
				}
			}
		};
		Map<String, Object> description;
		try (InputStream in = loader.findResource("plugin.yml").openStream()) {
			description = new Yaml().load(in);
		}
		String name = (String) description.get("name");
		Map<String, PluginCommand> own = new HashMap<String, PluginCommand>();
		Object declared = description.get("commands");
		for (Object label : declared == null ? new HashSet<Object>() : ((Map<?, ?>) declared).keySet()) {
			own.put(label.toString(), new PluginCommand());
			commands.put(label.toString().toLowerCase(), own.get(label.toString()));
		}
		JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
		plugin.init(this, new File(folder, "plugins/" + name), logger(name), own);
		plugins.put(name, plugin);
		out.println("Enabling " + name);
		try {
			plugin.onEnable();
		} catch (Throwable e) {
			plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + name + ": " + e);
		}
		return plugin;
	}

	private Logger logger(String name) {
		Logger logger = Logger.getAnonymousLogger();
		logger.setUseParentHandlers(false);
		logger.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				out.println("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
		return logger;
	}

	public void type(String line) throws IOException {
		String[] words = line.trim().split(" ");
		if (words[0].equals("join") && words.length > 2) {
			Set<String> permissions = new HashSet<String>(Arrays.asList(words).subList(3, words.length));
			players.put(words[1].toLowerCase(), new Sender(words[1], new InetSocketAddress(InetAddress.getByName(words[2]), 25565), permissions));
			out.println(words[1] + " joined the game");
		} else if (words[0].equals("as") && words.length > 2) {
			Sender player = players.get(words[1].toLowerCase());
			String typed = line.trim().split(" ", 3)[2];
			if (player == null)
				out.println("No player named " + words[1]);
			else if (typed.startsWith("/")) {
				// Listeners run in the order they were registered, with no regard to priority or
				// ignoreCancelled, and the command is dispatched as typed whatever the event ends
				// up as; in Bukkit, a cancelled PlayerCommandPreprocessEvent or ServerCommandEvent
				// stops the command, and a changed message or command is what gets run.
				fire(new PlayerCommandPreprocessEvent(player, typed));
				dispatch(player, typed.substring(1));
			} else
				out.println("<" + words[1] + "> " + typed);
		} else if (!line.trim().isEmpty()) {
			fire(new ServerCommandEvent(line));
			dispatch(console, line.startsWith("/") ? line.substring(1) : line);
		}
	}

	private void fire(Object event) {
		for (Listener listener : HandlerList.getListeners())
			for (Method method : listener.getClass().getMethods())
				if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) {
					try {
						method.invoke(listener, event);
					} catch (Exception e) {
						out.println("[SEVERE] Could not pass event to " + listener.getClass().getName() + ": " + e);
					}
				}
	}

	private void dispatch(Sender sender, String line) {
		String[] words = line.split(" ");
		PluginCommand command = commands.get(words[0].toLowerCase());
		// No permission check runs before the executor here, unlike Bukkit, which tests the
		// command's permission first and refuses a sender who lacks it.
		if (command == null || command.getExecutor() == null) {
			sender.sendMessage("Unknown command: " + words[0]);
			return;
		}
		try {
			if (!command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length)))
				sender.sendMessage("/" + words[0].toLowerCase());
		} catch (Throwable e) {
			out.println("[SEVERE] Unhandled exception executing command '" + line + "': " + e);
		}
	}

	public void waitTasks() throws Exception {
		for (Future<?> task; (task = tasks.poll()) != null;)
			task.get();
	}

	public void stop() throws Exception {
		waitTasks();
		for (JavaPlugin plugin : plugins.values())
			plugin.onDisable();
		HandlerList.unregisterAll();
		pool.shutdown();
		pool.awaitTermination(1, TimeUnit.MINUTES);
		out.println("Server stopped");
	}

	@Override
	public String getVersion() {
		return version;
	}

	@Override
	public BukkitScheduler getScheduler() {
		return this;
	}

	@Override
	public boolean getOnlineMode() {
		return onlineMode;
	}

	@Override
	public PluginManager getPluginManager() {
		return this;
	}

	@Override
	public Player getPlayer(String name) {
		// This stub finds a player only by an exact, case-insensitive name, whereas Bukkit also
		// matches an online player whose name starts with the given text.
		return players.get(name.toLowerCase());
	}

	@Override
	public ConsoleCommandSender getConsoleSender() {
		return console;
	}

	@Override
	public Plugin getPlugin(String name) {
		// Any name in the installed list gives a plugin whose one method returns plugins/<name>,
		// even if no such jar was loaded, and plugins loaded from jars are never returned; Bukkit
		// returns the loaded plugin of that name, or null.
		return installed.contains(name) ? () -> new File(folder, "plugins/" + name) : null;
	}

	@Override
	public void registerEvents(Listener listener, Plugin plugin) {
		HandlerList.register(listener, plugin);
	}

	@Override
	public void runTaskAsynchronously(Plugin plugin, Runnable task) {
		tasks.add(pool.submit(() -> {
			try {
				task.run();
			} catch (Throwable e) {
				out.println("[SEVERE] An asynchronous task threw " + e);
			}
		}));
	}

	private class Sender implements Player, ConsoleCommandSender {
		private final String name;
		private final InetSocketAddress address;
		private final Set<String> permissions;

		Sender(String name, InetSocketAddress address, Set<String> permissions) {
			this.name = name;
			this.address = address;
			this.permissions = permissions;
		}

		@Override
		public void sendMessage(String message) {
			out.println((name == null ? "" : "[to " + name + "] ") + ChatColor.stripColor(message));
		}

		@Override
		public boolean hasPermission(String permission) {
			return permissions == null || permissions.contains(permission);
		}

		@Override
		public CommandSender.Spigot spigot() {
			return (BaseComponent... components) -> sendMessage(BaseComponent.toLegacyText(components));
		}

		@Override
		public InetSocketAddress getAddress() {
			return address;
		}
	}
}
