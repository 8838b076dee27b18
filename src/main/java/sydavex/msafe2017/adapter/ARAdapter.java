/*
 * Wraps the SQLite table named by config.rsMstAr, which holds receivable rows, with insert, lookup
 * and wipe helpers, plus one single-value read from the config.rsDSR table. Call open() first,
 * because it creates the DBHelper and database handle that every other method uses, and call
 * close() when done. The read methods replace the shared database field with the helper's readable
 * database, and later inserts and deletes use whichever handle is held at that point.
 */
package sydavex.msafe2017.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import sydavex.msafe2017.clsumum.DBHelper;
import sydavex.msafe2017.clsumum.config;

public class ARAdapter {

    /**
     * These are the keys used when inserting; the queries select with * and never refer to them.
     */
    public static final String _id_ar = "id_ar";
    public static final String _tglar = "tglar";
    public static final String _idtoko = "idtoko";
    public static final String _doc_reff = "doc_reff";
    public static final String _invoice = "invoice";
    public static final String _saldo = "saldo";
    public static final String _payee = "payee";

    private DBHelper dbHelper;

    private SQLiteDatabase database;

    private Context context;

    public ARAdapter(Context ctx)
    {
        context = ctx;
    }

    /**
     * Returns this for chaining, or null after printing the error when the helper or database
     * cannot be created, so callers must check for null.
     */
    public ARAdapter open() throws SQLException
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

    /**
     * All seven values are stored as text in their columns; the result is the new row id, or -1
     * when SQLite rejects the row.
     */
    public long createdata( String iidar,
                                    String itglar,
                                    String iidtoko,
                                    String idocref,
                                    String iInv,
                                    String isaldo,
                                    String ipayee
    ) {
        ContentValues initialValues = createContentValues(iidar, itglar, iidtoko, idocref, iInv, isaldo, ipayee);
        return database.insert(config.rsMstAr, null, initialValues);
    }

    private ContentValues createContentValues(
                                                String iidar,
                                                String itglar,
                                                String iidtoko,
                                                String idocref,
                                                String iInv,
                                                String isaldo,
                                                String ipayee
    ) {
        ContentValues values = new ContentValues();
        values.put(_id_ar, iidar);
        values.put(_tglar, itglar);
        values.put(_idtoko, iidtoko);
        values.put(_doc_reff, idocref);
        values.put(_invoice, iInv);
        values.put(_saldo, isaldo);
        values.put(_payee, ipayee);
        return values;
    }

    // Looks up the payee of the customer, then returns all AR rows of that payee (null if none)
    public Cursor getar(String iidcust) {
        database = dbHelper.getReadableDatabase();

        // The first query reads the seventh column (index 6) of the first row for this idtoko. The
        // second query filters on payee with that value, so rows of other idtoko values that share
        // it are returned too.
        String columns = "SELECT  * from " + config.rsMstAr + " where idtoko= ?" ;
        Cursor acur = null;
        try {

            acur = database.rawQuery(columns, new String[]{iidcust});

            acur.moveToFirst();
            String aidpayee = acur.getString(6);
            acur.close();
            columns = "SELECT  * from " + config.rsMstAr + " where payee= ?" ;

            acur = database.rawQuery(columns, new String[]{aidpayee});

            acur.moveToFirst();
            // This throws on an empty result, which the catch turns into a null return; a non-null
            // cursor already sits on its first row and the caller must close it.
            acur.getString(0);
        }
        catch (Exception ex){
            if (acur != null) {
                acur.close();
            }
            acur = null;
        }


        return acur;
    }

    public String getval(String iIdDsr,
                         String icol) {
        database = dbHelper.getReadableDatabase();
        String aval="";
        // icol goes into the SQL text as a column name while only the id is bound; the method
        // returns "" when no row matches or the query fails.
        String columns = "SELECT  " + icol + " from " + config.rsDSR + " where IDDSR= ?" ;

        try {

            Cursor acur = database.rawQuery(columns, new String[]{iIdDsr});
            if (acur.moveToFirst()) {
                aval = acur.getString(0);
            }
            acur.close();
        }
        catch (Exception ex){

        }

        return aval;
    }

    public boolean deleteAll() {

        return database.delete(config.rsMstAr, null, null) > 0;
    }


}
