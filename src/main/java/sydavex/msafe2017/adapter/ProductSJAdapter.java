/*
 * Wraps the product table named by config.rsMstProdSJ in SQLite through a DBHelper, offering
 * insert, read, update and delete. open() must be called first because it creates dbHelper and
 * database, and every other method uses one of them. The read methods reassign the shared database
 * field from getReadableDatabase, so later writes use that handle. Callers own each returned
 * Cursor and must close it.
 */
package sydavex.msafe2017.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import sydavex.msafe2017.clsumum.DBHelper;
import sydavex.msafe2017.clsumum.config;

public class ProductSJAdapter {
	 
	private DBHelper dbHelper;
	private SQLiteDatabase database;
	public static final String _idProd = "idprod";
	public static final String _name = "name";
	public static final String _qty = "qty";
	public static final String _fastkey = "fastkey";
	public static final String _divisi = "divisi";
	public static final String _defsat = "defsat";
	public static final String _satall = "satall";
	public static final String _issj = "issj";

	private Context context;
	public ProductSJAdapter(Context context) {
		this.context = context;
	}
	public ProductSJAdapter open() throws SQLException {
		 dbHelper = new DBHelper(context);
		 database = dbHelper.getWritableDatabase();
		 return this;
	}
	public void close() {
		dbHelper.close();
	}
	/**
	 * Builds one row from the arguments and inserts it. The result is the new row id, or -1 when
	 * SQLite rejects the insert.
	 */
	public long createProduct(String IdProd, String name, String Qty, String ifastkey, String idivisi, String iDefsat, String ijml, String iSatAll) {
        ContentValues initialValues = createContentValues(IdProd, name, Qty,ifastkey, idivisi, iDefsat, ijml,iSatAll);
        return database.insert(config.rsMstProdSJ, null, initialValues);
    }
	public Cursor fetchAllProduct() {
		database = dbHelper.getReadableDatabase();
        
		Cursor c =database.query(config.rsMstProdSJ, null, null, null, null, null, null);
        
        return c;
    }
	public Cursor getProdBy(String iCol, String iIsi){
		Cursor cur = null;
		database = dbHelper.getReadableDatabase() ;
		
		// The column name is joined into the SQL text, while the value is bound through the ?
		// placeholder. Any query error yields null instead of a cursor.
		String columns = "SELECT *  from "+config.rsMstProdSJ + " where " + iCol + " = ?";
		String[] args = new String[] { iIsi };
		try {
			cur = database.rawQuery(columns, args);
		}
		catch (Exception e) {
			cur = null;
		}
		return cur;
	}
	public Cursor getProdByRow( int iRow, String iCol, String iIsi)
	{
		Cursor cur = null;
		database = dbHelper.getReadableDatabase() ;
		return cur;
	}
	public boolean deleteAll(){
		// Returns true only when at least one row was removed, so an empty table gives false.
		return database.delete(config.rsMstProdSJ, null, null) > 0;
	}
	public boolean deleteRow( int idProd) {
        return database.delete(config.rsMstProdSJ, "idprod = " + idProd, null) > 0;
    }
	public boolean updateProd(String rowId, String IdProd, String name, String Qty, String conv, String aktif) {
		database = dbHelper.getReadableDatabase() ;
        ContentValues args = new ContentValues();
        args.put(_idProd, IdProd);
        args.put(_name, name);
        args.put(_qty, Qty);
        
        // Writes only idprod, name and qty. rowId selects the rows whose current idprod equals it,
        // so this can also change a product's id.
        return database.update(config.rsMstProdSJ, args, "idprod = ?", new String[] { rowId }) > 0;
    }
    private ContentValues createContentValues(String IdProd, String name, String Qty, String ifastkey, String idivisi, String iDefsat,String ijml,String iSatAll) {
        ContentValues values = new ContentValues();
        values.put(_idProd, IdProd);
        values.put(_name, name);
        values.put(_qty, Qty);
        values.put(_fastkey, ifastkey);
        values.put(_divisi, idivisi);
        values.put(_defsat, iDefsat);
        // The ijml argument is stored in the issj column.
        values.put(_issj, ijml);
        values.put(_satall, iSatAll);
        return values;
    }
}
