/*
 * Runs the plugin from target/classes on a MinecraftServer in a temporary folder, against an
 * ApiServer on a free loopback port, and checks ban-plugin hooking, lookups and the sending of
 * bans. Each test gets a new ApiServer read from stubs/api-data.json, so its players and bans
 * start empty. The mgb.api and mgb.mojang properties are pointed at that server before any Console
 * starts. Tests seed bans either through addBan.php via get() or by typing ban commands at the
 * console and as joined players. They then read the bans back with mgb lookup or
 * playerFromUUID.php.
 */
package ch.galdano.MGB.spigot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import standin.ApiServer;

class ApiTest {
	/**
	 * Registered server keys: the assertions tie ALPHA to Alpha Survival (play.alpha.example) and
	 * BETA to Beta Creative (mc.beta.example).
	 */
	static final String ALPHA = "6f1c2a4e-8d3b-4c5a-9e7f-1a2b3c4d5e6f";
	static final String BETA = "0b9e8d7c-6a5f-4e3d-8c2b-1f0e9d8c7b6a";
	/**
	 * UUID an online-mode lookup of Alice is expected to show; offline mode uses offline("Alice")
	 * instead.
	 */
	static final String ALICE_ONLINE = "3f2a6c1e-5b7d-4e8f-9a0b-1c2d3e4f5a6b";

	@TempDir
	File folder;
	ApiServer api;

	@BeforeEach
	void startApi() throws Exception {
		// Port 0 lets the system pick a free port, read back with getPort().
		api = new ApiServer(0, new File("stubs/api-data.json"));
		// Both properties point at the same port: ApiServer serves ban requests under /api/ and
		// profile requests under /users/.
		System.setProperty("mgb.api", "http://127.0.0.1:" + api.getPort() + "/api/");
		System.setProperty("mgb.mojang", "http://127.0.0.1:" + api.getPort() + "/");
	}

	@AfterEach
	void stopApi() {
		api.stop();
	}

	/**
	 * Overwrites server.properties and config.yml in the shared folder, then starts a new server;
	 * installed is a comma-separated list of ban plugins, or "" for none.
	 */
	private Console start(String version, String installed, String key, boolean online) throws Exception {
		Files.write(new File(folder, "server.properties").toPath(), ("online-mode=" + online + "\n").getBytes(StandardCharsets.UTF_8));
		return new Console(folder, version, installed, "time-zone: Asia/Tokyo\nserver-key: '" + key + "'\n");
	}

	/**
	 * Reads straight from ApiServer, past the plugin; \A only matches at the start, so next()
	 * returns the whole body, and an empty body would make next() throw NoSuchElementException.
	 */
	private String get(String path) throws IOException {
		try (Scanner in = new Scanner(new URL("http://127.0.0.1:" + api.getPort() + "/api/" + path).openStream(), "UTF-8")) {
			return in.useDelimiter("\\A").next();
		}
	}

	/**
	 * Name-based (type 3) UUID of "OfflinePlayer:" plus the name, which lookups are expected to
	 * show in offline mode; a different case of the name gives a different UUID.
	 */
	private static String offline(String name) {
		return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
	}

	/**
	 * The -1 limit keeps trailing empty strings, so count("x;y;", ";") splits into "x", "y" and ""
	 * and returns 2; the default limit would drop the last piece and return 1.
	 */
	private static int count(String text, String part) {
		return text.split(Pattern.quote(part), -1).length - 1;
	}

	@Test
	void serverKeyHooksTheFirstInstalledBanPlugin() throws Exception {
		assertTrue(start(ServerTest.PLAIN, "Essentials", ALPHA, true).output().contains("[INFO] [MGB] Hooked up to Essentials\n"));
		String both = start(ServerTest.PLAIN, "Essentials,AdvancedBan", ALPHA, true).output();
		assertTrue(both.contains("[INFO] [MGB] Hooked up to AdvancedBan\n"));
		// When both are installed, the name of the plugin that is not hooked must not appear
		// anywhere in the output.
		assertFalse(both.contains("Essentials"));
		assertTrue(start(ServerTest.PLAIN, "", ALPHA, true).output().contains("[MinecraftGlobalBan] No ban plugin found !"));
		// A random UUID matches no registered key, so checkUUID.php answers success false;
		// enabling must fail and LOADED must never print.
		String invalid = start(ServerTest.PLAIN, "AdvancedBan", UUID.randomUUID().toString(), true).output();
		assertTrue(invalid.contains("[SEVERE] [MGB] Error occurred while enabling MGB: java.lang.RuntimeException: Server key invalid !"));
		assertFalse(invalid.contains("LOADED"));
	}

	/**
	 * With a fresh ApiServer, playerId=0 creates player players.size()+1: the first call makes
	 * offline Alice player 1, the second adds a ban to 1, the third makes online Alice player 2
	 * and the fourth adds a ban to 2.
	 */
	@Test
	void lookupShowsTheBansFromEveryServer() throws Exception {
		get("addBan.php?serverUUID=" + ALPHA + "&playerId=0&playerName=Alice&playerIp=&playerUUID=" + offline("Alice") + "&online=0&banReason=griefing");
		get("addBan.php?serverUUID=" + BETA + "&playerId=1&playerName=Alice&playerIp=&playerUUID=" + offline("Alice") + "&online=0&banReason=spamming");
		get("addBan.php?serverUUID=" + ALPHA + "&playerId=0&playerName=Alice&playerIp=&playerUUID=" + ALICE_ONLINE + "&online=1&banReason=xray");
		get("addBan.php?serverUUID=" + BETA + "&playerId=2&playerName=Alice&playerIp=&playerUUID=" + ALICE_ONLINE + "&online=1&banReason=duping");
		SimpleDateFormat tokyo = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		tokyo.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
		for (String version : new String[] { ServerTest.PLAIN, ServerTest.COMPONENTS }) {
			// Offline mode with an empty key: lookups are expected to work with no hooked ban
			// plugin.
			Console console = start(version, "", "", false);
			String offline = console.type("mgb lookup Alice");
			assertEquals(offline, console.type("mgb lookup Alice offline"));
			assertTrue(offline.contains("Username: Alice\nUUID: " + offline("Alice") + "\nOnline mode: No\n"), offline);
			assertTrue(offline.contains("Alpha Survival (play.alpha.example)\nReason : griefing\n"));
			assertTrue(offline.contains("Beta Creative (mc.beta.example)\nReason : spamming\n"));
			// The name typed in lowercase must still come back as "Alice", so the shown name is
			// not taken from the argument.
			String online = console.type("mgb lookup alice online");
			assertTrue(online.contains("Username: Alice\nUUID: " + ALICE_ONLINE + "\nOnline mode: Yes\n"), online);
			assertTrue(online.contains("Alpha Survival (play.alpha.example)\nReason : xray\n"));
			assertTrue(online.contains("Beta Creative (mc.beta.example)\nReason : duping\n"));
			// Captures the 19-character yyyy-MM-dd HH:mm:ss time between a reason line and "
			// GMT+09:00"; find() walks the two bans of each lookup in order.
			Matcher date = Pattern.compile("Reason : \\w+\n(.{19}) GMT\\+09:00\n").matcher(offline + online);
			for (int i = 0; i < 4; i++) {
				assertTrue(date.find());
				// Read as Tokyo time, each value must lie within 600000 ms (ten minutes) of now,
				// which holds only if the printed wall-clock time is the ban's moment as seen in
				// Tokyo.
				assertTrue(Math.abs(tokyo.parse(date.group(1)).getTime() - System.currentTimeMillis()) < 600000L, date.group(1));
			}
			// Stops this server before the loop starts the other version on the same folder.
			console.server.stop();
		}
	}

	@Test
	void lookupWaitsOutTooManyRequests() throws Exception {
		get("addBan.php?serverUUID=" + ALPHA + "&playerId=0&playerName=Carol&playerIp=&playerUUID=" + offline("Carol") + "&online=0&banReason=griefing");
		// Puts a relay in front of the ban API to check that a lookup retries after a 429 answer.
		AtomicInteger calls = new AtomicInteger();
		HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		busy.createContext("/api/", exchange -> {
			// Strips the leading "/api/" and forwards path and query to ApiServer, so each body is
			// a real answer; calls 0, 2, 4 … get status 429 and calls 1, 3, 5 … get 200, all with
			// that body.
			byte[] body = get(exchange.getRequestURI().toString().substring(5)).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(calls.getAndIncrement() % 2 == 0 ? 429 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		busy.start();
		// Only ban requests go through the relay; mgb.mojang still points at ApiServer, and
		// startApi sets mgb.api again for the next test.
		System.setProperty("mgb.api", "http://127.0.0.1:" + busy.getAddress().getPort() + "/api/");
		try {
			assertTrue(start(ServerTest.PLAIN, "", "", false).type("mgb lookup Carol").contains("Reason : griefing\n"));
		} finally {
			busy.stop(0);
		}
	}

	@Test
	void lookupTellsWhenThereIsNothingToShow() throws Exception {
		for (String version : new String[] { ServerTest.PLAIN, ServerTest.COMPONENTS }) {
			// Online mode: Carol has no bans in this fresh ApiServer, and Nobody is expected to be
			// unknown to the profile lookup.
			Console console = start(version, "", "", true);
			assertEquals("The user hasn't been ban yet.\n", console.type("mgb lookup Carol"));
			assertTrue(console.type("mgb lookup Nobody online").endsWith("The user does not exist !\n"));
			// Bob holds mgb.info but not mgb.lookup; endsWith skips his join line.
			assertTrue(console.type("join Bob 10.0.0.7 mgb.info", "as Bob /mgb lookup Carol").endsWith("[to Bob] You don't have the permission to do that !\n[to Bob] /mgb\n"));
			console.server.stop();
		}
	}

	@Test
	void onlineNamesAreKeptInUsercache() throws Exception {
		// The online lookup is expected to store the resolved name, with the profile's
		// capitalisation, in usercache.json.
		start(ServerTest.PLAIN, "", "", true).type("mgb lookup alice online");
		assertTrue(new String(Files.readAllBytes(new File(folder, "plugins/MGB/usercache.json").toPath()), StandardCharsets.UTF_8).contains("\"name\":\"Alice\""));
		// Nothing is expected to listen on port 1, so profile requests from the restarted server
		// fail and only the cache can resolve names.
		System.setProperty("mgb.mojang", "http://127.0.0.1:1/");
		Console restarted = start(ServerTest.PLAIN, "", "", true);
		// ALICE must still match the cached Alice; Carol was never cached, so she must be reported
		// as not existing.
		assertEquals("The user hasn't been ban yet.\n", restarted.type("mgb lookup ALICE online"));
		assertTrue(restarted.type("mgb lookup Carol online").endsWith("The user does not exist !\n"));
	}

	@Test
	void advancedBanBansAreSent() throws Exception {
		Console console = start(ServerTest.PLAIN, "AdvancedBan", ALPHA, true);
		// Helper holds only mgb.sendban and Other only the ab.* ban permissions; the assertions
		// expect neither one's bans to be sent.
		console.type("join Mod 10.0.0.2 mgb.sendban ab.ban.perma ab.ban.temp ab.ipban.perma ab.ipban.temp", "join alice 10.1.1.1",
			"join Bob_Builder 10.2.2.2 ab.ban.exempt ab.ipban.exempt ab.tempban.exempt ab.tempipban.exempt",
			"join Helper 10.3.3.3 mgb.sendban", "join Other 10.4.4.4 ab.ban.perma ab.ban.temp ab.ipban.perma ab.ipban.temp");
		for (String sender : new String[] { "as Mod ", "" }) {
			// Four valid bans on alice, each typed once as Mod and once at the console (""
			// prefix); "-s" is left out of the sent reason, and each expected reason ends in one
			// space.
			console.type(sender + "/ban alice cheating -s", sender + "/tempban alice 1d flying around", sender + "/ipban alice xray", sender + "/tempipban alice 1d spam -s");
			// None of these may be sent: an exempt target, an IP address as target, a player who
			// never joined, and commands missing their arguments.
			console.type(sender + "/ban Bob_Builder x", sender + "/ipban Bob_Builder x", sender + "/tempban Bob_Builder 1d x", sender + "/tempipban Bob_Builder 1d x",
				sender + "/ipban 10.1.1.1 x", sender + "/tempipban 10.1.1.1 1d x", sender + "/ipban Carol x", sender + "/ban", sender + "/tempban alice");
		}
		for (String line : new String[] { "/ban alice x", "/tempban alice 1d x", "/ipban alice x", "/tempipban alice 1d x" })
			console.type("as Helper " + line, "as Other " + line);
		console.type("ban Carol hacking");
		String alice = console.type("mgb lookup Alice");
		// 4 reasons × 2 senders = 8 bans, all on Alpha Survival, the server of key ALPHA.
		assertEquals(8, count(alice, "Reason : "), alice);
		for (String reason : new String[] { "cheating ", "flying around ", "xray ", "spam " })
			assertEquals(2, count(alice, "Alpha Survival (play.alpha.example)\nReason : " + reason + "\n"), reason);
		// The IP that alice joined from must be stored under her online-mode UUID.
		assertTrue(get("playerFromUUID.php?online=1&uuid=" + ALICE_ONLINE).contains("\"playerIp\":\"10.1.1.1\""));
		String carol = console.type("mgb lookup Carol");
		// Only the console ban counts; the ipban of Carol, who never joined, is not sent.
		assertEquals(1, count(carol, "Reason : "), carol);
		assertTrue(carol.contains("Reason : hacking \n"));
		assertEquals("The user hasn't been ban yet.\n", console.type("mgb lookup Bob_Builder"));
	}

	@Test
	void bansAreSentOnceAfterReload() throws Exception {
		Console console = start(ServerTest.PLAIN, "AdvancedBan", ALPHA, true);
		// Must give 2 bans, not 3: if reload left a second ban listener registered, the second ban
		// would be sent twice.
		console.type("/ban Carol hacking", "mgb reload", "/ban Carol flying");
		assertEquals(2, count(console.type("mgb lookup Carol"), "Reason : "));
	}

	@Test
	void essentialsBansAreSent() throws Exception {
		// Offline mode with key BETA, so bans land on Beta Creative under offline UUIDs.
		Console console = start(ServerTest.PLAIN, "Essentials", BETA, false);
		console.type("join Mod 10.0.0.2 mgb.sendban essentials.ban essentials.banip essentials.tempban", "join Dave 10.4.4.4",
			"join Erin 10.5.5.5 essentials.ban.exempt essentials.tempban.exempt", "join Helper 10.6.6.6 mgb.sendban",
			"join Other 10.7.7.7 essentials.ban essentials.banip essentials.tempban");
		for (String sender : new String[] { "as Mod ", "" }) {
			// Three valid bans on Dave, each sent once as Mod and once from the console: 3 × 2 =
			// 6.
			console.type(sender + "/ban Dave griefing the spawn", sender + "/ban-ip Dave alt account", sender + "/tempban Dave 2h spam");
			// Not sent: exempt Erin, an IP address as target, Frank who never joined, and commands
			// missing their arguments.
			console.type(sender + "/ban Erin x", sender + "/ban-ip Erin x", sender + "/tempban Erin 1d x", sender + "/ban-ip 10.4.4.4 x",
				sender + "/ban-ip Frank x", sender + "/ban-ip", sender + "/tempban Dave");
		}
		for (String line : new String[] { "/ban Dave x", "/ban-ip Dave x", "/tempban Dave 1d x" })
			console.type("as Helper " + line, "as Other " + line);
		String dave = console.type("mgb lookup Dave");
		assertTrue(dave.contains("Online mode: No\n"));
		assertEquals(6, count(dave, "Reason : "), dave);
		for (String reason : new String[] { "griefing the spawn ", "alt account ", "spam " })
			assertEquals(2, count(dave, "Beta Creative (mc.beta.example)\nReason : " + reason + "\n"), reason);
		// Dave's join IP must be stored under his offline UUID.
		assertTrue(get("playerFromUUID.php?online=0&uuid=" + offline("Dave")).contains("\"playerIp\":\"10.4.4.4\""));
		assertEquals("The user hasn't been ban yet.\n", console.type("mgb lookup Erin"));
		assertEquals("The user hasn't been ban yet.\n", console.type("mgb lookup Frank"));
		// A console tempban typed without the slash, on a player who never joined, is still
		// expected to be sent.
		console.type("tempban Carol 1d flying");
		assertTrue(console.type("mgb lookup Carol").contains("Reason : flying \n"));
	}
}
