/*
 * Wraps the customer master table named by config.rsMstCust. open() creates the DBHelper and a
 * writable handle, so it must run before any other method, and close() releases the helper.
 * createContentValues maps the thirteen customer arguments onto the column constants for the
 * insert, conditional insert and full update. Narrower updates set one column, the location pair
 * or the flag. Several lookups return null instead of an empty Cursor, so callers test for null
 * before reading and close any cursor they receive.
 */
package sydavex.msafe2017.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import sydavex.msafe2017.clsumum.DBHelper;
import sydavex.msafe2017.clsumum.config;

public class CustomerAdapter {

    /**
     * Column names of the customer table; most SELECTs below alias idCust to _id.
     */
    public static final String _idCust = "idCust";
    public static final String _nama = "nama";
    public static final String _alamat = "alamat";
    public static final String _flag = "flag";
    public static final String _ket = "ket";
    public static final String _freezer = "frezer";
    public static final String _dsr = "dsr";
    public static final String _iddsr = "iddsr";
    public static final String _top = "jmltop";
    public static final String _bolehgiro = "Bolehgr";
    public static final String _lat = "lat";
    public static final String _lon = "lon";

    /**
     * Sort column for getAllCust, getCustBy, getCustLokasi and getCustbyid, always ascending.
     */
    public static final String _urutan = "urutan";
    private Context context;
    private DBHelper dbHelper;
    /**
     * Set by open(). Many methods replace it with getReadableDatabase() before querying, and the
     * write methods use whichever handle was stored last.
     */
    private SQLiteDatabase database;

    public CustomerAdapter(Context ctx) {
        this.context = ctx;
    }

    /**
     * Returns null rather than throwing when the helper or database cannot be created, after
     * printing the error, so callers that chain on open() must check for null.
     */
    public CustomerAdapter open() throws SQLException {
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
     * Closing the helper also closes its database, so cursors returned earlier should not be read
     * afterwards; calling this before open() throws because dbHelper is still null.
     */
    public void close() {
        dbHelper.close();
    }

    /**
     * Deletes every customer whose iddsr differs from the argument and returns true if any row
     * went. Rows with a NULL iddsr are kept, because NULL <> ? is not true in SQL.
     */
    public boolean deleteOtherDSR(String iIdDsr){
        String awhere = _iddsr + " <> ?";
        return database.delete(config.rsMstCust, awhere, new String[] { iIdDsr }) > 0;
    }

    /**
     * Returns the new row id, or -1 when SQLiteDatabase.insert fails.
     */
    public long createCustomer(String idCust, String nama, String alamat, String flag, String ket, String freezer, String dsr,String iIdDsr, int urutan,
                               int iJmlTop, int iBolehgr,String iLat,String iLon) {
        ContentValues initialValues = createContentValues(idCust, nama, alamat, flag, ket, freezer, dsr,iIdDsr, urutan,iJmlTop,iBolehgr,iLat,iLon);
        return database.insert(config.rsMstCust, null, initialValues);
    }

    /**
     * Inserts only when getCustByID returns null, so a second call with the same id leaves one row
     * and does not update it. A failing lookup also returns null and so leads to an insert.
     */
    public void CheckandcreateCustomer(String idCust, String nama, String alamat, String flag, String ket,
                                       String freezer, String dsr,String iIdDsr, int urutan,
                                       int iJmlTop, int iBolehgr,String iLat,String iLon) {
        Cursor acur = getCustByID(idCust);
        if (acur == null) {
            ContentValues initialValues = createContentValues(idCust, nama, alamat, flag, ket, freezer, dsr,iIdDsr, urutan,iJmlTop,iBolehgr,iLat,iLon);
            database.insert(config.rsMstCust, null, initialValues);
        } else {
            // The lookup cursor was needed only for the existence test.
            acur.close();
        }
    }

    /**
     * Returns every column of every row with no ordering; an empty table gives an empty cursor,
     * not null.
     */
    public Cursor fetchAllCustomer() {
        database = dbHelper.getReadableDatabase();
        Cursor c = database.query(config.rsMstCust, null,
                null, null, null, null, null);
        return c;
    }

    /**
     * Any non-empty flag argument counts only rows whose flag column is 1 or 2, whatever the
     * argument says, and an empty string counts all rows. For example, "x" and "1" give the same
     * count. A null flag throws inside the try, so the method shows a toast and returns 0.
     */
    public int getJmlRow(String flag) {
        int aval = 0;
        try {
            database = dbHelper.getReadableDatabase();
            String columns ;
            if (!flag.equals("")) {
                columns = "SELECT *  from " + config.rsMstCust + " where flag = 1 or flag = 2";
            } else {
                columns = "SELECT *  from " + config.rsMstCust;
            }
            Cursor cur = database.rawQuery(columns, null);
            aval = cur.getCount();
            cur.close();
        } catch (Exception ex) {
            Toast.makeText(context, ex.toString(), Toast.LENGTH_SHORT).show();
        }
        return aval;
    }

    /**
     * The _id alias is the column name Android's CursorAdapter requires. Returns the cursor on its
     * first row, or null when the table is empty.
     */
    public Cursor getAllCust() {
        database = dbHelper.getReadableDatabase();
        Cursor cur = null;
        String columns = "SELECT " +
                _idCust + " as _id, " +
                _nama + ", " +
                _alamat + ", " +
                _flag + ", " +
                _ket + ", " +
                _freezer + ", " +
                _dsr + ", " +
                _urutan +
                " from " + config.rsMstCust + " order by " + _urutan + " ASC";
        cur = database.rawQuery(columns, null);
        try {
            cur.moveToFirst();
            // throws when the result is empty
            cur.getString(0);
        }
        catch (Exception ex) {
            // Close the empty cursor before dropping the reference so it does not leak.
            cur.close();
            cur = null;
        }
        return cur;
    }
    /**
     * Stores both coordinates as the strings passed and reports whether a row with that id
     * existed.
     */
    public Boolean updatelokasi(String iidcust, String ilat,String ilon){
        database = dbHelper.getReadableDatabase();
        ContentValues args = new ContentValues();
        args.put(_lat, ilat);
        args.put(_lon, ilon);
        return database.update(config.rsMstCust, args, _idCust + "=?", new String[] { iidcust }) > 0;

    }
    /**
     * Same columns as getAllCust plus jmltop and Bolehgr. iCol is concatenated into the SQL and
     * only iIsi is bound, so iCol must be a real column name, such as one of the constants above.
     * Returns null when no row matches.
     */
    public Cursor getCustBy(String iCol, String iIsi) {
        database = dbHelper.getReadableDatabase();
        Cursor cur = null;
        String columns = "SELECT " +
                _idCust + " as _id, " +
                _nama + ", " +
                _alamat + ", " +
                _flag + ", " +
                _ket + ", " +
                _freezer + ", " +
                _dsr + ", " +
                _urutan + ", " +
                _top + ", " +
                _bolehgiro +
                " from " + config.rsMstCust + " where " + iCol + " =? order by " + _urutan + " ASC";
        cur = database.rawQuery(columns, new String[] { iIsi });
        try {
            cur.moveToFirst();
            // throws when the result is empty
            cur.getString(0);
        }
        catch (Exception ex) {
            cur.close();
            cur = null;
        }
        return cur;
    }

    /**
     * Returns lat at index 0 and lon at index 1 for the matching rows, positioned on the first.
     * The result is null only when nothing matches, because a NULL lat does not make getString
     * throw.
     */
    public Cursor getCustLokasi(String iCol,String iIsi){
        database = dbHelper.getReadableDatabase();
        Cursor cur = null;
        String columns = "SELECT " +
                _lat + "  , lon" +
                " from " + config.rsMstCust + " where " + iCol + " =? order by " + _urutan + " ASC";
        cur = database.rawQuery(columns, new String[] { iIsi });
        try {
            cur.moveToFirst();
            // throws when the result is empty
            cur.getString(0);
        }
        catch (Exception ex) {
            cur.close();
            cur = null;
        }
        return cur;
    }
    /**
     * Returns a one-column cursor holding the id, positioned on it, or null when the id is absent.
     */
    public Cursor getCustbyid(String iIsi){
        database = dbHelper.getReadableDatabase();
        Cursor cur = null;
        String columns = "SELECT " +
                _idCust +
                " from " + config.rsMstCust + " where " + _idCust + " =? order by " + _urutan + " ASC";
        cur = database.rawQuery(columns, new String[] { iIsi });
        try {
            cur.moveToFirst();
            // throws when the result is empty
            cur.getString(0);
        }
        catch (Exception ex) {
            cur.close();
            cur = null;
        }
        return cur;
    }
    /**
     * Uses the stored handle without refreshing it, and discards the row count, so an unknown id
     * changes nothing and reports nothing.
     */
    public void UpdateCustFlag(String iIdCust, String iFlag) {
        ContentValues values = new ContentValues();
        values.put(_flag, iFlag);
        database.update(config.rsMstCust, values, _idCust + " = ?", new String[] { String.valueOf(iIdCust) });
    }

    /**
     * Returns the flag of the first matching row. An empty string comes back when the id is
     * missing or when any exception is swallowed below.
     */
    public String GetCustFlag(String iIdCust) {
        database = dbHelper.getReadableDatabase();
        String aflag = "";
        String columns = "SELECT " +
                _flag +
                " from " + config.rsMstCust + " where " + _idCust + " = ?";
        try {
            Cursor cur = database.rawQuery(columns, new String[] { String.valueOf(iIdCust) });
            if (cur.moveToFirst()) {
                aflag = cur.getString(0);
            }
            cur.close();
        } catch (Exception ex) {
        }
        return aflag;
    }

    /**
     * Moves to the zero-based row iRow of an unsorted result. If iRow is out of range,
     * moveToPosition returns false and leaves the cursor before the first row or after the last,
     * so callers must check before reading. The cursor is returned even when empty.
     */
    public Cursor getCustByRow(int iRow, String iCol, String iIsi) {
        database = dbHelper.getReadableDatabase();
        Cursor cur = null;
        String columns = "SELECT " +
                _idCust + " as _id, " +
                _nama + ", " +
                _alamat + ", " +
                _flag + ", " +
                _ket + ", " +
                _freezer + ", " +
                _dsr + ", " +
                _urutan +
                " from " + config.rsMstCust + " where " + iCol + " =?";
        cur = database.rawQuery(columns, new String[] { iIsi });
        cur.moveToPosition(iRow);
        return cur;
    }

    /**
     * Unlike the lookups above, this one does not move to the first row, so callers call
     * moveToFirst themselves. Returns null when no row matches or the query throws, and
     * CheckandcreateCustomer relies on that null.
     */
    public Cursor getCustByID(String iIdCust) {
        database = dbHelper.getReadableDatabase();
        Cursor cur = null;
        String columns = "SELECT " +
                _idCust + " as _id, " +
                _nama + ", " +
                _alamat + "," +
                _top + "," +
                _bolehgiro +
                " from " + config.rsMstCust + " where " + _idCust + " = ?";
        try {
            Cursor cur1 = database.rawQuery(columns, new String[] { iIdCust });
            if (cur1.getCount() == 0) {
                cur1.close();
                cur = null;
            } else {
                cur = cur1;
            }
        } catch (Exception e) {
            cur = null;
        }
        return cur;
    }

    /**
     * Matches idCust only, as a substring: "12" becomes "%12%" and matches an id such as A123. An
     * empty query matches every row, and % or _ typed by the caller act as wildcards. The cursor
     * comes back unpositioned and possibly empty.
     */
    public Cursor getCustByNamaId(String iQuery) {
        database = dbHelper.getReadableDatabase();
        Cursor cur = null;
        String columns = "SELECT " +
                _idCust + " as _id, " +
                _nama + ", " +
                _alamat + "," +
                _top + "," +
                _bolehgiro +
                " from " + config.rsMstCust + " where " + _idCust + " LIKE ?" ;
        try {
            cur = database.rawQuery(columns, new String[] { "%" + iQuery + "%" });
        }
        catch (Exception ex) {
            cur = null;
        }
        return cur;
    }

    /**
     * A null where clause deletes every row; returns true only if the table had rows.
     */
    public boolean deleteAll() {
        return database.delete(config.rsMstCust, null, null) > 0;
    }

    /**
     * iCol goes into the SQL unbound, so it must name a column.
     */
    public boolean deleteRow(String iCol, String iIsi) {
        return database.delete(config.rsMstCust, iCol + " = ?", new String[] { iIsi }) > 0;
    }

    /**
     * Rewrites all thirteen columns, including idCust itself, on the row keyed by idCust, and
     * returns true if that row existed.
     */
    public boolean updateCustomer(String idCust, String nama, String alamat, String flag, String ket, String freezer, String dsr,String iIdDsr,
                                  int urutan,int iTop,int iBolehgr,String iLat,String iLon) {
        ContentValues updateValues = createContentValues(idCust, nama, alamat, flag, ket, freezer, dsr,iIdDsr, urutan,iTop,iBolehgr,iLat,iLon );
        return database.update(config.rsMstCust, updateValues, _idCust + " = ?", new String[] {idCust} ) > 0;
    }

    /**
     * Sets one column to iIsi as text. Because iCol is a ContentValues key, an unknown column
     * makes the update throw.
     */
    public boolean updateCustomerbyCol(String iCol,String iIsi,String iIdCust){
        database = dbHelper.getReadableDatabase();
        ContentValues args = new ContentValues();
        args.put(iCol, iIsi);
        return database.update(config.rsMstCust, args, _idCust + "=?", new String[] { iIdCust }) > 0;
    }

    /**
     * urutan, jmltop and Bolehgr are put as integers and the rest as strings; a null string is
     * stored as SQL NULL.
     */
    private ContentValues createContentValues(String idCust, String nama, String alamat, String flag, String ket, String freezer, String dsr,String iIdDsr,
                                              int urutan, int iJmlTop, int iBolehgr,String iLat,String iLon) {
        ContentValues values = new ContentValues();
        values.put(_idCust, idCust);
        values.put(_nama, nama);
        values.put(_alamat, alamat);
        values.put(_flag, flag);
        values.put(_ket, ket);
        values.put(_freezer, freezer);
        values.put(_dsr, dsr);
        values.put(_iddsr,iIdDsr);
        values.put(_urutan, urutan);
        values.put(_top, iJmlTop);
        values.put(_bolehgiro, iBolehgr);
        values.put(_lat, iLat);
        values.put(_lon,iLon);

        return values;
    }
}
