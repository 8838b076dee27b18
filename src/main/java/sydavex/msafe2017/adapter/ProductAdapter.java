/*
 * Handles the product master table named by config.rsMstProd. Unlike the other adapters here,
 * open() lets database errors reach the caller instead of returning null. createProduct inserts a
 * row built by createContentValues, and fetchAllProduct lists the products sorted by name.
 * getProdBy and getProSatDef return unpositioned cursors filtered on a column, while updateProd
 * and deleteRow change rows keyed by idprod.
 */
package sydavex.msafe2017.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import sydavex.msafe2017.clsumum.DBHelper;
import sydavex.msafe2017.clsumum.config;

public class ProductAdapter {

    public static final String _idProd = "idprod";
    public static final String _name = "name";
    public static final String _qty = "qty";
    public static final String _fastkey = "fastkey";
    public static final String _divisi = "divisi";
    public static final String _defsat = "defsat";
    public static final String _satall = "satall";
    public static final String _issj = "issj";

    private Context context;
    private DBHelper dbHelper;
    private SQLiteDatabase database;

    public ProductAdapter(Context ctx) {
        this.context = ctx;
    }

    /**
     * Exceptions from DBHelper or getWritableDatabase propagate to the caller.
     */
    public ProductAdapter open() throws SQLException {
        dbHelper = new DBHelper(context);
        database = dbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Returns the new row id, or -1 when the insert fails.
     */
    public long createProduct(String IdProd, String name, String Qty,String ifastkey,String idivisi,String iDefsat,String ijml,String iSatAll)
    {
        ContentValues values = createContentValues(IdProd, name, Qty,ifastkey,idivisi,iDefsat,ijml,iSatAll);
        return database.insert(config.rsMstProd, null, values);
    }

    /**
     * Sorted by the name column, whose constant is read through config.prodAdapter.
     */
    public Cursor fetchAllProduct() {
        database = dbHelper.getReadableDatabase();
        Cursor c = database.query(config.rsMstProd, null, null, null, null, null, config.prodAdapter._name);
        return c;
    }

    /**
     * iCol is placed into the SQL as a column name and only iIsi is bound. The cursor is not moved
     * and may be empty; it is null only if the query throws.
     */
    public Cursor getProdBy(String iCol, String iIsi) {
        database = dbHelper.getReadableDatabase();
        Cursor cur = null;
        String columns = "SELECT " +
                " * "+
                " from " + config.rsMstProd + " where " + iCol + " =?";
        try {
            cur = database.rawQuery(columns, new String[] { String.valueOf(iIsi) });
        }
        catch (Exception ex) {
            cur = null;
        }

        return cur;
    }

    /**
     * Same as getProdBy with the column fixed to idprod, returning every column of that product.
     */
    public Cursor getProSatDef(String iIdProd) {
        database = dbHelper.getReadableDatabase();
        Cursor cur = null;
        String columns = "SELECT  " +
                " * "+
                " from " + config.rsMstProd + " where "+ _idProd +" =?" ;
        try {
            cur = database.rawQuery(columns, new String[] { String.valueOf(iIdProd) });
        }
        catch (Exception ex) {
            cur = null;
        }

        return cur;
    }

    public Cursor getProdByRow(int iRow, String iCol, String iIsi) {
        database = dbHelper.getReadableDatabase();
        return null;

    }

    public boolean deleteAll() {

        return database.delete(config.rsMstProd, null, null) > 0;
    }

    /**
     * The int is concatenated into the where clause with no bound arguments; for example, 42
     * builds "idprod = 42".
     */
    public boolean deleteRow(int idProd) {
        return database.delete(config.rsMstProd, _idProd + " = " + idProd, null) > 0;
    }

    /**
     * Matches the row whose idprod equals rowId and sets its idprod, name and qty. rowId is
     * therefore the current product id and IdProd the value it becomes. Returns true if a row
     * matched.
     */
    public boolean updateProd(String rowId, String IdProd, String name, String Qty, String conv, String aktif) {
        database = dbHelper.getReadableDatabase();
        ContentValues args = new ContentValues();
        args.put(_idProd, IdProd);
        args.put(_name, name);
        args.put(_qty, Qty);
        return database.update(config.rsMstProd, args, _idProd + "=?", new String[] { rowId }) > 0;
    }

    /**
     * Every value is stored as a string, including qty.
     */
    private ContentValues createContentValues(String IdProd, String name, String Qty,String ifastkey,String idivisi,String iDefsat,String ijml,String iSatAll) {
        ContentValues values = new ContentValues();
        values.put(_idProd, IdProd);
        values.put(_name, name);
        values.put(_qty, Qty);
        values.put(_fastkey, ifastkey);
        values.put(_divisi,idivisi);
        values.put(_defsat,iDefsat);
        values.put(_satall,iSatAll);
        return values;
    }
}
