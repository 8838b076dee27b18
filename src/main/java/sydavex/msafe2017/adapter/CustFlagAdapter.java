/*
 * Maintains a per-customer value table named by config.rsCustFlag that mirrors the customers in
 * config.rsMstCust. createCustomer seeds or tops up that table from the master customers, and
 * deleteOtherDSR drops rows for other idDsr values. UpdateCustFlag and CustFlagStatus write and
 * read the nilai column for one customer, and fetchAllFlag joins the table back to the master
 * names and addresses. open() must be called first to create the shared handle.
 */
package sydavex.msafe2017.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import sydavex.msafe2017.clsumum.DBHelper;
import sydavex.msafe2017.clsumum.config;

public class CustFlagAdapter {


    public static final String _IdDsr = "idDsr";
    public static final String _idCust = "idCust";
    public static final String _nilai = "nilai";

    private DBHelper dbHelper;

    private SQLiteDatabase database;

    private Context context;

    public CustFlagAdapter(Context ctx)
    {
        context = ctx;
    }

    public CustFlagAdapter open() throws SQLException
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

    public void close()
    {
        dbHelper.close();
    }

    public boolean deleteOtherDSR(String iIdDsr) {
        // Keeps only rows whose idDsr equals the argument; rows with a NULL idDsr also stay,
        // because a comparison with NULL is never true in SQL.
        String awhere = _IdDsr  + " <> ?";
        return database.delete(config.rsCustFlag, awhere, new String[]{iIdDsr}) > 0;
    }

    public void createCustomer() {
        // copy customers from the master customer table into the flag table
        database = dbHelper.getReadableDatabase();

        String columns = "";
        columns = "SELECT  * from " + config.rsCustFlag ;
        Cursor acur = database.rawQuery(columns, null);

        Cursor acur2;
        Cursor acur3;
        columns = "SELECT idCust,iddsr"
                + " from " + config.rsMstCust;
        acur2 = database.rawQuery(columns, null);


        if (acur == null){


        }
        else if(acur.getCount() > 0){
            // Only the counts are compared. With 10 flag rows and 15 master rows, the customers
            // not yet in the flag table are inserted; if the master has 10 rows or fewer, nothing
            // is added even when its ids differ.
            if (acur2.getCount() > acur.getCount()){
                //bandingkan mst cust dgn cust flg,
                // klo masterts lbh bnyk, brrti ada cust tambahan insert ke cust flag
                //cth aslnya 10 cust, jd 10 flg
                //trs distribusi, jdp 15 cust
                columns = "SELECT DISTINCT idCust,iddsr"
                        + " from " + config.rsMstCust
                        + " where idCust NOT IN (SELECT DISTINCT "
                        + _idCust + " from " + config.rsCustFlag + ")";

                // An empty result leaves the cursor after the last row, so the loop body never
                // runs.
                acur3 = database.rawQuery(columns, null);
                acur3.moveToFirst();
                while (!acur3.isAfterLast()) {
                    ContentValues values = new ContentValues();
                    values.put(_idCust, acur3.getString(acur3.getColumnIndex("idCust")));
                    values.put(_IdDsr, acur3.getString(acur3.getColumnIndex("iddsr")));

                    database.insert(config.rsCustFlag, null, values);

                    acur3.moveToNext();
                }//while
                acur3.close();

            }

        }else{//
            //masih kosong
            acur2.moveToFirst();
            // When the flag table is empty, every master row is copied with its idCust and iddsr,
            // duplicates included; nilai is not set here.
            while (!acur2.isAfterLast()) {
                ContentValues values = new ContentValues();
                values.put(_idCust, acur2.getString(acur2.getColumnIndex("idCust")));
                values.put(_IdDsr, acur2.getString(acur2.getColumnIndex("iddsr")));

                database.insert(config.rsCustFlag, null, values);

                acur2.moveToNext();
            }//while
        }
        acur.close();
        acur2.close();

    }//createcustomer


    public Cursor fetchAllFlag() {

        database = dbHelper.getReadableDatabase();
        // The inner join drops master customers that have no flag row and flag rows that have no
        // master customer. There is no _id column, so this cursor cannot feed a CursorAdapter
        // directly.
        String columns = "SELECT a.idCust, a.nama"
                  + ", a.alamat, b." + _nilai
                + " FROM " + config.rsMstCust + " a INNER JOIN " + config.rsCustFlag + " b ON a.idCust"
                 + " = b." + _idCust
                ;

        Cursor c = database.rawQuery(columns, null);

        return c;

    }

    public void UpdateCustFlag(String iIdCust, String inilai) {
        ContentValues values = new ContentValues();
        values.put(CustFlagAdapter._nilai, inilai);

        // Updates every row with that idCust and ignores the count, so an unknown customer changes
        // nothing without any sign.
        database.update(config.rsCustFlag, values, CustFlagAdapter._idCust + " = ?", new String[]{String.valueOf(iIdCust)});

    }

    public String CustFlagStatus(String iIdCust) {
        database = dbHelper.getReadableDatabase();

        String aflag = "";
        String columns = "SELECT "
                +  _nilai +" from " + config.rsCustFlag
                + " where " +  _idCust + " = ?";

        try {
            Cursor acur = database.rawQuery(columns, new String[]{iIdCust});

            if (acur.moveToFirst()) {
                // Returns the nilai of the first matching row, "" when no row matches or the query
                // throws, and null if the stored value is NULL.
                aflag = acur.getString(0);
            }
            acur.close();
        }
        catch (Exception ex){

        }
        return aflag;
    }
}
