/*
 * Holds process-wide static state: plugin folder, active Db backend, date format, online mode and
 * current server, assigned elsewhere before use.
 */
package ch.galdano.MGB.shared;

import ch.galdano.MGB.shared.db.Db;
import ch.galdano.MGB.shared.db.object.DbServer;

import java.io.File;
import java.text.SimpleDateFormat;

public class Shared {
	public static File pluginFolder;
	public static Db db;
	public static SimpleDateFormat dateFormat;
	public static boolean isOnline;
	public static DbServer currentServer;
}
