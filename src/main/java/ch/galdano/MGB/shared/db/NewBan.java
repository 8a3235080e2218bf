/*
 * Builds and submits a ban for a player given by name, resolving the name to a UUID and reusing
 * stored player data when the backend already knows the player.
 */
package ch.galdano.MGB.shared.db;

import ch.galdano.MGB.shared.Shared;
import ch.galdano.MGB.shared.db.object.DbBan;
import ch.galdano.MGB.shared.db.object.DbPlayer;
import ch.galdano.MGB.shared.db.object.DbServer;
import ch.galdano.MGB.shared.thirdparty.Data;
import ch.galdano.MGB.shared.thirdparty.UUIDConverter;

import java.util.UUID;

public class NewBan {
	public static void prepareBan(String player, String ip, String reason) {
		Data d = UUIDConverter.getUUIDFromNameAsUUID(player, Shared.isOnline);
		if(d == null) return;
		UUID playerUUID = d.getUUID();
		String playerName = d.getName();
		DbPlayer p = DbPlayer.getFromUUID(playerUUID, Shared.isOnline);
		if(p.getPlayerId() == 0) {
			p = new DbPlayer(0, playerName, playerUUID, ip);
		}
		// This also overwrites the IP on a cached DbPlayer that other callers share.
		p.setPlayerIp(ip);
		// The server is identified only by the configured key, which must be a valid UUID string
		// or fromString throws.
		DbServer s = new DbServer(0, null, null, UUID.fromString(ch.galdano.MGB.spigot.Shared.config.serverKey));
		DbBan b = DbBan.createDbBan(0, p, s, reason, null);
		Shared.db.saveBan(b);
	}
}
