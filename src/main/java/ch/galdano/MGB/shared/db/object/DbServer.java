/*
 * Holds a server's id, name, IP and UUID; createServer returns the instance already registered
 * under an id in the static map, otherwise a new one.
 */
package ch.galdano.MGB.shared.db.object;

import java.util.HashMap;
import java.util.UUID;

public class DbServer {
	private int serverId;
	private String serverName;
	private String serverIp;
	private UUID serverUUID;
	/**
	 * Keyed by server id; id 0 is also the not-found placeholder returned by Http.getServer.
	 */
	private static HashMap<Integer, DbServer> servers = new HashMap<Integer, DbServer>();
	
	public DbServer(int serverId, String serverName, String serverIp, UUID serverUUID) {
		this.serverId = serverId;
		this.serverName = serverName;
		this.serverIp = serverIp;
		this.serverUUID = serverUUID;
	}
	
	public static DbServer createServer(int serverId, String serverName, String serverIp, UUID serverUUID) {
		if(servers.containsKey(serverId)) return servers.get(serverId);
		return new DbServer(serverId, serverName, serverIp, serverUUID);
	}
	
	public int getServerId() {
		return serverId;
	}
	
	public String getServerName() {
		return serverName;
	}
	
	public String getServerIp() {
		return serverIp;
	}
	
	public UUID getServerUUID() {
		return serverUUID;
	}
}
