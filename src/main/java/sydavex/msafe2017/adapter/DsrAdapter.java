/*
 * Manages the DSR table named by config.rsDSR, whose rows are keyed by IDDSR and carry odometer,
 * time and expense columns. open() must run first to create the helper and writable handle.
 * createDSR inserts a row with only the id set, and updateDSRbyCol and updateexpense fill the
 * other columns by id. getDsr and getval read a row back, and deleteOtherDSR trims the table down
 * to one id.
 */
package sydavex.msafe2017.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import sydavex.msafe2017.clsumum.DBHelper;
import sydavex.msafe2017.clsumum.config;

public class DsrAdapter {

    /**
     * Key column that every update and lookup here filters on.
     */
    public static final String _idDsr = "IDDSR";
    public static final String _urutan = "urutan";
    public static final String _freezer = "frezer";
    /**
     * Trip and expense columns, written together by updateexpense.
     */
    public static final String _kmawal = "KMawal";
    public static final String _kmakhir = "KMakhir";
    public static final String _jamawal = "JamAwal";
    public static final String _jamakhir = "JamAkhir";
    public static final String _BBM = "Bbm";
    public static final String _Parkir = "Parkir";
    public static final String _Tol = "Tol";
    public static final String _Repair = "Repair";
    public static final String _Bongkar = "Bongkar";
    public static final String _NoteExp = "NoteExp";

    private Context context;
    private DBHelper dbHelper;
    private SQLiteDatabase database;

    public DsrAdapter(Context ctx) {
        this.context = ctx;
    }

    /**
     * Returns null instead of throwing when the database cannot be opened, after printing the
     * error.
     */
    public DsrAdapter open() throws SQLException {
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
     * Only IDDSR is set, so the other columns stay unset until the update methods fill them.
     * Returns -1 when the insert fails.
     */
    public long createDSR(String iIdDSR) {
        ContentValues initialValues = createContentValues(iIdDSR);
        return database.insert(config.rsDSR, null, initialValues);
    }

    /**
     * All columns, in table order; an empty table yields an empty cursor.
     */
    public Cursor fetchAllDSR() {
        database = dbHelper.getReadableDatabase();
        Cursor c = database.query(config.rsDSR, null,
                null, null, null, null, null);
        return c;
    }

    /**
     * Returns the cursor on the first row with that id, or null when none exists.
     */
    public Cursor getDsr(String iIdDsr,String iIsi) {
        database = dbHelper.getReadableDatabase();
        Cursor cur = null;
        String columns = "SELECT  " +
                " * " +
                " from " + config.rsDSR + " where " + config.dsrAdapter._idDsr + "= ?";
        try {
            cur = database.rawQuery(columns, new String[] { iIdDsr });
            cur.moveToFirst();
            // throws when the result is empty
            cur.getString(0);
        }
        catch (Exception ex) {
            // rawQuery itself may throw and leave cur null, so close only a cursor that was
            // created.
            if (cur != null) {
                cur.close();
            }
            cur = null;
        }
        return cur;
    }

    /**
     * Reads the column named by icol, which is concatenated into the SQL, from the first row with
     * the given id. Returns "" when no row matches or the query fails, for example on an unknown
     * column name.
     */
    public String getval(String iIdDsr,String icol){
        database = dbHelper.getReadableDatabase();
        String aval = "";
        String columns = "SELECT " +
                icol +
                " from " + config.rsDSR + " where " + config.dsrAdapter._idDsr + "= ?";
        try {
            Cursor cur = database.rawQuery(columns, new String[] { iIdDsr });
            if (cur.moveToFirst()) {
                aval = cur.getString(0);
            }
            cur.close();
        }
        catch (Exception ex) {

        }
        return aval;
    }

    public boolean deleteAll() {

        return database.delete(config.rsDSR, null, null) > 0;
    }

    /**
     * Keeps only rows whose IDDSR equals the argument; rows with a NULL id are kept as well.
     */
    public boolean deleteOtherDSR(String iIdDsr){
        String awhere = config.dsrAdapter._idDsr + " <> ?";
        return database.delete(config.rsDSR, awhere, new String[] { iIdDsr }) > 0;
    }

    public boolean deleteRow(String iCol, String iIsi) {
        return database.delete(config.rsDSR, iCol + " = ?", new String[] { iIsi }) > 0;
    }

    /**
     * iCol must be a column of the table, and the value is stored as text.
     */
    public boolean updateDSRbyCol(String iCol,String iIsi,String iIDDsr){
        database = dbHelper.getReadableDatabase();
        ContentValues args = new ContentValues();
        args.put(iCol, iIsi);
        return database.update(config.rsDSR, args, _idDsr + "=?", new String[] { iIDDsr }) > 0;
    }

    /**
     * All ten values are stored as the strings passed, including the numeric ones. update never
     * inserts, so a row for iIDDsr must already exist; otherwise the method returns false.
     */
    public boolean updateexpense(String ikmawal, String ikmakhir, String ijamawal, String ijamakhir,
                                 String ibbm, String iparkir, String itol, String irepair,
                                 String ibongkar, String inote, String iIDDsr){
        database = dbHelper.getReadableDatabase();
        ContentValues args = new ContentValues();
        args.put(_kmawal, ikmawal);
        args.put(_kmakhir, ikmakhir);
        args.put(_jamawal, ijamawal);
        args.put(_jamakhir, ijamakhir);
        args.put(_BBM, ibbm);
        args.put(_Parkir, iparkir);
        args.put(_Tol, itol);
        args.put(_Repair, irepair);
        args.put(_Bongkar, ibongkar);
        args.put(_NoteExp, inote);

        return database.update(config.rsDSR, args, _idDsr + "=?", new String[] { iIDDsr }) > 0;
    }
    private ContentValues createContentValues(String iIdDSR) {
        ContentValues values = new ContentValues();
        values.put(_idDsr, iIdDSR);
        return values;
    }
}
