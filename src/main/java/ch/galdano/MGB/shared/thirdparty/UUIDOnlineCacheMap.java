/*
 * Concurrent name-to-Data map that lowercases keys on put, and can write all of its values to a
 * JSON file. get, containsKey and remove do not lowercase, so callers must pass lowercase keys, as
 * UUIDConverter does. These lookups return null or false for non-String keys, including null,
 * instead of passing them to ConcurrentHashMap.
 */
package ch.galdano.MGB.shared.thirdparty;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

class UUIDOnlineCacheMap extends ConcurrentHashMap<String, Data>
{
	@Override
	public Data put(String key, Data value)
	{
		return super.put(key.toLowerCase(), value);
	}
	
	@Override
	public boolean contains(Object value)
	{
		if(value instanceof Data)
		{
			if(super.contains(value)) return true;
		}
		return false;
	}
	
	@Override
	public boolean containsKey(Object key)
	{
		if(key instanceof String)
		{
			if(super.containsKey(key)) return true;
		}
		return false;
	}
	
	@Override
	public Data get(Object key)
	{
		return key instanceof String ? super.get(key) : null;
	}
	
	@Override
	public Data remove(Object key)
	{
		return key instanceof String ? super.remove(key) : null;
	}
	
	/**
	 * Writes only the values as a JSON array, overwriting the file. Keys are rebuilt from each
	 * entry's name on load.
	 */
	public void save(File file)
	{
		Data[] datas = new Data[this.size()];
		int i = 0;
		
		for(Entry<String, Data> entry : this.entrySet())
		{
			datas[i++] = entry.getValue();
		}
		
		String json = new Gson().toJson(datas);
		FileWriter fw = null;
		
		try
		{
			(fw = new FileWriter(file)).write(json);
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(fw != null)
			{
				try
				{
					fw.close();
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
	}
}
