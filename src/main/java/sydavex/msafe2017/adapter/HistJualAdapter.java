/*
 * Stores per-customer sales history in config.rsHistJuallastbulan, each row holding an IDCust, a
 * month label and a sales total, all as text. open() must run before the other calls. createData
 * inserts a row, deleteAll empties the table, and getHist returns a customer's rows with the
 * cursor on the first one, or null when the customer has none.
 */
package sydavex.msafe2017.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import sydavex.msafe2017.clsumum.DBHelper;
import sydavex.msafe2017.clsumum.config;

public class HistJualAdapter {
    public static final String KEY_ROWID = "_id";
    /**
     * getHist also writes IDCust literally in its SQL, so renaming this constant alone would leave
     * that query on the old name.
     */
    public static final String _idCust =  "IDCust" ;
    public static final String _lastbulan =  "lastbulan" ;
    public static final String _totPenj =  "totpenj" ;
    private Context context;
    private DBHelper dbHelper;
    private SQLiteDatabase database;

    public HistJualAdapter(Context ctx) {
        this.context = ctx;
    }

    /**
     * Returns null instead of throwing when the database cannot be opened.
     */
    public HistJualAdapter open() throws SQLException {
        try {
            dbHelper = new DBHelper(context);
            database = dbHelper.getWritableDatabase();
        } catch (Exception ex) {
            System.out.print(ex.toString());
            return null;
        }
        return this;
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Returns the new row id, or -1 when the insert fails.
     */
    public long createData(String iIdCust,String ibulan,String totPenj) {
        ContentValues initialValues = createContentValues(iIdCust,ibulan,totPenj);
        return database.insert(config.rsHistJuallastbulan, null, initialValues);
    }

    /**
     * Rows come back in table order, positioned on the first.
     */
    public Cursor getHist(String idcust){
        database = dbHelper.getReadableDatabase();
        Cursor cur = null;
        String columns = "SELECT * FROM "+config.rsHistJuallastbulan +" WHERE IDCust=?";
        try{
            cur = database.rawQuery(columns, new String[] { idcust });
            cur.moveToFirst();
            // throws when the result is empty
            cur.getString(0);
        }
        catch (Exception ex){
            // cur stays null if rawQuery threw, so close only a cursor that exists.
            if (cur != null) {
                cur.close();
            }
            cur = null;
        }
        return cur;



    }
    /**
     * Returns true only if rows were deleted.
     */
    public boolean deleteAll() {
        return database.delete(config.rsHistJuallastbulan, null, null) > 0;
    }
    /**
     * The month argument fills the lastbulan column.
     */
    private ContentValues createContentValues(String iIdCust,String bulan,String totPenj) {
        ContentValues values = new ContentValues();
        values.put(_idCust,iIdCust);
        values.put(_lastbulan, bulan);
        values.put(_totPenj, totPenj);
        return values;
    }
}
