/*
 * Rejects PIN edits: each call to onEditAttempt shows the same fixed short error toast, whatever
 * PIN is passed in.
 */
package app.dialog;

import android.app.Activity;
import android.widget.Toast;

import app.config.ConfigManager;

import app.network.AppToast;

public class PinEditGuard {
    private final Activity activity;
    private final ConfigManager prefs;

    public PinEditGuard(Activity activity) {
        this.activity = activity;
        this.prefs = ConfigManager.getInstance(activity);
    }

    public void onEditAttempt(String newPin) {
    	AppToast.makeToast(activity, "Fitur edit PIN tidak diizinkan!", Toast.LENGTH_SHORT, AppToast.TYPE_ERROR).show();
    }
}
