package in.pridetra.app.focus.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import in.pridetra.app.focus.Model.LoginPojo;

/**
 * Local store of the logged in user: one row with the first name and the server's token.
 */
public class Database extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "focus.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_LOGIN = "login";
    private static final String KEY_FIRST_NAME = "first_name";
    private static final String KEY_TOKEN = "token";

    public Database(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // No key or constraint: the one-row rule rests on addLoginData deleting before it inserts.
        db.execSQL("CREATE TABLE " + TABLE_LOGIN + " (" + KEY_FIRST_NAME + " TEXT, " + KEY_TOKEN + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the stored login, so the user must log in again.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOGIN);
        onCreate(db);
    }

    /**
     * Replaces the stored login with the given one; true when the row was written.
     */
    public boolean addLoginData(LoginPojo.P login) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_FIRST_NAME, login.getFirst_name());
        values.put(KEY_TOKEN, login.getToken());
        // Delete first so at most one login row exists. If the insert then fails, the old login is
        // already gone and false is returned.
        db.delete(TABLE_LOGIN, null, null);
        return db.insert(TABLE_LOGIN, null, values) != -1;
    }

    /**
     * The stored login, or null when nobody is logged in.
     */
    public LoginPojo.P getLoginDetails() {
        // With one row at most, reading only the first row is enough.
        Cursor cursor = getReadableDatabase().query(TABLE_LOGIN, new String[]{KEY_FIRST_NAME, KEY_TOKEN}, null, null, null, null, null);
        try {
            // An empty table means logged out, so callers must handle null.
            if (cursor.moveToFirst()) {
                return new LoginPojo.P(cursor.getString(0), cursor.getString(1));
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Empties the login table only. The SharedPreferences session is cleared separately.
     */
    public void resetAllTables() {
        getWritableDatabase().delete(TABLE_LOGIN, null, null);
    }
}
