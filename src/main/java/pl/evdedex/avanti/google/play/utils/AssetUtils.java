/*
 * Checks the app's bundled assets for an index.html in the banner folder and in the library
 * folder. Each check returns false when the file is not listed or when listing the folder fails.
 */
package pl.evdedex.avanti.google.play.utils;

import android.content.Context;

import java.io.IOException;
import java.util.Arrays;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.avanti.google.play.debug.log.DpsLog;
import pl.evdedex.avanti.google.play.debug.log.DpsLogCategory;

@Singleton
public class AssetUtils {

    private Context _context;

    @Inject
    public AssetUtils(Context context) {
        _context = context;
    }

    public boolean evaluateBannerAvailability() {
        boolean bannerAvailable = false;
        try {
            // list returns only the names directly inside the folder, so an index.html in a
            // subfolder does not count.
            String[] files = _context.getAssets().list("banner");
            for (String file : files) {
                if ("index.html".equals(file)) {
                    bannerAvailable = true;
                    break;
                }
            }
        } catch (IOException e) {
            // A listing failure is logged and treated as no banner being available.
            bannerAvailable = false;
            DpsLog.e(DpsLogCategory.WEBVIEW, "Unable to evaluate existence of EntitlementBanner. No Banner will be shown.");
        }
        return bannerAvailable;
    }

    /**
     * Checks if the HTML-based library is available locally in the application's assets.
     *
     * @return true if the library's index.html is present in the assets.
     */
    public boolean isHtmlLibraryAvailable() {
        boolean htmlLibraryAvailable = false;
        try {
            String[] files = _context.getAssets().list("library");
            // Same test as the banner check, written as a list lookup: an exact, case-sensitive
            // match on the file name.
            htmlLibraryAvailable = Arrays.asList(files).contains("index.html");
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.WEBVIEW, "Unable to evaluate existence of HTML library.");
        }
        return htmlLibraryAvailable;
    }
}
