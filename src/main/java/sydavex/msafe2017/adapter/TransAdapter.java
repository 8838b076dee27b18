/*
 * Keeps every local transaction record in one table, config.rsSO, and tells the kinds apart by the
 * text in the sook column. Most list methods match a sook substring with LIKE and filter by
 * config.myDSR.get_noDSR() on idrms. The per-customer lists also filter by config.cust, so those
 * globals must be set before a call. Detail variants take the customer and idpick as arguments.
 * open() must run first, since it creates dbHelper and database, and callers must close each
 * returned cursor.
 */
package sydavex.msafe2017.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import sydavex.msafe2017.clsumum.DBHelper;
import sydavex.msafe2017.clsumum.config;

public class TransAdapter{
	private DBHelper dbHelper;
	private SQLiteDatabase database;
	/**
	 * Integer row key. updateTrans, updateTransbyCol, UpdateStatfoto and deleteRow each select a
	 * single row by it.
	 */
	public static final String KEY_ROWID = "_id";

	/**
	 * Holds the record-kind text. The queries match substrings SO, RTR, TG, INV, CASH, GIRO, FCUST
	 * or SJ, or the exact values ROOK and SJNOK.
	 */
	public static final String sook = "sook";
	public static final String idcust = "idcust";
	public static final String idrms = "idrms";
	public static final String idcounter = "idcounter";
	public static final String idpick = "idpick";
	public static final String jumlah = "jumlah";
	public static final String nettoDasar = "nettoDasar";
	public static final String tipeSimpan = "tipeSimpan";	
	public static final String location = "location";
	public static final String record = "record";	
	public static final String ket = "ket";
	

	private Context context;
	
	public TransAdapter(Context context) {
		this.context = context;
	}
	
	/**
	 * On failure the exception text is printed and null is returned rather than this adapter,
	 * which leaves database unset.
	 */
	public TransAdapter open() throws SQLException {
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
	 * Inserts one full row and returns the new _id, or -1 on failure.
	 */
	public long createTrans(String isook,String iidcust,String iidrms, String iidcounter,
			String iidpick, String ijumlah, String inettoDasar, String itipeSimpan, String ilocation,
			String irecord, String iKet) {
        ContentValues initialValues = createContentValues(isook,iidcust,iidrms,iidcounter,
        		iidpick,ijumlah,inettoDasar,itipeSimpan,ilocation,irecord, iKet);
		 
        return database.insert(config.rsSO, null, initialValues);
    }
	/**
	 * Matches on idpick, not _id. Every row sharing that idpick is overwritten with the same
	 * values, sook included. Returns true when at least one row changed.
	 */
	public Boolean UpdateTrans(String isook,String iidcust,String iidrms, String iidcounter,String iidpick, String ijumlah, String inettoDasar, String itipeSimpan, String ilocation, String irecord, String iKet){
		ContentValues updateValues = createContentValues(isook,iidcust,iidrms,iidcounter,iidpick,ijumlah, inettoDasar,itipeSimpan,ilocation,
				irecord,iKet);
        return database.update(config.rsSO, updateValues, idpick + " = ?" , new String[] { iidpick }) > 0;
	}
    public Cursor fetchAllTrans() {
    	// Reassigns the shared database field, so later writes in this adapter use this handle.
    	database = dbHelper.getReadableDatabase() ;
    	Cursor c =database.query(config.rsSO, null, null, null, null, null, null);
        
        return c;
    }
    
    public Cursor getListSO(){
		Cursor cur = null;
		database = dbHelper.getReadableDatabase() ;
		
		// LIKE '%SO%' is a substring test and, in SQLite, case-insensitive for ASCII. Any sook
		// containing "SO" or "so" anywhere is listed.
		String columns = "SELECT *  from "+config.rsSO + " where  " + sook + " like '%SO%' and " + idrms + " = ? and "
		+idcust+" = ?";
		// String.valueOf turns both global values into text for binding. These getters run outside
		// the try, so a null global throws here instead of returning null.
		String[] args = new String[] { String.valueOf(config.myDSR.get_noDSR()), String.valueOf(config.cust.get_IdCust()) };
		try {
			cur = database.rawQuery(columns, args);
		}
		catch (Exception e) {
			cur = null;
		}
		return cur;
	}
    public Cursor getSOdetail(String idcust,String idpick){
		Cursor cur = null;
		database = dbHelper.getReadableDatabase() ;
		
		// Uses the same SO filter as getListSO, but the customer comes from the argument instead
		// of config.cust. idpick narrows the result to one transaction's rows.
		String columns = "SELECT *  from "+config.rsSO + " where  " + sook + " like '%SO%' and " + idrms + " = ? and "
		+TransAdapter.idcust+" = ? and "+ TransAdapter.idpick +" = ?";
		String[] args = new String[] { String.valueOf(config.myDSR.get_noDSR()), idcust, idpick };
		try {
			cur = database.rawQuery(columns, args);
		}
		catch (Exception e) {
			cur = null;
		}
		return cur;
	}
    /**
     * RTR substring filter, scoped to the current idrms and config.cust.
     */
    public Cursor getListRetur(){
		Cursor cur = null;
		database = dbHelper.getReadableDatabase() ;
		
		String columns = "SELECT *  from "+config.rsSO + " where  " + sook + " like '%RTR%' and " + idrms + " = ? and "
		+idcust+" = ?";
		String[] args = new String[] { String.valueOf(config.myDSR.get_noDSR()), String.valueOf(config.cust.get_IdCust()) };
		try {
			cur = database.rawQuery(columns, args);
		}
		catch (Exception e) {
			cur = null;
		}
		return cur;
	}
    
    public Cursor getReturdetail(String idcust,String idpick){
		Cursor cur = null;
		database = dbHelper.getReadableDatabase() ;
		
		String columns = "SELECT *  from "+config.rsSO + " where  " + sook + " like '%RTR%' and " + idrms + " = ? and "
		+ TransAdapter.idcust+" = ? and "+ TransAdapter.idpick +" = ?";
		String[] args = new String[] { String.valueOf(config.myDSR.get_noDSR()), idcust, idpick };
		try {
			cur = database.rawQuery(columns, args);
		}
		catch (Exception e) {
			cur = null;
		}
		return cur;
	}
    public Cursor getListReturOrder(){
		Cursor cur = null;
		database = dbHelper.getReadableDatabase() ;
		
		// Exact sook = "ROOK" match rather than LIKE, so only that value is listed.
		String columns = "SELECT *  from "+config.rsSO + " where  " + sook + " = ? and " + idrms + " = ? and "
		+idcust+" = ?";
		String[] args = new String[] { "ROOK", String.valueOf(config.myDSR.get_noDSR()), String.valueOf(config.cust.get_IdCust()) };
		try {
			cur = database.rawQuery(columns, args);
		}
		catch (Exception e) {
			cur = null;
		}
		return cur;
	}
    
    /**
     * Detail of ROOK rows for one customer and idpick under the current idrms.
     */
    public Cursor getReturOrderDetail(String idcust,String idpick){
		Cursor cur = null;
		database = dbHelper.getReadableDatabase() ;
		
		String columns = "SELECT *  from "+config.rsSO + " where  " + sook + " = ? and " + idrms + " = ? and "
		+ TransAdapter.idcust+" = ? and "+ TransAdapter.idpick +" = ?";
		String[] args = new String[] { "ROOK", String.valueOf(config.myDSR.get_noDSR()), idcust, idpick };
		try {
			cur = database.rawQuery(columns, args);
		}
		catch (Exception e) {
			cur = null;
		}
		return cur;
	}
    
    public Cursor getListTukarGuling(){
		Cursor cur = null;
		database = dbHelper.getReadableDatabase() ;
		
		// TG substring filter for the current idrms and config.cust.
		String columns = "SELECT *  from "+config.rsSO + " where  " + sook + " like '%TG%' and " + idrms + " = ? and "
		+idcust+" = ?";
		String[] args = new String[] { String.valueOf(config.myDSR.get_noDSR()), String.valueOf(config.cust.get_IdCust()) };
		try {
			cur = database.rawQuery(columns, args);
		}
		catch (Exception e) {
			cur = null;
		}
		return cur;
	}
    
    public Cursor getTukarGulingDetail(String idcust,String idpick){
		Cursor cur = null;
		database = dbHelper.getReadableDatabase() ;
		
		String columns = "SELECT *  from "+config.rsSO + " where  " + sook + " like '%TG%' and " + idrms + " = ? and "
		+ TransAdapter.idcust+" = ? and "+ TransAdapter.idpick +" = ?";
		String[] args = new String[] { String.valueOf(config.myDSR.get_noDSR()), idcust, idpick };
		try {
			cur = database.rawQuery(columns, args);
		}
		catch (Exception e) {
			cur = null;
		}
		return cur;
	}
    
    public Cursor getListINV(){
		Cursor cur = null;
		database = dbHelper.getReadableDatabase() ;
		
		// INV substring filter for the current idrms and config.cust.
		String columns = "SELECT *  from "+config.rsSO + " where  " + sook + " like '%INV%' and " + idrms + " = ? and "
		+idcust+" = ?";
		String[] args = new String[] { String.valueOf(config.myDSR.get_noDSR()), String.valueOf(config.cust.get_IdCust()) };
		try {
			cur = database.rawQuery(columns, args);
		}
		catch (Exception e) {
			cur = null;
		}
		return cur;
	}
    public Cursor getINVdetail(String idcust,String idpick){
		Cursor cur = null;
		database = dbHelper.getReadableDatabase() ;
		
		String columns = "SELECT *  from "+config.rsSO + " where  " + sook + " like '%INV%' and " + idrms + " = ? and "
		+ TransAdapter.idcust+" = ? and "+ TransAdapter.idpick +" = ?";
		String[] args = new String[] { String.valueOf(config.myDSR.get_noDSR()), idcust, idpick };
		try {
			cur = database.rawQuery(columns, args);
		}
		catch (Exception e) {
			cur = null;
		}
		return cur;
	}
    
    public Cursor getListCashCol(){
		Cursor cur = null;
		database = dbHelper.getReadableDatabase() ;
		
		// CASH substring filter, with the same idrms and customer scoping.
		String columns = "SELECT *  from "+config.rsSO + " where  " + sook + " like '%CASH%' and " + idrms + " = ? and "
		+idcust+" = ?";
		String[] args = new String[] { String.valueOf(config.myDSR.get_noDSR()), String.valueOf(config.cust.get_IdCust()) };
		try {
			cur = database.rawQuery(columns, args);
		}
		catch (Exception e) {
			cur = null;
		}
		return cur;
	}
    public Cursor getListCashColdetail(String idcust,String idpick){
		Cursor cur = null;
		database = dbHelper.getReadableDatabase() ;
		
		String columns = "SELECT *  from "+config.rsSO + " where  " + sook + " like '%CASH%' and " + idrms + " = ? and "
		+ TransAdapter.idcust+" = ? and "+ TransAdapter.idpick +" = ?";
		String[] args = new String[] { String.valueOf(config.myDSR.get_noDSR()), idcust, idpick };
		try {
			cur = database.rawQuery(columns, args);
		}
		catch (Exception e) {
			cur = null;
		}
		return cur;
	}
    
    public Cursor getListGiroCol(){
    	Cursor cur = null;
    	database = dbHelper.getReadableDatabase() ;
		
		// GIRO substring filter, with the same idrms and customer scoping.
		String columns = "SELECT *  from "+config.rsSO + " where  " + sook + " like '%GIRO%' and " + idrms + " = ? and "
		+idcust+" = ?";
		String[] args = new String[] { String.valueOf(config.myDSR.get_noDSR()), String.valueOf(config.cust.get_IdCust()) };
		try {
			cur = database.rawQuery(columns, args);
		}
		catch (Exception e) {
			cur = null;
		}
		return cur;
		
	}
    public Cursor getListGiroColdetail(String idcust,String idpick){
    	Cursor cur = null;
    	database = dbHelper.getReadableDatabase() ;
		
		String columns = "SELECT *  from "+config.rsSO + " where  " + sook + " like '%GIRO%' and " + idrms + " = ? and "
		+ TransAdapter.idcust+" = ? and "+ TransAdapter.idpick +" = ?";
		String[] args = new String[] { String.valueOf(config.myDSR.get_noDSR()), idcust, idpick };
		try {
			cur = database.rawQuery(columns, args);
		}
		catch (Exception e) {
			cur = null;
		}
		return cur;
		
	}
    
    public Cursor getListAllSO(){
		Cursor cur = null;
		database = dbHelper.getReadableDatabase() ;
		
		// Drops the customer filter and returns all SO-kind rows for the current idrms across
		// every customer.
		String columns = "SELECT *  from "+config.rsSO + " where  " + sook + " like '%SO%' and " + idrms + " = ?";
		String[] args = new String[] { String.valueOf(config.myDSR.get_noDSR()) };
		try {
			cur = database.rawQuery(columns, args);
		}
		catch (Exception e) {
			cur = null;
		}
		return cur;
	}
    
	public Cursor getListAllINV(){
		Cursor cur = null;
		database = dbHelper.getReadableDatabase() ;
		
		// INV rows for the current idrms across every customer.
		String columns = "SELECT *  from "+config.rsSO + " where  " + sook + " like '%INV%' and " + idrms + " = ?";
		String[] args = new String[] { String.valueOf(config.myDSR.get_noDSR()) };
		try {
			cur = database.rawQuery(columns, args);
		}
		catch (Exception e) {
			cur = null;
		}
		return cur;
	}
	public Cursor getListAllRetur(){
		Cursor cur = null;
		database = dbHelper.getReadableDatabase() ;
		
		// RTR rows for the current idrms across every customer.
		String columns = "SELECT *  from "+config.rsSO + " where  " + sook + " like '%RTR%' and " + idrms + " = ?";
		String[] args = new String[] { String.valueOf(config.myDSR.get_noDSR()) };
		try {
			cur = database.rawQuery(columns, args);
		}
		catch (Exception e) {
			cur = null;
		}
		return cur;
	}
	public Cursor getallListCashCol(){
		Cursor cur = null;
		database = dbHelper.getReadableDatabase() ;
		
		// CASH rows for the current idrms across every customer.
		String columns = "SELECT *  from "+config.rsSO + " where  " + sook + " like '%CASH%' and " + idrms + " = ?";
		String[] args = new String[] { String.valueOf(config.myDSR.get_noDSR()) };
		try {
			cur = database.rawQuery(columns, args);
		}
		catch (Exception e) {
			cur = null;
		}
		return cur;
	}
	public Cursor getallListGiroCol(){
		Cursor cur = null;
		database = dbHelper.getReadableDatabase() ;
		
		// GIRO rows for the current idrms across every customer.
		String columns = "SELECT *  from "+config.rsSO + " where  " + sook + " like '%GIRO%' and " + idrms + " = ?";
		String[] args = new String[] { String.valueOf(config.myDSR.get_noDSR()) };
		try {
			cur = database.rawQuery(columns, args);
		}
		catch (Exception e) {
			cur = null;
		}
		return cur;
	}
    public Cursor getListPendingFotocust(){
		Cursor cur = null;
		database = dbHelper.getReadableDatabase() ;
		
		String columns = "SELECT *  from "+config.rsSO + " where  " + sook + " like '%FCUST%' and " + idrms + " = ? and "
		+idcust+" = ? and " +ket+ " ='0'";
		String[] args = new String[] { String.valueOf(config.myDSR.get_noDSR()), String.valueOf(config.cust.get_IdCust()) };
		try {
			cur = database.rawQuery(columns, args);
		}
		catch (Exception e) {
			cur = null;
		}
		return cur;
	}
    /**
     * Updates the one row with this _id, setting ket to inilai and replacing its idpick. Returns
     * true when that row exists.
     */
    public Boolean UpdateStatfoto(String iid,String inilai,String iidpick){
    	ContentValues avalues = new ContentValues();
    	avalues.put(ket, inilai);
    	avalues.put(idpick, iidpick);
    	
    	return database.update(config.rsSO, avalues, "_id = ?", new String[] { iid }) > 0;
    }

    public Cursor getTransBy(String iCol, String iIsi){
    	Cursor cur = null;
    	database = dbHelper.getReadableDatabase() ;
    	
    	// The column name is spliced into the SQL, and only the value is bound.
    	String columns = "SELECT _id, sook, idcust,idrms,idcounter,idpick,jumlah,nettoDasar,tipeSimpan,location,record,ket from "+config.rsSO + " where " + iCol + " =?";
    	String[] args = new String[] { iIsi };
    	  
    	// This query runs outside the try, so SQL errors, such as an unknown column, reach the
    	// caller.
    	cur = database.rawQuery(columns, args);
    	try {
	    	// On an empty result, moveToFirst leaves the cursor off any row, so getString(0)
	    	// throws. The catch then closes the cursor and returns null. A non-null result
	    	// therefore has at least one row and sits on the first.
	    	cur.moveToFirst();
	    	cur.getString(0);
    	}
    	catch(Exception e) {
    		cur.close();
    		cur = null;
    	}
    	return cur;
    }
    
    /**
     * Needs an exact sook match, unlike the LIKE filters.
     */
    public Cursor getKetgagalcall(String _StatusSO,String _IdCust){
    	// Unlike the other lists, this ignores idrms and returns only the jumlah column of
    	// matching rows.
    	Cursor cur = null;
    	database = dbHelper.getReadableDatabase() ;
    	
    	String columns = "SELECT " + jumlah + " from "+config.rsSO + " where " + sook + " = ? and " + idcust + "  = ?";
    	String[] args = new String[] { _StatusSO, _IdCust };
    	
    	try {
    		cur = database.rawQuery(columns, args);
    	}
    	catch (Exception e){
    		cur = null;
    	}
    	return cur;
    }
    public Cursor getTransByRow( int iRow, String iCol, String iIsi)
	{
		Cursor cur = null;
		database = dbHelper.getReadableDatabase() ;
		String columns = "SELECT _id, sook, idcust,idrms,idcounter,idpick,jumlah,nettoDasar,tipeSimpan,location,record,ket from "+config.rsSO + " where " + iCol + " =?";
		String[] args = new String[] { iIsi };

		cur = database.rawQuery(columns, args);
		// Moves to iRow, counted from 0. For iRow outside 0 to count-1 the move returns false, and
		// the cursor is left before the first or after the last row.
		cur.moveToPosition( iRow );
		return cur;
	}
    
    public Cursor getListFotocust(String status, String idcust){
		Cursor cur = null;
		database = dbHelper.getReadableDatabase() ;
		
		// Exact match on the caller's sook status, plus the current idrms and the given customer.
		String columns = "SELECT *  from "+config.rsSO + " where  " + sook + " = ? and " + idrms + " = ? and "
		+TransAdapter.idcust+" = ?";
		String[] args = new String[] { status, String.valueOf(config.myDSR.get_noDSR()), idcust };
		try {
			cur = database.rawQuery(columns, args);
		}
		catch (Exception e) {
			cur = null;
		}
		return cur;
	}
    
    public Cursor getRequestOTC(String status, String idcust){
    	Cursor cur =null;
    	database = dbHelper.getReadableDatabase() ;
    	
    	// Returns only the record column of rows matching the status, the current idrms and the
    	// customer.
    	String columns = "SELECT " + record + "  from "+config.rsSO + " where  " + sook + " = ? and " + idrms + " = ? and "
		+TransAdapter.idcust+" = ?";
		String[] args = new String[] { status, String.valueOf(config.myDSR.get_noDSR()), idcust };
		try {
			cur = database.rawQuery(columns, args);
		}
		catch (Exception e) {
			cur = null;
		}
		return cur;
    }
    
    public Cursor getListSJ(){
		Cursor cur = null;
		database = dbHelper.getReadableDatabase() ;
		
		// Substring match, so a row whose sook is "SJNOK" also contains "SJ" and is listed here
		// until deleteTransSJNOK removes it.
		String columns = "SELECT *  from "+config.rsSO + " where  " + sook + " like '%SJ%' and " + idrms + " = ? and "
		+idcust+" = ?";
		String[] args = new String[] { String.valueOf(config.myDSR.get_noDSR()), String.valueOf(config.cust.get_IdCust()) };
		try {
			cur = database.rawQuery(columns, args);
		}
		catch (Exception e) {
			cur = null;
		}
		return cur;
	}
 	public boolean deleteAll(){
		// True only when at least one row was removed, so an empty table gives false.
		return database.delete(config.rsSO, null, null) > 0;
	}

    public boolean deleteRow(long rowId) {
        // rowId is a long, so the concatenated condition is always a plain number, e.g. "_id=7".
        return database.delete(config.rsSO, KEY_ROWID + "=" + rowId, null) > 0;
    }
    public boolean deleteByIdPick(String Sook,String Idpick) {
    	// Both values are bound. Every row of that kind with that idpick is removed.
    	return database.delete(config.rsSO, sook + " = ? AND " + idpick + " = ?" , new String[] { Sook, Idpick }) > 0;
    }
    public boolean deleteTransDsrlain(String iDsr) {
    	// Deletes every row whose idrms differs from iDsr. With iDsr "5", a row with idrms "6" is
    	// deleted. Rows with a NULL idrms stay, because NULL <> '5' is not true in SQL.
    	return database.delete(config.rsSO, idrms + " <> ?" , new String[] { iDsr }) > 0;
    }
    public boolean deleteTransSJNOK() {
    	// Exact match, so it removes only sook equal to SJNOK, not values that merely contain it.
    	return database.delete(config.rsSO, sook + " = 'SJNOK'" , null) > 0;
    }
    /**
     * Rewrites every column except _id for the single row whose _id equals iKey.
     */
    public boolean updateTrans(String iKey,String isook,String iidcust, String iidrms, String iidcounter,  String iidpick,String ijumlah, String inettoDasar, String itipeSimpan, String ilocation,	String irecord, String iKet) {
        ContentValues updateValues = createContentValues(isook,iidcust,iidrms,iidcounter,
        		iidpick,ijumlah,inettoDasar,itipeSimpan,ilocation,irecord,iKet);
        return database.update(config.rsSO, updateValues, KEY_ROWID + " = ?", new String[] { iKey }) > 0;
    }

    public boolean updateTransbyCol( String iCol, String iIsi, String iKey) {
    	// Writes the single column iCol with iIsi on the row whose _id is iKey. iCol is used
    	// directly as the column name.
    	database = dbHelper.getReadableDatabase() ;
		
		ContentValues args = new ContentValues();
		args.put(iCol, iIsi);
        
        return database.update(config.rsSO, args, KEY_ROWID + " = ?", new String[] { iKey }) > 0;
    }

    /**
     * Puts all eleven fields into one ContentValues. A null argument is stored as SQL NULL, so a
     * full-row update clears any column passed as null.
     */
    private ContentValues createContentValues(String isook,String iidcust,String iidrms, String iidcounter,String iidpick, String ijumlah, String inettoDasar, String itipeSimpan, String ilocation, String irecord, String iKet) {
        ContentValues values = new ContentValues();
        values.put(sook, isook);
        values.put(idcust, iidcust);
        values.put(idrms, iidrms);
        values.put(idcounter, iidcounter);
        values.put(idpick, iidpick);
        values.put(jumlah, ijumlah);
        values.put(nettoDasar, inettoDasar);
        values.put(tipeSimpan, itipeSimpan);
        values.put(location, ilocation);
        values.put(record, irecord);
        values.put(ket, iKet);
        return values;
    }
}
