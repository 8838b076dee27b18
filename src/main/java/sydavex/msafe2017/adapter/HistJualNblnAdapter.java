/*
 * Holds sales totals per customer and period in config.rsHistJualNbulan, with IDCust, nbulan and
 * totpenj stored as text. open() must run first and close() releases the helper. createData
 * appends a row and deleteAll clears the table. getHist returns every row for one customer,
 * positioned on the first, or null when there are none.
 */
package sydavex.msafe2017.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import sydavex.msafe2017.clsumum.DBHelper;
import sydavex.msafe2017.clsumum.config;

public class HistJualNblnAdapter {
    public static final String KEY_ROWID = "_id";

    /**
     * getHist writes IDCust literally in its SQL, so this constant and that query must change
     * together.
     */
    public static final String _idCust = "IDCust";
    public static final String _nbulan = "nbulan";
    public static final String _totPenj = "totpenj";
    private Context context;
    private DBHelper dbHelper;
    private SQLiteDatabase database;

    public HistJualNblnAdapter(Context ctx) {
        this.context = ctx;
    }

    /**
     * Returns null instead of throwing when the database cannot be opened.
     */
    public HistJualNblnAdapter open() throws SQLException {
        try {
            dbHelper = new DBHelper(context);
            database = dbHelper.getWritableDatabase();
        } catch (Exception ex) {
            System.out.print(ex.toString());
            return null;
        }
        return this;
    }

    /**
     * Rows come back unsorted; an empty result is turned into null below.
     */
    public Cursor getHist(String idcust) {
        database = dbHelper.getReadableDatabase();
        Cursor cur = null;
        String columns = "SELECT * FROM " + config.rsHistJualNbulan + " WHERE IDCust = ?";
        try{
            cur = database.rawQuery(columns, new String[] { idcust });
            cur.moveToFirst();
            // throws when the result is empty
            cur.getString(0);
        }
        catch (Exception ex){
            // rawQuery may throw before cur is assigned, so close only when it exists.
            if (cur != null) {
                cur.close();
            }
            cur = null;
        }
        return cur;
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * The ibulan argument is stored in the nbulan column; returns -1 when the insert fails.
     */
    public long createData(String iIdCust, String ibulan, String totPenj) {
        ContentValues initialValues = createContentValues(iIdCust, ibulan, totPenj);
        return database.insert(config.rsHistJualNbulan, null, initialValues);
    }

    /**
     * Returns true only if rows were deleted.
     */
    public boolean deleteAll() {
        return database.delete(config.rsHistJualNbulan, null, null) > 0;
    }

    private ContentValues createContentValues(String iIdCust, String bulan, String totPenj) {
        ContentValues values = new ContentValues();
        values.put(_idCust, iIdCust);
        values.put(_nbulan, bulan);
        values.put(_totPenj, totPenj);
        return values;
    }
}
