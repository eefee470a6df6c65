/*
 * Creates and upgrades the app's local SQLite database, which is named after the package and kept
 * at schema version 4. onCreate builds the shipping-address, favorite-product and favorite-contact
 * tables with CREATE TABLE IF NOT EXISTS, so it can run again over an existing database without
 * error. onUpgrade branches only on the old version. From version 3 it adds only the contacts
 * table. Any older version gets the two coordinate columns and then a rerun of onCreate.
 */
package app.network;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AppDatabaseHelper extends SQLiteOpenHelper {
    public AppDatabaseHelper(Context context) {
        // Raising this version number is what makes SQLiteOpenHelper call onUpgrade for databases
        // created under a lower one.
        super(context, context.getPackageName(), null, 4);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // latitude and longitude default to an empty string, matching the columns that onUpgrade
        // adds to older tables.
        db.execSQL("CREATE TABLE IF NOT EXISTS \"shipping_address\" (\"id\" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \"name\" TEXT NOT NULL, \"phone\" TEXT NOT NULL, \"province_id\" INTEGER NOT NULL, \"province\" TEXT NOT NULL, \"city_id\" INTEGER NOT NULL, \"city\" TEXT NOT NULL, \"postal_code\" INTEGER NOT NULL, \"address\" TEXT NOT NULL, \"latitude\" TEXT NOT NULL DEFAULT '', \"longitude\" TEXT NOT NULL DEFAULT '');");
        db.execSQL("CREATE TABLE IF NOT EXISTS \"favorites\" (\"id\" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \"customer_id\" TEXT NOT NULL DEFAULT \"\", \"phone\" TEXT NOT NULL DEFAULT \"\", \"product_id\" TEXT NOT NULL, \"provider_id\" INTEGER NOT NULL, \"voucher_id\" INTEGER NOT NULL, \"last_order\" INTEGER NOT NULL DEFAULT 0);");
        db.execSQL("CREATE TABLE IF NOT EXISTS \"favorite_contacts\" (\"id\" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \"uid\" INTEGER NOT NULL DEFAULT 0, \"name\" TEXT NOT NULL DEFAULT \"\", \"number\" TEXT NOT NULL, \"photo_uri\" TEXT NOT NULL DEFAULT \"\", \"date_added\" INTEGER NOT NULL, \"backup\" INTEGER NOT NULL DEFAULT 0);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // newVersion is ignored. The case 3 branch assumes shipping_address already has the
        // coordinate columns.
        switch (oldVersion) {
            case 3:
                db.execSQL("CREATE TABLE IF NOT EXISTS \"favorite_contacts\" (\"id\" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \"uid\" INTEGER NOT NULL DEFAULT 0, \"name\" TEXT NOT NULL DEFAULT \"\", \"number\" TEXT NOT NULL, \"photo_uri\" TEXT NOT NULL DEFAULT \"\", \"date_added\" INTEGER NOT NULL, \"backup\" INTEGER NOT NULL DEFAULT 0);");
                break;
            // Reached only for versions 1 and 2, because onUpgrade runs only when the stored
            // version is below 4, and a version of 0 goes to onCreate instead.
            default:
                // SQLite rejects ADD COLUMN for a NOT NULL column that has no default, so the
                // empty-string default is required here.
                db.execSQL("ALTER TABLE \"shipping_address\" ADD COLUMN \"latitude\" TEXT NOT NULL DEFAULT '';");
                db.execSQL("ALTER TABLE \"shipping_address\" ADD COLUMN \"longitude\" TEXT NOT NULL DEFAULT '';");
                // an install this old also lacks the tables added since (favorite_contacts)
                onCreate(db);
                break;
        }
    }
}
