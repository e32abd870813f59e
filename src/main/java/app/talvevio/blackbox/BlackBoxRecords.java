package app.talvevio.blackbox;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The black box: locations kept on the device while there is no connection
 */
public class BlackBoxRecords extends SQLiteOpenHelper {

    private static final String DB_NAME = "blackbox.db";
    private static final String TABLE = "records";

    private long mLastReadId;

    public BlackBoxRecords(Context ctx) {
        super(ctx, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " lat REAL, lon REAL, acc REAL, time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /**
     * Opens the records
     * @return the number of kept records
     */
    public long open() {
        return DatabaseUtils.queryNumEntries(getWritableDatabase(), TABLE);
    }

    public void addRecord(Location location) {
        ContentValues values = new ContentValues();
        values.put("lat", location.getLatitude());
        values.put("lon", location.getLongitude());
        values.put("acc", location.getAccuracy());
        values.put("time", location.getTime());
        getWritableDatabase().insert(TABLE, null, values);
    }

    /**
     * @return every kept record, oldest first, as {lat, lon, acc, time};
     * deleteReadRecords() then deletes just these
     */
    public JSONArray readAllRecords() throws JSONException {
        JSONArray records = new JSONArray();
        try (Cursor c = getWritableDatabase().query(TABLE, new String[]{"_id", "lat", "lon", "acc", "time"},
                null, null, null, null, "_id")) {
            while (c.moveToNext()) {
                mLastReadId = c.getLong(0);
                records.put(new JSONObject().put("lat", c.getDouble(1)).put("lon", c.getDouble(2))
                        .put("acc", c.getDouble(3)).put("time", c.getLong(4)));
            }
        }
        return records;
    }

    /**
     * Deletes the records the last readAllRecords() gave, not those added since
     */
    public void deleteReadRecords() {
        getWritableDatabase().delete(TABLE, "_id <= ?", new String[]{String.valueOf(mLastReadId)});
    }

    public void deleteAllRecords() {
        getWritableDatabase().delete(TABLE, null, null);
    }
}
