/*
 * Opens the SQLite database through ORMLite, creating the Folio and FolioPreviewRecord tables on
 * first use and, on a version change, running the upgrade helper before creating any table still
 * missing.
 */
package pl.evdedex.avanti.google.play.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.avanti.google.play.library.preview.FolioPreviewRecord;
import pl.evdedex.avanti.google.play.model.Folio;

/**
 * The application's database. An upgrade runs UpgradeHelper's steps, then creates the tables
 * that are missing.
 */
@Singleton
public class ApplicationOpenHelper extends OrmLiteSqliteOpenHelper {
	private static final String DATABASE_NAME = "viewer.db";
	/**
	 * Raising this runs onUpgrade on existing databases with the old and new numbers.
	 */
	private static final int DATABASE_VERSION = 7;

	private final UpgradeHelper _upgradeHelper;

	@Inject
	public ApplicationOpenHelper(Context context, UpgradeHelper upgradeHelper) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		_upgradeHelper = upgradeHelper;
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		createTables(connectionSource);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		_upgradeHelper.upgradeDatabase(database, oldVersion, newVersion);
		// Runs after the upgrade steps so that tables they dropped or never had are created;
		// createTableIfNotExists leaves existing tables alone.
		createTables(connectionSource);
	}

	private void createTables(ConnectionSource connectionSource) {
		try {
			TableUtils.createTableIfNotExists(connectionSource, Folio.class);
			TableUtils.createTableIfNotExists(connectionSource, FolioPreviewRecord.class);
		} catch (SQLException e) {
			// Rethrown unchecked since these callbacks cannot throw SQLException; opening the
			// database then fails.
			throw new IllegalStateException("The database tables cannot be created.", e);
		}
	}
}
