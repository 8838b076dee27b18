/*
 * Stores customer identity records in config.rsKtpcust: customer id, name, an ID number and a
 * photo column, all as strings. After open(), createKtpCust inserts a record, updateKtpCust
 * rewrites every column of the rows keyed by idcust, getKtpCust reads them back and deleteAll
 * clears the table. Both write paths build their values through createContentValues.
 */
package sydavex.msafe2017.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import sydavex.msafe2017.clsumum.DBHelper;
import sydavex.msafe2017.clsumum.config;

public class KtpCustAdapter {
    public static final String KEY_ROWID = "_id";
    public static final String _Idcust = "idcust";
    public static final String _Nama = "nama";
    public static final String _Nikpj = "nikpj";
    public static final String _Fotoktp = "fotoktp";
    private Context context;
    private DBHelper dbHelper;
    private SQLiteDatabase database;

    public KtpCustAdapter(Context ctx) {
        this.context = ctx;
    }

    /**
     * Returns null instead of throwing when the database cannot be opened.
     */
    public KtpCustAdapter open() throws SQLException {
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
     * Arguments come in the order id, nikpj, nama, foto; returns -1 when the insert fails.
     */
    public long createKtpCust(String iIdCust, String iNikpj,String iNama,String iFoto) {
        ContentValues initialValues = createContentValues(iIdCust, iNikpj,iNama,iFoto);
        return database.insert(config.rsKtpcust, null, initialValues);
    }

    /**
     * Returns false when no row has that id. It does not insert, so the record must first be
     * created with createKtpCust.
     */
    public Boolean updateKtpCust(String iIdCust,String iNikpj,String iNama,String iFoto){
        ContentValues updateValues = createContentValues(iIdCust,iNikpj,iNama,iFoto);

        return database.update(config.rsKtpcust,updateValues,_Idcust+" = ?",new String[] { String.valueOf(iIdCust) })>0;

    }

    /**
     * Returns the cursor unpositioned and possibly empty; it is null only if the query throws, so
     * callers call moveToFirst and check its result.
     */
    public Cursor getKtpCust(String iIdCust){
        database = dbHelper.getReadableDatabase();
        Cursor cur = null;
        String columns = "SELECT  " +
                " * " +
                " from " + config.rsKtpcust + " where " + _Idcust + "= ?";
        try {
            cur = database.rawQuery(columns, new String[] { iIdCust });
        }
        catch (Exception ex) {
            cur = null;
        }
        return cur;
    }

    public boolean deleteAll() {
        return database.delete(config.rsKtpcust, null, null) > 0;
    }



    /**
     * The photo value is put as a String, so the column holds whatever text the caller supplies.
     */
    private ContentValues createContentValues(String iIdCust,String iNikpj,String iNama,String iFoto) {
        ContentValues values = new ContentValues();
        values.put(_Idcust, iIdCust);
        values.put(_Nikpj, iNikpj);
        values.put(_Nama, iNama);
        values.put(_Fotoktp, iFoto);
        return values;
    }
}
