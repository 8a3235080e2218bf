/*
 * Defines the storage backend contract for looking up players, their bans and servers by UUID,
 * saving a ban and releasing resources.
 */
package ch.galdano.MGB.shared.db;

import ch.galdano.MGB.shared.db.object.DbBan;
import ch.galdano.MGB.shared.db.object.DbPlayer;
import ch.galdano.MGB.shared.db.object.DbServer;

import java.util.ArrayList;
import java.util.UUID;

public interface Db {
	public DbPlayer getPlayer(UUID uuid, boolean online);
	public ArrayList<DbBan> getBan(DbPlayer p);
	public DbServer getServer(UUID uuid);
	public void saveBan(DbBan ban);
	public void close();
}
