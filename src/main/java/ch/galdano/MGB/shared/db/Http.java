/*
 * Implements Db by sending GET requests to a PHP API whose base URL comes from the mgb.api system
 * property, with a built-in default when it is unset. Each public method builds a query URL, calls
 * parseJson, and maps the returned object's success flag and data field onto DbPlayer, DbServer or
 * DbBan instances. When the request fails or success is false, lookups return placeholders with id
 * 0 or an empty list. No connection state is kept between calls.
 */
package ch.galdano.MGB.shared.db;

import ch.galdano.MGB.shared.Shared;
import ch.galdano.MGB.shared.db.object.DbBan;
import ch.galdano.MGB.shared.db.object.DbPlayer;
import ch.galdano.MGB.shared.db.object.DbServer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.UUID;

public class Http implements Db {
	private final String USER_AGENT = "Mozilla/5.0";
	private final String METHOD = "GET";
	
	/**
	 * Fetches url and parses the body as JSON, returning null on any I/O error, on a 404
	 * (HttpURLConnection raises FileNotFoundException from getInputStream) or when the body is
	 * JSON null. Body lines are joined with '\r', which the JSON parser treats as whitespace.
	 */
	private JsonObject parseJson(String url) {
		HttpURLConnection con = null;
		StringBuffer response = new StringBuffer();
		int errorCode = 0;
		try {
			URL obj = new URL(url);
			// Retry after a pause while the server answers 429 (Too Many Requests)
			do {
				// The pause only runs from the second attempt on, and there is no attempt limit,
				// so a server that keeps answering 429 keeps this thread looping.
				if(errorCode == 429) {
					Thread.sleep(1000);
				}
				con = (HttpURLConnection) obj.openConnection();
				con.setRequestMethod(METHOD);
				con.setRequestProperty("User-Agent", USER_AGENT);
				errorCode = con.getResponseCode();
				if(errorCode != 429) {
					BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
					String inputLine;
					while((inputLine = in.readLine()) != null) {
						response.append(inputLine);
						response.append('\r');
					}
					in.close();
				}
			} while(errorCode == 429);
		} catch(FileNotFoundException e) {
			return null;
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// Releases the last opened connection on both the normal path and the early null
			// returns.
			if(con != null) con.disconnect();
		}
		JsonElement elt = new JsonParser().parse(response.toString());
		if(elt.isJsonNull()) {
			return null;
		}
		return (JsonObject) elt;
	}

	/**
	 * URL-encodes a query value as UTF-8, e.g. "a b&c" becomes "a+b%26c"; null stays null, and
	 * String.format then writes it into the URL as the text "null".
	 */
	private static String encode(String value) {
		if(value == null) return null;
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch(UnsupportedEncodingException e) {
			return value;
		}
	}

	@Override
	public DbPlayer getPlayer(UUID uuid, boolean online) {
		String url = String.format(System.getProperty("mgb.api", "https://api.moderation-hub.example/api/") + "playerFromUUID.php?uuid=%s&online=%s", uuid.toString(), (online ? "1" : "0"));
		// Id 0 marks "not found", which DbPlayer.getFromUUID and NewBan test for; the requested
		// UUID is kept so the caller still knows who was asked for.
		DbPlayer nullPlayer = new DbPlayer(0, null, uuid, null);
		JsonObject obj = parseJson(url);
		if(obj == null) return nullPlayer;
		if(!obj.get("success").getAsBoolean()) return nullPlayer;
		JsonObject playerData = obj.get("data").getAsJsonObject();
		// playerIp may be JSON null in the response and maps to a null IP.
		return new DbPlayer(playerData.get("playerId").getAsInt(), playerData.get("playerName").getAsString(), uuid, playerData.get("playerIp").isJsonNull() ? null : playerData.get("playerIp").getAsString());
	}

	@Override
	public ArrayList<DbBan> getBan(DbPlayer p) {
		String url = String.format(System.getProperty("mgb.api", "https://api.moderation-hub.example/api/") + "getBanFromId.php?id=%s&uuid=%s", p.getPlayerId(), p.getPlayerUUID().toString());
		ArrayList<DbBan> bans = new ArrayList<DbBan>();
		JsonObject obj = parseJson(url);
		if(obj == null) return bans;
		try {
			if(!obj.get("success").getAsBoolean()) return bans;
			JsonArray banData = obj.get("data").getAsJsonArray();
			for(int i = 0, length = banData.size(); i < length; i++) {
				JsonObject o = banData.get(i).getAsJsonObject();
				// Bans and servers go through their factories, so an id already in their static
				// maps reuses that instance; the server UUID is not in the response and stays
				// null. banDate is read as yyyy-MM-dd HH:mm:ss in the JVM's default time zone.
				bans.add(DbBan.createDbBan(
					o.get("banId").getAsInt(),
					p,
					DbServer.createServer(o.get("serverId").getAsInt(), o.get("serverName").getAsString(), o.get("serverIp").getAsString(), null),
					o.get("banReason").isJsonNull() ? null : o.get("banReason").getAsString(),
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(o.get("banDate").getAsString())
				));
			}
			return bans;
		} catch(ParseException e) {
			return new ArrayList<DbBan>();
		}
	}

	@Override
	public DbServer getServer(UUID uuid) {
		String url = String.format(System.getProperty("mgb.api", "https://api.moderation-hub.example/api/") + "checkUUID.php?uuid=%s", uuid.toString());
		// Returned with id 0 and null fields when the UUID is unknown or the request fails.
		DbServer nullServer = DbServer.createServer(0, null, null, null);
		JsonObject obj = parseJson(url);
		if(obj == null) return nullServer;
		if(!obj.get("success").getAsBoolean()) return nullServer;
		JsonObject serverData = obj.get("data").getAsJsonObject();
		return DbServer.createServer(serverData.get("serverId").getAsInt(), serverData.get("serverName").getAsString(), serverData.get("serverIp").getAsString(), null);
	}

	@Override
	public void saveBan(DbBan ban) {
		DbPlayer p = ban.getBanPlayer();
		DbServer s = ban.getBanServer();
		// UUIDs and the numeric id hold only URL-legal characters, so only the free-text name, IP
		// and reason are encoded; the online value comes from the global Shared.isOnline, not from
		// the player.
		String url = String.format(System.getProperty("mgb.api", "https://api.moderation-hub.example/api/") + "addBan.php?serverUUID=%s&playerId=%s&playerName=%s&playerIp=%s&playerUUID=%s&online=%s&banReason=%s", s.getServerUUID().toString(), p.getPlayerId(), encode(p.getPlayerName()), encode(p.getPlayerIp()), p.getPlayerUUID().toString(), (Shared.isOnline ? "1" : "0"), encode(ban.getBanReason()));
		// The response is discarded, so a rejected or failed save is not reported to the caller.
		parseJson(url);
	}

	/**
	 * Nothing to release: each request opens and disconnects its own connection.
	 */
	@Override
	public void close() {}
}
