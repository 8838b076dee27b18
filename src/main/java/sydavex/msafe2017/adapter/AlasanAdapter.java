/*
 * Gives access to the reason table named by config.rsAlasan: rows are added one at a time, read
 * back as cursors, or all wiped. open() must run before any other call because it creates the
 * helper and database handle that the rest share.
 */
package sydavex.msafe2017.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import sydavex.msafe2017.clsumum.DBHelper;
import sydavex.msafe2017.clsumum.config;

public class AlasanAdapter {
    public static final String KEY_ROWID = "_id";
    public static final String _kode = "kode";
    public static final String _alasan = "alasan";
    public static final String _tipe = "tipe";

    private DBHelper dbHelper;

    private SQLiteDatabase database;

    private Context context;

    public AlasanAdapter(Context ctx)
    {
        context = ctx;
    }

    public AlasanAdapter open() throws SQLException
    {
        try {
            dbHelper = new DBHelper(context);
            database = dbHelper.getWritableDatabase();

            return this;
        }catch(Exception ex)
        {
            System.out.print(ex.toString());
            return null;
        }
    }



    /**
     * Returns null rather than an empty cursor: getString(0) throws when there is no row, and the
     * catch closes the cursor. A returned cursor is on its first row and must be closed by the
     * caller.
     */
    public Cursor getAlasan() {

        database = dbHelper.getReadableDatabase();

        String columns = "SELECT * FROM " + config.rsAlasan;
        Cursor acur = null;
        try{

            acur = database.rawQuery(columns, null);

            acur.moveToFirst();
            acur.getString(0);
        }
        catch (Exception ex){
            if (acur != null) {
                acur.close();
            }
            acur = null;
        }


        return acur;
    }

    public void close()
    {
        dbHelper.close();
    }

    /**
     * Inserts a new reason row.
     *
     * @return rowId or -1 if failed
     */
    public long createAlasan(String ikode, String ialasan) {
        // Only kode and alasan are written; the tipe column is never set by this adapter.
        ContentValues initialValues = createContentValues(ikode, ialasan);
        return database.insert(config.rsAlasan, null, initialValues);
    }

    public boolean deleteAll() {

        // True only when at least one row was removed, so an already empty table gives false.
        return database.delete(config.rsAlasan, null, null) > 0;
    }



    /**
     * Return a Cursor over all rows of the reason table
     */


    public Cursor fetchAllAlasan() {

        // Unlike getAlasan, this returns a cursor even for an empty table, positioned before the
        // first row.
        database = dbHelper.getReadableDatabase();
        Cursor c = database.query(config.rsAlasan, null,
                null, null, null, null, null);

        return c;

    }

    private ContentValues createContentValues(String ikode,
                                              String ialasan) {

        ContentValues values = new ContentValues();
        values.put(_kode, ikode);
        values.put(_alasan, ialasan);

        return values;
    }

}
