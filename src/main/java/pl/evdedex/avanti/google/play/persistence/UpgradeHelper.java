/*
 * Brings stored app state up to date when the viewer version or the database schema changes.
 * upgradeViewer compares the version saved in UpgradePrefs with MainApplication.VIEWER_VERSION,
 * queues entitlement work for versions below set thresholds and then saves the current version. It
 * also schedules background file cleanup tasks, each of which sets its own done flag in
 * UpgradePrefs when it finishes. upgradeDatabase applies cumulative schema steps guarded by
 * oldVersion and table existence. Both paths check for a "cleanDataOnFirstUpgrade" entry in the
 * "library" asset folder, which triggers wiping local files and dropping content tables.
 */
package pl.evdedex.avanti.google.play.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.avanti.google.play.MainApplication;
import pl.evdedex.avanti.google.play.entitlement.EntitlementService;
import pl.evdedex.avanti.google.play.utils.FileUtils;
import pl.evdedex.avanti.google.play.utils.SharedPreferencesFactory;
import pl.evdedex.avanti.google.play.utils.Version;
import pl.evdedex.avanti.google.play.utils.concurrent.BackgroundExecutor;

@Singleton
public class UpgradeHelper
{
    /**
     * Source of the UpgradePrefs and EntitlementPrefs stores; every method here reads it, so it
     * must be injected before any call.
     */
    @Inject
    SharedPreferencesFactory _sharedPreferencesFactory;

    /**
     * Receives the reregister and authenticate requests queued for upgrades from older viewer
     * versions.
     */
    @Inject
    EntitlementService _entitlementService;

    /**
     * Builds and recursively deletes the folders removed by the cleanup runnables.
     */
    @Inject
    FileUtils _fileUtils;

    /**
     * Runs the cleanup runnables away from the caller, so upgradeViewer returns before any files
     * are deleted.
     */
    @Inject
    BackgroundExecutor _backgroundExecutor;

    /**
     * Cleanup scheduling happens before the version check, so it is attempted on every call until
     * each task's done flag is set.
     */
    public void upgradeViewer() {

        Version currentVersion = MainApplication.VIEWER_VERSION;
        // Falls back to 0.0.0 when no version has been saved yet.
        Version oldVersion = getOldVersion();

        cleanUpLegacyViewerFoliosIfNeeded();

        boolean cleanDataOnFirstUpgrade = false;
        // An IOException while listing assets leaves the flag false, so no data wipe is scheduled.
        try {
            AssetManager assetManager = MainApplication.getAppContext().getAssets();

            List<String> list = Arrays.asList(assetManager.list("library"));

            cleanDataOnFirstUpgrade = list.contains("cleanDataOnFirstUpgrade");
        } catch (IOException ignored) {
        }

        if (cleanDataOnFirstUpgrade)
        {
            cleanUpAbrilFoliosIfNeeded();
        }

        // Matching versions skip all version work; nothing is saved again.
        if (!oldVersion.equals(currentVersion)) {
            // If there is no old version and no UpgradePrefs, but there was
            // entitlement information stored (which means it's an update and
            // not a clean installation), run upgrade assuming that the only
            // version we need to update from is 0.0.0.

            if (oldVersion.equals(new Version(0, 0, 0)) && !oldPreferencesFound()) {
                setCurrentVersion();
                return;
            }

            // An old version below 31.3 is also below 31.4, so both requests are queued; one at
            // 31.3 or above but below 31.4 queues only authentication.
            if (oldVersion.compareTo(new Version(31, 3)) < 0) {
                _entitlementService.queueReregisterDevice();
            }
            if (oldVersion.compareTo(new Version(31, 4)) < 0) {
                _entitlementService.queueAuthenticate();
            }

            // Saving the new version stops the queued requests from being repeated on later
            // launches.
            setCurrentVersion();
        }
    }

    /**
     * Each step runs when oldVersion is below its number, so the steps are cumulative and in
     * order: for example, oldVersion 4 runs the steps for 5, 6 and 7, while oldVersion 0 runs
     * every step.
     */
    public void upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            if (tableExists(db, "article")) {
                // The article table is rebuilt through a temporary copy with localStorageId as
                // primary key; INSERT ... SELECT * needs the old table to have the same column
                // count and order, and duplicate localStorageId values would make the copy fail.
                db.execSQL("CREATE TABLE `article_temp` (`articleScrollPosition` BLOB , `orientations` VARCHAR , `title` VARCHAR , `description` TEXT , `author` VARCHAR , `kicker` VARCHAR , `hasPhoto` SMALLINT , `hasVideo` SMALLINT , `hasAudio` SMALLINT , `hasSlideshow` SMALLINT , `isAdvertisement` SMALLINT , `hideFromToc` SMALLINT , `portraitPages` INTEGER , `landscapePages` INTEGER , `portraitSmoothScrolling` SMALLINT , `landscapeSmoothScrolling` SMALLINT , `targetDimensions` BLOB , `formatVersion` BLOB , `targetViewerVersion` BLOB , `portraitThumbnail` VARCHAR , `landscapeThumbnail` VARCHAR , `tocThumbnail` VARCHAR , `lastUpdated` VARCHAR , `alwaysDisplayOverlays` SMALLINT , `enableZooming` SMALLINT , `collectionData` TEXT , `index` INTEGER , `id` VARCHAR , `folioId` VARCHAR , `section` VARCHAR , `downloadSize` BIGINT , `uncompressedSize` BIGINT , `md5` VARCHAR , `downloadPriority` VARCHAR , `currentServerVersion` INTEGER , `installedVersion` INTEGER , `isInstalled` SMALLINT , `currentStateChangingOperation` VARCHAR , `tempFile` BLOB , `localStorageId` VARCHAR , `localRoot` BLOB , PRIMARY KEY (`localStorageId`) );");
                db.execSQL("INSERT INTO `article_temp` SELECT * FROM `article`;");
                db.execSQL("DROP TABLE `article`;");
                // Renaming back keeps the table name that the later steps test with tableExists.
                db.execSQL("ALTER TABLE `article_temp` RENAME TO `article`;");
            }

            if (tableExists(db, "otherfoliopart")) {
                db.execSQL("CREATE TABLE `otherfoliopart_temp` (`id` VARCHAR , `folioId` VARCHAR , `section` VARCHAR , `downloadSize` BIGINT , `uncompressedSize` BIGINT , `md5` VARCHAR , `downloadPriority` VARCHAR , `currentServerVersion` INTEGER , `installedVersion` INTEGER , `isInstalled` SMALLINT , `currentStateChangingOperation` VARCHAR , `tempFile` BLOB , `localStorageId` VARCHAR , `localRoot` BLOB , PRIMARY KEY (`localStorageId`) );");
                db.execSQL("INSERT INTO `otherfoliopart_temp` SELECT * FROM `otherfoliopart`;");
                db.execSQL("DROP TABLE `otherfoliopart`;");
                db.execSQL("ALTER TABLE `otherfoliopart_temp` RENAME TO `otherfoliopart`;");
            }

            // Dropped whenever the step runs, whether or not the table is there.
            db.execSQL("DROP TABLE IF EXISTS `partdownload`;");
        }

        if (oldVersion < 3) {
            if (tableExists(db, "folio")) {
                // Rows that already exist get NULL in the new columns.
                db.execSQL("ALTER TABLE `folio` ADD COLUMN `isInstantViewable` SMALLINT;");
                db.execSQL("ALTER TABLE `folio` ADD COLUMN `storeDescription` TEXT;");
            }
        }

        if (oldVersion < 4) {
            if (tableExists(db, "article")) {
                db.execSQL("ALTER TABLE `article` ADD COLUMN `isTrustedContent` SMALLINT;");
            }
            if (tableExists(db, "folio")) {
                db.execSQL("ALTER TABLE `folio` ADD `downloadEntitlementType` VARCHAR;");
                // Setting entitlement type of already downloaded folios
                db.execSQL("UPDATE `folio` SET `downloadEntitlementType` = " +
                           "CASE `isFree` WHEN 1 THEN 'free' " +
                                         "WHEN 0 THEN `entitlementType` " +
                           "END " +
                           "WHERE `installedVersion` > -1;");
            }
        }

        if (oldVersion < 5) {
            if (tableExists(db, "folio")) {
                // Adding price information to folio
                db.execSQL("ALTER TABLE `folio` ADD `priceAmountMicros` VARCHAR;");
                db.execSQL("ALTER TABLE `folio` ADD `priceCurrencyCode` VARCHAR;");
            }
        }

        if (oldVersion < 6) {

            if (tableExists(db, "folio")) {
                db.execSQL("ALTER TABLE `folio` ADD `shouldPersist` SMALLINT;");
                // Marks every existing row as one to keep.
                db.execSQL("UPDATE `folio` SET `shouldPersist` = 1;");

                db.execSQL("ALTER TABLE `folio` ADD `volumeId` VARCHAR;");
                // Rows that are not installed lose their localRoot, while installed rows are
                // assigned the 'internal' volume.
                db.execSQL("UPDATE `folio` SET `localRoot` = NULL WHERE `installedVersion` == -1;");
                db.execSQL("UPDATE `folio` SET `volumeId` = 'internal' WHERE `installedVersion` > -1;");
            }
            if (tableExists(db, "article")) {
                db.execSQL("ALTER TABLE `article` ADD `shouldPersist` SMALLINT;");
                db.execSQL("UPDATE `article` SET `shouldPersist` = 1;");

                db.execSQL("ALTER TABLE `article` ADD `volumeId` VARCHAR;");
            }
            if (tableExists(db, "section")) {
                db.execSQL("ALTER TABLE `section` ADD `shouldPersist` SMALLINT;");
                db.execSQL("UPDATE `section` SET `shouldPersist` = 1;");

                db.execSQL("ALTER TABLE `section` ADD `volumeId` VARCHAR;");
            }
            if (tableExists(db, "otherfoliopart")) {
                db.execSQL("ALTER TABLE `otherfoliopart` ADD `shouldPersist` SMALLINT;");
                db.execSQL("UPDATE `otherfoliopart` SET `shouldPersist` = 1;");

                db.execSQL("ALTER TABLE `otherfoliopart` ADD `volumeId` VARCHAR;");
            }
        }

        // Same asset check as in upgradeViewer, repeated here because this method can be called on
        // its own.
        boolean cleanDataOnFirstUpgrade = false;
        try
        {
            AssetManager assetManager = MainApplication.getAppContext().getAssets();

            List<String> list = Arrays.asList(assetManager.list("library"));

            cleanDataOnFirstUpgrade = list.contains("cleanDataOnFirstUpgrade");
        }
        catch (IOException ignored)
        {
        }

        // These drops run after all the steps above, so for oldVersion below 7 with the marker
        // present, the migrated tables are removed rather than kept; no tables are recreated here.
        if (oldVersion < 7 && cleanDataOnFirstUpgrade)
        {
            db.execSQL("DROP TABLE IF EXISTS `folio`;");
            db.execSQL("DROP TABLE IF EXISTS `article`;");
            db.execSQL("DROP TABLE IF EXISTS `otherfoliopart`;");
            db.execSQL("DROP TABLE IF EXISTS `section`;");
            db.execSQL("DROP TABLE IF EXISTS `foliodownload`;");
            db.execSQL("DROP TABLE IF EXISTS `sectiondownload`;");
            db.execSQL("DROP TABLE IF EXISTS `folioupdate`;");
            db.execSQL("DROP TABLE IF EXISTS `folioarchive`;");
            db.execSQL("DROP TABLE IF EXISTS `sectionupdate`;");
            db.execSQL("DROP TABLE IF EXISTS `subscription`;");
            db.execSQL("DROP TABLE IF EXISTS `foliopreviewrecord`;");
        }


    }

    /**
     * A stored entitlement ticket shows that an earlier install existed even when no version was
     * saved.
     */
    private boolean oldPreferencesFound() {
        SharedPreferences entitlement =
            _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE);

        return entitlement.getString("entitlementTicket", null) != null;
    }

    private Version getOldVersion() {
        SharedPreferences prefs =
            _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);

        // The string default means a missing key is parsed the same way as a saved version.
        return Version.fromString(prefs.getString("oldViewerVersion", "0.0.0"));
    }

    private void setCurrentVersion() {
        SharedPreferences prefs =
            _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);

        SharedPreferences.Editor e = prefs.edit();

        // Overwrites any previous value; apply() writes to disk asynchronously.
        e.putString("oldViewerVersion", MainApplication.VIEWER_VERSION.toString());
        e.apply();
    }

    /**
     * Looks the name up in sqlite_master with a bound argument; any matching row counts as
     * existing, a null cursor returns false, and the cursor is closed on both non-null paths.
     */
    private boolean tableExists(SQLiteDatabase db, String table) {
        String sql = "SELECT `name` FROM `sqlite_master` WHERE `name` = ?;";
        String[] args = new String[] { table };
        Cursor cursor = db.rawQuery(sql, args);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                return true;
            }

            cursor.close();
        }

        return false;
    }

    /**
     * The done flag is set only when the task finishes, so a second call before then schedules the
     * task again.
     */
    protected void cleanUpLegacyViewerFoliosIfNeeded()
    {
        SharedPreferences upgradePrefs =
            _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);

        // Whether this upgrade code has already run previously
        boolean upgradeDone =
            upgradePrefs.getBoolean("cleanUpLegacyFoliosDone", false);

        if (!upgradeDone)
        {
            // Perform the actual upgrade in background
            _backgroundExecutor.execute(_cleanUpLegacyFolios);
        }
    }

    /**
     * Same check-and-schedule pattern as the legacy cleanup, but under its own flag, and reached
     * only when the asset marker is present.
     */
    protected void cleanUpAbrilFoliosIfNeeded()
    {
        SharedPreferences upgradePrefs =
            _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);

        // Whether this upgrade code has already run previously
        boolean upgradeDone =
            upgradePrefs.getBoolean("cleanUpAbrilFoliosDone", false);

        if (!upgradeDone)
        {
            // Perform the actual upgrade in background
            _backgroundExecutor.execute(_cleanUpAbrilFolios);
        }
    }

    /**
     * Deletes the .library, .previews and .temp folders under the app's external files directory,
     * then marks the cleanup done.
     */
    protected Runnable _cleanUpLegacyFolios = new Runnable()
    {
        public void run()
        {
            SharedPreferences upgradePrefs =
                _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);

            Context application = MainApplication.getAppContext();
            File filesDir = application.getExternalFilesDir(null);

            String[] legacyFolderNames = { ".library", ".previews", ".temp" };

            for (String folioFolderName : legacyFolderNames)
            {
                File folioFolder = _fileUtils.createFile(filesDir, folioFolderName);

                // Only existing directories are deleted; a plain file with one of these names is
                // left in place.
                if (folioFolder.exists() && folioFolder.isDirectory())
                {
                    // The folder exists, so let's perform a recursive delete
                    _fileUtils.recursiveDelete(folioFolder, null);
                }
            }

            // The flag is written only after the deletes, so an exception thrown during deletion
            // leaves it unset and the task is scheduled again next time.
            SharedPreferences.Editor editor = upgradePrefs.edit();
            editor.putBoolean("cleanUpLegacyFoliosDone", true);
            editor.apply();
        }
    };

    /**
     * Deletes everything under the external files directory and the cache directory, then marks
     * this cleanup done.
     */
    protected Runnable _cleanUpAbrilFolios = new Runnable()
    {
        public void run()
        {
            SharedPreferences upgradePrefs =
                _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);

            Context application = MainApplication.getAppContext();
            File filesDir = application.getExternalFilesDir(null);
            File cacheDir = application.getCacheDir();

            // Perform a recursive delete
            _fileUtils.recursiveDelete(filesDir, null);
            // The cache is removed along with the files, so anything cached before this runs is
            // lost too.
            _fileUtils.recursiveDelete(cacheDir, null);

            // As with the legacy task, the flag is set only once both deletes have returned.
            SharedPreferences.Editor editor = upgradePrefs.edit();
            editor.putBoolean("cleanUpAbrilFoliosDone", true);
            editor.apply();
        }
    };
}
