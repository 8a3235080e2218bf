/*
 * Starts the plugin with no ban plugin installed and checks its config.yml handling, command
 * usage, permission checks, reload and shutdown. Each test gets a fresh folder. Passing a null
 * config to Console leaves config.yml absent, so the first start must write the defaults. No
 * ApiServer is started here.
 */
package ch.galdano.MGB.spigot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerTest {
	/**
	 * Server version strings; the expected reload usage line depends on which one runs.
	 */
	static final String PLAIN = "git-Spigot (MC: 1.16.5)";
	static final String COMPONENTS = "git-Spigot (MC: 1.12.2)";

	@TempDir
	File folder;

	private String configFile() throws Exception {
		return new String(Files.readAllBytes(new File(folder, "plugins/MGB/config.yml").toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Reads the plugin's private metrics field by reflection; getDeclaredField finds it only when
	 * the plugin's own class declares it, not a superclass.
	 */
	private Object metrics(Console console) throws Exception {
		Field metrics = console.plugin.getClass().getDeclaredField("metrics");
		metrics.setAccessible(true);
		return metrics.get(console.plugin);
	}

	@Test
	void firstStartWritesTheConfigAndLaterStartsReadIt() throws Exception {
		// No config.yml exists yet, so this start must create one with every default and its
		// comments.
		Console console = new Console(folder, PLAIN, "", null);
		assertTrue(console.output().contains("[INFO] [MGB] LOADED !"));
		String written = configFile();
		for (String line : new String[] { "# Configuration", "# Language file", "language: en.yml", "bStats: true", "# Europe/Zurich", "time-zone: America/Los_Angeles", "# If you don't have one, DON'T PUT A RANDOM KEY OR THE PLUGIN WON'T WORK !", "server-key: ''" })
			assertTrue(written.contains(line + "\n"), line);
		// bStats defaults to true, so metrics must be created.
		assertNotNull(metrics(console));
		console.server.stop();

		// The partial config turns bStats off and sets a zone; the language key it lacks must be
		// written back with its comment.
		Console again = new Console(folder, PLAIN, "", "time-zone: Asia/Tokyo\nbStats: false\n");
		assertEquals("Asia/Tokyo", again.config("timeZone"));
		assertNull(metrics(again));
		assertTrue(configFile().contains("# Language file\nlanguage: en.yml\n"));
	}

	@Test
	void invalidConfigRegistersNothing() throws Exception {
		// An unclosed flow sequence is invalid YAML, so the plugin must log the error, skip
		// loading and leave the mgb command unregistered.
		Console console = new Console(folder, PLAIN, "", "language: [oops\n");
		assertTrue(console.output().contains("[SEVERE] [MGB] Your config YML is wrong !"));
		assertFalse(console.output().contains("LOADED"));
		assertEquals("Unknown command: mgb\n", console.type("mgb"));
	}

	@Test
	void usageIsShownToWhoMaySeeIt() throws Exception {
		for (String version : new String[] { PLAIN, COMPONENTS }) {
			Console console = new Console(folder, version, "", null);
			// Four bad or incomplete commands, each expected to print the usage exactly once.
			String usage = console.type("mgb", "mgb info", "mgb foo", "mgb lookup");
			assertEquals(4, usage.split("Usage :", -1).length - 1, usage);
			assertTrue(usage.contains("/mgb lookup <player> [online ❘ offline] Show the ban of the player from other servers\n"));
			assertTrue(usage.contains(version.equals(PLAIN) ? "/mgb reload Reload the config\n" : "/mgb reload Reload the configs\n"));
			// With only mgb.lookup, Bob's /mgb info must print nothing but "/mgb" once his join
			// line is removed.
			assertEquals("[to Bob] /mgb\n", console.type("join Bob 10.0.0.7 mgb.lookup", "as Bob /mgb info").replace("Bob joined the game\n", ""));
			assertTrue(console.type("join Eve 10.0.0.8 mgb.info", "as Eve /mgb").contains("[to Eve] Usage :\n"));
			console.server.stop();
		}
	}

	@Test
	void reloadRereadsTheConfig() throws Exception {
		Console console = new Console(folder, PLAIN, "", null);
		// Replaces config.yml with only a time-zone before reloading, which shows that reload
		// reads the file again.
		Files.write(new File(folder, "plugins/MGB/config.yml").toPath(), "time-zone: Europe/Zurich\n".getBytes(StandardCharsets.UTF_8));
		assertEquals("[INFO] [MGB] LOADED !\nMinecraft Global Ban reloaded !\n", console.type("mgb reload"));
		assertEquals("Europe/Zurich", console.config("timeZone"));
		assertTrue(console.type("join Bob 10.0.0.7 mgb.info", "as Bob /mgb reload").contains("[to Bob] You don't have the permission to do that !\n"));
	}

	@Test
	void stopLeavesNoThreadRunning() throws Exception {
		// Threads started after this snapshot that are still alive after stop, daemon ones
		// excepted, must not exist.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		Console console = new Console(folder, PLAIN, "", null);
		// Bob's ban runs with no ban plugin installed.
		console.type("mgb info", "join Bob 10.0.0.7", "as Bob /ban Alice");
		console.server.stop();
		Set<Thread> left = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		left.removeAll(before);
		// Daemon threads are ignored because they do not keep the JVM running.
		left.removeIf(Thread::isDaemon);
		assertEquals(new HashSet<Thread>(), left);
	}
}
