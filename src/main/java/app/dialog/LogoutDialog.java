/*
 * Asks the user to confirm logout. On yes, it clears the local session: token, session id and
 * session data in ConfigManager, the cached balance, name and email preferences, the saved items,
 * and the favorites and shipping_address tables. It then starts LoginActivity as a fresh task. The
 * class is abstract and has only a static method, so it is called without an instance.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.w38s.LoginActivity;

import org.json.JSONArray;

import app.config.ConfigManager;

import app.builder.BaseDialogBuilder;

import app.network.AppDatabaseHelper;

import web.id.isipulsa.appkita.R;

public abstract class LogoutDialog {

    public static void confirmLogout(Context context) {
        new BaseDialogBuilder(context)
                .setTitle(context.getResources().getString(R.string.confirm))
                .setMessage(context.getResources().getString(R.string.logout_confirm_message))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The session fields are overwritten with empty strings, while the three
                        // cached profile keys are removed from preferences in a single edit.
                        ConfigManager config = ConfigManager.getInstance(context);
                        config.setToken("");
                        config.setSessionId("");
                        config.setSessionData("");
                        config.getPreferences().edit().remove("balance_str").remove("user_name").remove("user_email").apply();
                        config.setSavedItems(new JSONArray());

                        // The database is opened only for the two deletes and closed right after
                        // them.
                        SQLiteDatabase db = new AppDatabaseHelper(context).getReadableDatabase();
                        // A null where-clause deletes every row in the table.
                        db.delete("favorites", null, null);
                        db.delete("shipping_address", null, null);
                        db.close();

                        Intent intent = new Intent(context, LoginActivity.class);
                        // CLEAR_TASK together with NEW_TASK empties the back stack, so Back from
                        // the login screen cannot return to screens of the ended session; NEW_TASK
                        // also lets a non-Activity context start it.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

}
