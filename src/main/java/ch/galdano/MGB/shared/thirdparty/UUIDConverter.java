/*
 * Resolves player names to UUIDs, either online through the Mojang profile API or offline by
 * hashing the name, and keeps online results in a lowercase-keyed cache. The cache is filled from
 * usercache.json in the plugin folder when the class is first loaded, then rewritten in full after
 * every successful lookup. Callers use getUUIDFromNameAsUUID, which hands online names to
 * getOnlineUUID. getOnlineUUID checks the cache, then the API, and on an unexpected failure
 * retries with other dates.
 */
package ch.galdano.MGB.shared.thirdparty;

import ch.galdano.MGB.shared.Shared;

import com.google.common.base.Charsets;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

@SuppressWarnings("unused")
public final class UUIDConverter
{
	// Necessary to convert mojangs uuid format to real uuid format
	private static final String UUID_FORMAT_REGEX = "(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})";
	private static final String UUID_FORMAT_REPLACE_TO = "$1-$2-$3-$4-$5";
	private static final UUIDOnlineCacheMap UUID_CACHE = new UUIDOnlineCacheMap();
	/**
	 * Built during class initialisation, so Shared.pluginFolder must already be set before this
	 * class is first touched.
	 */
	static File onlineUuidCache = new File(Shared.pluginFolder, "usercache.json");
	
	static
	{
		if(onlineUuidCache.exists())
		{
			try(JsonReader reader = new JsonReader(new FileReader(onlineUuidCache)))
			{
				CacheData[] dat = new Gson().fromJson(reader, CacheData[].class);
				Date now = new Date();
				
				for(CacheData d : dat)
				{
					// Stored entries that have already expired are dropped. An unparseable expiry
					// becomes roughly "now" and is therefore skipped too.
					if(now.before(d.getExpiresDate()))
					{
						UUID_CACHE.put(d.name.toLowerCase(), new Data(d.name, d.uuid, d.expiresOn));
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public static Data getUUIDFromNameAsUUID(String name, boolean onlineMode)
	{
		return getUUIDFromNameAsUUID(name, onlineMode, false, null);
	}
	
	/**
	 * With onlineMode false, the offline UUID is always returned. With onlineMode true, the result
	 * is null on failure unless offlineUUIDonFail is set. lastKnownDate asks the API for the owner
	 * of the name at that moment.
	 */
	public static Data getUUIDFromNameAsUUID(String name, boolean onlineMode, boolean offlineUUIDonFail, Date lastKnownDate)
	{
		Data d = null;
		if(onlineMode)
		{
			d = getOnlineUUID(name.toLowerCase(), lastKnownDate, onlineMode);
			
			if(offlineUUIDonFail && d == null)
			{
				// Offline UUIDs are name-based (MD5) UUIDs of "OfflinePlayer:" plus the exact
				// name, so case matters here. They are given an empty expiry.
				d = new Data(name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(Charsets.UTF_8)).toString(), "");
			}
		}
		else
		{
			d = new Data(name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(Charsets.UTF_8)).toString(), "");
		}
		
		return d;
	}
	
	private static Data getOnlineUUID(String name, Date at, boolean onlineMode)
	{
		if(UUID_CACHE.containsKey(name))
		{
			Data d = UUID_CACHE.get(name);
			
			// Expiry is checked against the requested date, or the current time when none was
			// given.
			if(at == null) at = new Date();
			
			try
			{
				if(at.after(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").parse(d.expiresOn)))
					UUID_CACHE.remove(name);
				else
					return UUID_CACHE.get(name);
			}
			catch(ParseException e)
			{
				e.printStackTrace();
			}
		}
		
		String uuid = null;
		String username = null;
		Data player = null;
		
		try (
			final BufferedReader in = new BufferedReader(new InputStreamReader(new URL(System.getProperty("mgb.mojang", "https://api.mojang.com/") + "users/profiles/minecraft/" + name + (at != null ? "?at=" + at.getTime() : "")).openStream(), "UTF-8"))
		) {
			JsonObject obj = (JsonObject) new JsonParser().parse(in);
			uuid = obj.get("id").getAsString().replaceAll(UUID_FORMAT_REGEX, UUID_FORMAT_REPLACE_TO);
			username = obj.get("name").getAsString();
			
			// Results are cached only for current lookups or dates within the last 2592000000 ms
			// (30 days). The cache expiry is set one hour (3600000 ms) ahead.
			if(uuid != null && (at == null || at.after(new Date(System.currentTimeMillis() - 2592000000L))))
			{
				player = new Data(username, uuid, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").format(new Date(System.currentTimeMillis() + 3600000L)));
				UUID_CACHE.put(username.toLowerCase(), player);
				UUID_CACHE.save(onlineUuidCache);
			}
		}
		catch(MalformedURLException e)
		{
			System.out.println("Failed to get uuid cause of a malformed url!\n Name: \"" + name + "\" Date: " + (at != null ? "?at=" + at.getTime() : "null"));
			e.printStackTrace();
		}
		catch(IOException e)
		{
			System.out.println("Looks like there is a problem with the connection with mojang. Please retry later.");
			
			if(e.getMessage().contains("HTTP response code: 429"))
			{
				System.out.println("You have reached the request limit of the mojang api! Please retry later!");
			}
			
			e.printStackTrace();
		}
		catch(Exception e)
		{
			if(at == null)
				System.out.println("Unable to get UUID for: " + name + "!");
			else if(at.getTime() == 0)
			{
				System.out.println("Unable to get UUID for: " + name + " at " + at.getTime() + "! Trying without date!");
				player = getOnlineUUID(name, null, onlineMode);
			}
			else
			{
				System.out.println("Unable to get UUID for: " + name + " at " + at.getTime() + "! Trying at=0!");
				player = getOnlineUUID(name, new Date(0), onlineMode);
			}
		}
		
		return player;
	}
	
	public static class NameChange
	{
		public String name;
		public long changedToAt;
		
		public Date getChangeDate()
		{
			return new Date(changedToAt);
		}
	}
	
	/**
	 * Matches the JSON shape written by UUIDOnlineCacheMap.save.
	 */
	private static class CacheData
	{
		public String name;
		public String uuid;
		public String expiresOn;
		
		public Date getExpiresDate()
		{
			try
			{
				return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").parse(expiresOn);
			}
			catch(ParseException e)
			{
				e.printStackTrace();
			}
			
			return new Date();
		}
	}
}
