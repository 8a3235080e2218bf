/*
 * A name resolved to its UUID, with the date its cache entry expires on ("" when it is never
 * cached). Gson writes these fields to usercache.json, and UUIDConverter.CacheData reads them back.
 */
package ch.galdano.MGB.shared.thirdparty;

import java.util.UUID;

public class Data
{
	public String name;
	public String uuid;
	public String expiresOn;
	
	public Data(String name, String uuid, String expiresOn)
	{
		this.name = name;
		this.uuid = uuid;
		this.expiresOn = expiresOn;
	}
	
	public String getName()
	{
		return name;
	}
	
	public UUID getUUID()
	{
		return UUID.fromString(uuid);
	}
}
