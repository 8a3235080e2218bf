/*
 * Wraps a MinecraftServer whose console output goes into a byte buffer, so a test can type lines
 * and read back only what those lines printed.
 */
package ch.galdano.MGB.spigot;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.plugin.java.JavaPlugin;

import standin.MinecraftServer;

/**
 * The stand-in server in a folder, with this build's plugin loaded from target/classes as the
 * server loads a plugin jar.
 */
class Console {
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	final MinecraftServer server;
	final JavaPlugin plugin;

	Console(File folder, String version, String installed, String config) throws Exception {
		// With null, any existing config.yml is left untouched, and with none the plugin writes
		// its defaults.
		if (config != null) {
			new File(folder, "plugins/MGB").mkdirs();
			Files.write(new File(folder, "plugins/MGB/config.yml").toPath(), config.getBytes(StandardCharsets.UTF_8));
		}
		server = new MinecraftServer(folder, version, installed, new PrintStream(bytes, true, "UTF-8"));
		plugin = server.load(new File("target/classes"));
	}

	String output() throws Exception {
		return bytes.toString("UTF-8");
	}

	String type(String... lines) throws Exception {
		// Clears the buffer so the result holds only these lines' output; before the first call,
		// output() returns the startup log.
		bytes.reset();
		for (String line : lines) {
			server.type(line);
			// Waits for queued tasks after each line so that async work has printed before the
			// next line runs or the buffer is read.
			server.waitTasks();
		}
		return output();
	}

	Object config(String field) throws Exception {
		// Loads Shared through the plugin's class loader so the static config read is the one the
		// loaded plugin uses.
		Object config = plugin.getClass().getClassLoader().loadClass("ch.galdano.MGB.spigot.Shared").getField("config").get(null);
		return config.getClass().getField(field).get(config);
	}
}
