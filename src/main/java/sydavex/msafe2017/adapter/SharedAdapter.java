/*
 * Stores string settings as key/value rows in the table named by config.rsShared, with tipedata as
 * the key and nilai as the value. Get1value reads one value, and Set1value updates an existing key
 * or inserts a new one. The _tipe_ constants are keys for callers to use. open() must succeed
 * first, because it creates dbHelper.
 */
package sydavex.msafe2017.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import sydavex.msafe2017.clsumum.DBHelper;
import sydavex.msafe2017.clsumum.config;

public class SharedAdapter {
	private DBHelper dbHelper;
	
	private SQLiteDatabase database;
	public static final String _tipedata = "tipedata";
	public static final String _nilai = "nilai" ;
	
	
	//TIPEDATA
	
	public static final String _tipe_user =  "user";
	public static final String _tipe_passwd =  "passwd";
	public static final String _tipe_fotoreduce =  "fotoreduce";
	private Context context;
	
	
	public SharedAdapter(Context context) {
		this.context = context;
	}
	/**
	 * On failure the exception text is printed and null is returned instead of this adapter, so
	 * callers must check for null before chaining.
	 */
	public SharedAdapter open() throws SQLException {
		try {
			dbHelper = new DBHelper(context);
			database = dbHelper.getWritableDatabase();
		}
    	catch(Exception ex) {
    		System.out.print(ex.toString());
    		return null;
    	 }
		return this;
	}
	public void close() {
		dbHelper.close();
	}
	/**
	 * Returns the first matching nilai, or "" when the key is absent or the query throws.
	 */
	public String Get1value(String iTipe){
		String aval = "";
		database = dbHelper.getReadableDatabase();
		String columns = "SELECT " + SharedAdapter._nilai + "  from "+config.rsShared + " where " + " " + SharedAdapter._tipedata + " = ? ";
		String[] whereArgs = new String[] { iTipe };
		try {
        		Cursor acur = database.rawQuery(columns, whereArgs);
        		if ( acur != null ) {
					if (acur.getCount() > 0 ) { 
						acur.moveToFirst();
						aval = acur.getString(0);		
					} else { 
						aval = "";
					}
					acur.close();
				} else {
					aval = "";
				}
		}
		catch(Exception ex) {
			System.out.print(ex.toString());
		}
		return aval;
	}
	/**
	 * Works as an upsert. If any row has this key, its nilai is rewritten, and every duplicate of
	 * the key is rewritten too. Otherwise a new key/value row is inserted.
	 */
	public void Set1value(String iTipe,String iNilai){
		database = dbHelper.getReadableDatabase();
		String columns = "SELECT " + SharedAdapter._nilai + "  from "+config.rsShared + " where " + " " + SharedAdapter._tipedata + " = ? ";
		String[] whereArgs = new String[] { iTipe };
		
        Cursor acur = database.rawQuery(columns, whereArgs);
        
		if ( acur != null ) {
			if (acur.getCount() > 0) {
				ContentValues args = new ContentValues();
		        args.put(_nilai,iNilai);
				database.update(config.rsShared, args,_tipedata + " = ?", whereArgs);
			} else{
				ContentValues args = new ContentValues();
				args.put(_tipedata, iTipe);
		        args.put(_nilai,iNilai);
		        database.insert(config.rsShared, null,args);
			}
		} else {
			ContentValues args = new ContentValues();
			args.put(_tipedata, iTipe);
			args.put(_nilai,iNilai);
			database.insert(config.rsShared, null,args);
		}
		if ( acur != null ) {
			acur.close();
		}
	}
	
	/**
	 * True only when at least one setting was removed.
	 */
	public boolean deleteAll(){
		return database.delete(config.rsShared, null, null) > 0;
	}
	
	   
}
