/*
 * Builds a version-1 "viewer.db" by hand with folio, article and otherfoliopart tables and a few
 * rows. It then opens the database through ApplicationOpenHelper and checks the result: the
 * upgrade reaches version 7, new columns are filled per row, otherfoliopart gets a primary key,
 * and a foliopreviewrecord table appears. Query results are compared as single strings built by
 * rows.
 */
package pl.evdedex.avanti.google.play.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.evdedex.avanti.google.play.MainApplication;
import pl.evdedex.avanti.google.play.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class ApplicationOpenHelperTest {
	/**
	 * PART holds otherfoliopart's version-1 columns, and ARTICLE appends them after the article
	 * columns. The column named index is backquoted because INDEX is an SQL keyword.
	 */
	static final String PART = "id, folioId, section, downloadSize, uncompressedSize, md5, downloadPriority, currentServerVersion, installedVersion, isInstalled, currentStateChangingOperation, tempFile, localStorageId, localRoot";
	static final String ARTICLE = "articleScrollPosition, orientations, title, description, author, kicker, hasPhoto, hasVideo, hasAudio, hasSlideshow, isAdvertisement, hideFromToc, portraitPages, landscapePages, portraitSmoothScrolling, landscapeSmoothScrolling, targetDimensions, formatVersion, targetViewerVersion, portraitThumbnail, landscapeThumbnail, tocThumbnail, lastUpdated, alwaysDisplayOverlays, enableZooming, collectionData, `index`, " + PART;

	@Test
	public void versionOneDatabaseIsUpgraded() {
		File path = MainApplication.getAppContext().getDatabasePath("viewer.db");
		// The database directory may not exist yet in a fresh test context, and
		// openOrCreateDatabase cannot create the missing parent folders itself.
		path.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
		old.execSQL("CREATE TABLE folio (id VARCHAR, isFree SMALLINT, entitlementType VARCHAR, installedVersion INTEGER, localRoot BLOB)");
		// There are three folios: a free one, a purchased one at version 1, and "remote" with
		// installedVersion -1. Each has a non-null localRoot, so any null after the upgrade was
		// produced by the upgrade.
		old.execSQL("INSERT INTO folio VALUES ('free', 1, NULL, 2, x'01'), ('paid', 0, 'purchase', 1, x'01'), ('remote', 0, 'purchase', -1, x'01')");
		old.execSQL("CREATE TABLE article (" + ARTICLE + ")");
		old.execSQL("INSERT INTO article (title, localStorageId) VALUES ('T', 's1')");
		old.execSQL("CREATE TABLE otherfoliopart (" + PART + ")");
		old.execSQL("INSERT INTO otherfoliopart (id, localStorageId) VALUES ('o', 's2')");
		// The version is stored in SQLite's user_version. Setting it to 1 makes the helper treat
		// this file as an old schema, and the file is closed so the helper can open it.
		old.setVersion(1);
		old.close();

		SQLiteDatabase db = TestSupport.get(ApplicationOpenHelper.class).getWritableDatabase();
		assertEquals(7, db.getVersion());
		// The installed folios keep their entitlement type under downloadEntitlementType, get the
		// volume "internal" and keep localRoot. The folio with installedVersion -1 ends with a
		// null type and volume and a null localRoot. All three rows get shouldPersist 1.
		assertEquals("free|free|1|internal|0 paid|purchase|1|internal|0 remote|null|1|null|1 ", rows(db,
				"SELECT id, downloadEntitlementType, shouldPersist, volumeId, localRoot IS NULL FROM folio ORDER BY id"));
		// The new article column isTrustedContent comes out null, while shouldPersist is set to 1
		// on the existing row.
		assertEquals("T|1|null ", rows(db, "SELECT title, shouldPersist, isTrustedContent FROM article"));
		assertEquals("o|1 ", rows(db, "SELECT id, shouldPersist FROM otherfoliopart"));
		// The stored CREATE statement in sqlite_master shows whether the rebuilt table declares a
		// primary key.
		assertTrue(rows(db, "SELECT sql FROM sqlite_master WHERE name = 'otherfoliopart'").contains("PRIMARY KEY"));
		assertEquals(1, DatabaseUtils.queryNumEntries(db, "sqlite_master", "name = 'foliopreviewrecord'"));
	}

	/**
	 * Joins each row's columns with "|" and ends each row with a space, so two rows of two columns
	 * read "a|1 b|2 ". A null column is appended as the text "null".
	 */
	private static String rows(SQLiteDatabase db, String sql) {
		StringBuilder result = new StringBuilder();
		Cursor cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				result.append(i > 0 ? "|" : "").append(cursor.getString(i));
			}
			result.append(' ');
		}
		cursor.close();
		return result.toString();
	}
}
