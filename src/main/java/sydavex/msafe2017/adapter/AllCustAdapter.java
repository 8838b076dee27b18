/*
 * Stores the route's customer list in the table named by config.rsAllCust and serves it as
 * cursors, row counts and per-customer flag updates. open() creates the DBHelper and handle that
 * all other methods share, and close() releases it; the read methods swap that handle for the
 * helper's readable database before querying. The flag column links the methods: rows are inserted
 * with a flag, counted by flag in getJmlRow and changed per customer in UpdateallCustFlag.
 */
package sydavex.msafe2017.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import sydavex.msafe2017.clsumum.DBHelper;
import sydavex.msafe2017.clsumum.config;

public class AllCustAdapter {
    public static final String _nama = "nama";
    public static final String _alamat = "alamat";
    public static final String _urutan = "urutan";
    public static final String _JamRute = "jamRute";
    public static final String _ket = "ket";
    public static final String _idCust = "idCust";
    public static final String _idRute = "idRute";
    public static final String _top = "jmltop";
    public static final String _bolehgiro = "Bolehgr";
    public static final String _flag = "flag";
    public static final String _lat = "lat";
    public static final String _lon = "lon";
    public static final String _freezer = "frezer";

    private DBHelper dbHelper;

    private SQLiteDatabase database;

    private Context context;

    public AllCustAdapter(Context ctx)
    {
        context = ctx;
    }

    public AllCustAdapter open() throws SQLException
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
     * An empty flag counts every row, and any other value counts only rows whose flag equals it;
     * for example, "1" with three of ten rows flagged "1" gives 3. A null flag throws before the
     * try, and a failing query yields 0.
     */
    public int getJmlRow(String flag)
    {
        database = dbHelper.getReadableDatabase();

        String columns = "";
        String[] args = null;
        int aval = 0;
        if (flag.equals("")){
            columns = "SELECT *  from " + config.rsAllCust ;
        }
        else {
            columns = "SELECT *  from " + config.rsAllCust + " where " + _flag + " = ?" ;
            args = new String[]{flag};
        }

        Cursor acur = null;
        try {

            acur = database.rawQuery(columns, args);
            aval = acur.getCount();
            acur.close();
        }
        catch (Exception ex){

        }
        return aval;
    }

    public Cursor getAllCust()
    {
        database = dbHelper.getReadableDatabase();

        // idCust is renamed _id because Android's CursorAdapter needs a column with that name;
        // rows come back ordered by urutan, lowest first.
        String columns = "SELECT " + _idCust +" as _id, " + _nama + "," +_alamat + "," + _urutan + "," + _top + "," + _bolehgiro + "," + _flag + " from " + config.rsAllCust + " order by " + _urutan + " ASC";
        Cursor acur = database.rawQuery(columns, null);
        try{
            acur.moveToFirst();
            // This fails on an empty table, so the catch closes the cursor and null is returned;
            // rawQuery sits outside the try, so its own errors reach the caller.
            acur.getString(0);
        }
        catch (Exception ex){
            acur.close();
            acur = null;
        }
        return acur;
    }

    public void close()
    {
        dbHelper.close();
    }

    /**
     * Inserts a new customer row.
     *
     * @return rowId or -1 if failed
     */
    public long createAllCustomer(String idCust,
                                  String nama,
                                  String alamat,
                                  int urutan,
                                  int iJmlTop,
                                  int iBolehgr,
                                  String iFlag,
                                  String iLat,
                                  String iLon
    ) {

        // urutan, jmltop and Bolehgr are stored as integers, while lat and lon stay as the text
        // given; the result is the new row id or -1.
        ContentValues initialValues = createContentValues(idCust,
                nama,
                alamat,
                urutan,
                iJmlTop,
                iBolehgr,
                iFlag,
                iLat,
                iLon
        );

        return database.insert(config.rsAllCust, null, initialValues);
    }

    public boolean deleteAll() {

        return database.delete(config.rsAllCust, null, null) > 0;
    }

    public Cursor fetchAllCustomer() {

        database = dbHelper.getReadableDatabase();
        // Returns every column with no ordering and without moving the cursor; the caller must
        // close it.
        Cursor c = database.query(config.rsAllCust, null,
                null, null, null, null, null);

        return c;

    }

    public void UpdateallCustFlag(String iIdCust, String iFlag) {
        ContentValues values = new ContentValues();
        values.put(AllCustAdapter._flag, iFlag);
        // Every row with this idCust gets the new flag; the affected-row count is discarded, so an
        // unknown id passes without any sign.
        database.update(config.rsAllCust, values, AllCustAdapter._idCust + " = ?", new String[]{String.valueOf(iIdCust)});

    }

    private ContentValues createContentValues(String idCust,
                                              String nama,
                                              String alamat,
                                              int urutan,
                                              int iJmlTop,
                                              int iBolehgr,
                                              String iFlag,
                                              String iLat,
                                              String iLon
    ) {

        ContentValues values = new ContentValues();
        values.put(_idCust, idCust);
        values.put(_nama, nama);
        values.put(_alamat, alamat);
        values.put(_urutan, urutan);
        values.put(_top, iJmlTop);
        values.put(_bolehgiro, iBolehgr);
        values.put(_flag, iFlag);
        values.put(_lat, iLat);
        values.put(_lon, iLon);
        return values;
    }

}
