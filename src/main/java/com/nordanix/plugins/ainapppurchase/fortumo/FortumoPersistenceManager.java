/*
 * Stores unconfirmed Fortumo purchase statuses in one SQLite table. insert adds one row per
 * status, select returns every row in insertion order, and delete removes all rows with a given
 * token. All three methods are synchronized on the instance and open the database lazily through
 * SQLiteOpenHelper; destroy closes it.
 */
package com.nordanix.plugins.ainapppurchase.fortumo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.nordanix.plugins.ainapppurchase.ResponseOrigin;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps purchase statuses that the game has not confirmed yet, so that they are delivered again
 * after a restart.
 */
class FortumoPersistenceManager extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "fortumo_purchase_statuses.db";
    private static final String TABLE = "purchase_status";

    private FortumoPersistenceManager(Context context) {
        // Schema version 1 with no cursor factory. Because onUpgrade is empty, raising this number
        // alone leaves the existing table unchanged.
        super(context, DATABASE_NAME, null, 1);
    }

    static FortumoPersistenceManager getInstance(Context context) {
        return new FortumoPersistenceManager(context);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The table has no key or unique constraint, so the same token can be stored twice, and
        // delete then removes every copy.
        db.execSQL("CREATE TABLE " + TABLE + " (token TEXT, service_id TEXT, billing_status INTEGER, origin TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    synchronized void insert(PurchaseStatus status) {
        ContentValues values = new ContentValues();
        values.put("token", status.getToken());
        values.put("service_id", status.getServiceId());
        values.put("billing_status", status.getBillingStatus());
        // The origin is stored as the enum name so that select can restore it with valueOf;
        // renaming a ResponseOrigin constant would make rows that are already saved unreadable.
        values.put("origin", status.getResponseOrigin().name());
        // insertOrThrow raises SQLException on failure instead of returning -1, so a status that
        // could not be saved does not go unnoticed.
        getWritableDatabase().insertOrThrow(TABLE, null, values);
    }

    synchronized List<PurchaseStatus> select() {
        List<PurchaseStatus> statuses = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(TABLE, new String[] {"token", "service_id", "billing_status", "origin"},
                null, null, null, null, "rowid");
        try {
            while (cursor.moveToNext()) {
                statuses.add(new PurchaseStatus(cursor.getString(0), cursor.getString(1), cursor.getInt(2),
                        ResponseOrigin.valueOf(cursor.getString(3))));
            }
        } finally {
            // The cursor is closed in finally so that an unknown origin name, which makes valueOf
            // throw, does not leak it.
            cursor.close();
        }
        return statuses;
    }

    synchronized void delete(String token) {
        getWritableDatabase().delete(TABLE, "token = ?", new String[] {token});
    }

    synchronized void destroy() {
        close();
    }
}
