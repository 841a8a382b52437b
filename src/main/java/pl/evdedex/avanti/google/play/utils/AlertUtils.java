/*
 * Builds alert dialogs on the current activity and gates downloads behind a metered-connection
 * warning. The warning method runs the positive action at once if the user has already
 * acknowledged metered downloads or the network is not metered. Otherwise it posts a
 * non-cancelable dialog with three buttons to the UI thread. OK runs the download once, the
 * neutral button stores the acknowledgement so later calls skip the dialog, and Cancel runs the
 * optional negative action.
 */
package pl.evdedex.avanti.google.play.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.avanti.google.play.MainApplication;
import pl.evdedex.avanti.google.play.R;
import pl.evdedex.avanti.google.play.debug.log.DpsLog;
import pl.evdedex.avanti.google.play.debug.log.DpsLogCategory;
import pl.evdedex.avanti.google.play.utils.concurrent.ThreadUtils;

@Singleton
public class AlertUtils {

    @Inject PreferencesService _preferencesService;
    @Inject NetworkUtils _networkUtils;
    @Inject ThreadUtils _threadUtils;

    @Inject
    public AlertUtils() {
    }

    /**
     * Returns null, after logging, when no activity is current, so callers must check for null as
     * the download warning does.
     */
    public AlertDialog.Builder createAlertBuilder() {
        AlertDialog.Builder alert = null;
        Activity currentActivity = MainApplication.getCurrentActivity();
        if (currentActivity != null) {
            alert = new AlertDialog.Builder(currentActivity);
        } else {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot create dialog because the currentActivity is null");
        }

        return alert;
    }

    /**
     * positiveRunnable must be non-null; negativeRunnable may be null. When no dialog is needed,
     * positiveRunnable runs right away on the caller's thread. Otherwise it runs later from a
     * button click on the UI thread.
     */
    public void warnUserIfMeteredConnectionBeforeDownload(final Runnable positiveRunnable, final Runnable negativeRunnable) {
        // The default is false, so until the user picks the neutral button, each metered download
        // asks first.
        if (!_preferencesService.getBoolean(R.string.preferences_download_on_metered_connection_acknowledged_key, false)) {
            if (_networkUtils.isNetworkMetered()) {
                // The dialog is built and shown on the UI thread. show does not wait for an
                // answer, so the user's choice arrives later through the click listeners.
                _threadUtils.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        AlertDialog.Builder builder = createAlertBuilder();
                        // With no activity to ask in, the download does not start.
                        if (builder == null) {
                            return;
                        }
                        builder.setTitle(R.string.download_on_metered_connection_alert_title);
                        builder.setMessage(R.string.download_on_metered_connection_alert_message);
                        // Not cancelable, so the back key and taps outside the dialog cannot
                        // dismiss it, and the user must pick one of the three buttons.
                        builder.setCancelable(false);

                        builder.setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The download action runs before the dialog is dismissed, inside
                                // the click handler.
                                positiveRunnable.run();
                                dialogInterface.dismiss();
                            }

                        });

                        builder.setNeutralButton(R.string.download_on_metered_connection_alert_okok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Saving this flag makes every later call skip the dialog and run
                                // positiveRunnable directly.
                                _preferencesService.setBoolean(R.string.preferences_download_on_metered_connection_acknowledged_key, true);

                                positiveRunnable.run();
                                dialogInterface.dismiss();
                            }

                        });

                        builder.setNegativeButton(R.string.generic_cancel, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // negativeRunnable is optional, and the dialog is dismissed either
                                // way.
                                if (negativeRunnable != null) {
                                    negativeRunnable.run();
                                }

                                dialogInterface.dismiss();
                            }

                        });

                        builder.show();
                    }

                });
            } else {
                positiveRunnable.run();
            }
        } else {
            positiveRunnable.run();
        }
    }
}
