/*
 * Creates and maintains the app's local SQLite schema through SQLiteOpenHelper. The constructor
 * names the database file and schema version. Android then calls onCreate the first time the file
 * is opened, which builds every table under names taken from config. It calls onUpgrade when the
 * stored version is lower than version, which drops those tables and rebuilds them. clearAll
 * empties one table through a writable connection kept in the db field and opened on its first
 * call.
 */
package sydavex.msafe2017.clsumum;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

    /**
     * File name given to SQLiteOpenHelper; changing it makes the app open a separate, empty
     * database instead of the existing one.
     */
    public static final String New_DB_NAME = "msafe20178";
    public static final String old_DB_NAME = "msafe2";
    /**
     * The number is stored in the database file, and opening a file stored with a lower number
     * runs onUpgrade, so raising it wipes local data on every updated device.
     */
    public static final int version = 4;
    /**
     * Connection cached for clearAll only; onCreate and onUpgrade use the db parameter they
     * receive, which shadows this field.
     */
    private SQLiteDatabase db;
    Context _context;

    public DBHelper(Context context) {
        super(context, New_DB_NAME, null, version);
        this._context = context;
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // If any statement throws, the exception is printed and passed on, so SQLiteOpenHelper
        // rolls the creation back and commits no schema version.
        try {
            db.execSQL("create table " + config.rsMstProd + " (idprod integer primary key, name text  null, qty text  null, " +
                    "fastkey text  null, divisi text  null, defsat text  null " +
                    ", issj text  null ,satall text   ); ");

            // Same columns as rsMstProd, so both product tables take rows of the same shape.
            db.execSQL("create table " + config.rsMstProdSJ + " (idprod integer primary key, name text  null, qty text  null, " +
                    "fastkey text  null, divisi text  null, defsat text  null " +
                    ", issj text  null,satall text   ); ");

            db.execSQL("create table " + config.rsMstAr + " (id_ar text primary key, tglar text  null, " +
                    "idtoko text  null, doc_reff text  null, invoice text  null, " +
                    "saldo text  null, payee text  null " +
                    "" + "); ");

            db.execSQL("create table " + config.rsDSR + " (IDDSR integer primary key, KMawal text  null, KMakhir text  null, " +
                    "JamAwal text  null, JamAkhir text  null,Bbm text  null,Parkir text  null,Tol text  null,Repair text  null,Bongkar text  null,NoteExp text  null); ");

            // Besides the key, urutan, jmltop and Bolehgr are the only integer columns; lat and
            // lon are kept as text.
            db.execSQL("create table " + config.rsMstCust + " (idCust integer primary key, nama text  null, " +
                    "alamat text  null, flag text  null," +
                    " ket text  null, frezer text  null, dsr text  null, iddsr text  null," +
                    " urutan integer  null,jmltop integer null ,Bolehgr integer null" +
                    ",lat text  null, lon text  null" +
                    " ); ");

            // No primary key here, so one IDCust may have many rows and duplicate rows are
            // accepted.
            db.execSQL("create table " + config.rsAset + " (IDCust integer, idaset text  null, Desk text  null); ");

            db.execSQL("create table " + config.rsAllCust + " (idCust integer primary key, nama text  null, " +
                    "alamat text  null, " +
                    " urutan integer  null,jmltop integer null," +
                    " Bolehgr integer null ,flag text  null, lat text  null, lon text  null ); ");

            db.execSQL("create table " + config.rsSO +
                    " (_id integer primary key autoincrement, sook text  null, idcust text  null, idrms text  null, idcounter text  null, idpick text  null" +
                    ", jumlah text  null, nettoDasar text  null, tipeSimpan text  null, location text  null, record text  null, ket text  null); ");

            db.execSQL("create table " + config.rsHistJuallastbulan + " (IDCust integer, lastbulan text  null, totpenj text  null); ");

            db.execSQL("create table " + config.rsHistJualNbulan + " (IDCust integer, nbulan text  null, totpenj text  null); ");

            // One row per tipedata key; a second insert with the same key violates the primary
            // key.
            db.execSQL("create table " + config.rsShared + " (tipedata text primary key, nilai  text  null); ");

            db.execSQL("create table " + config.rsKtpcust + " (idcust integer primary key, nikpj text  null, nama text  null, fotoktp text  null); ");

            // Column order _id, idConfig, name puts name at cursor index 2 for a query that
            // returns all columns.
            db.execSQL("create table " + config.rsConfig +
                    " (_id integer primary key autoincrement, idConfig text  null, name text  null); ");

            db.execSQL("create table " + config.rsAlasan +
                    " (_id integer primary key autoincrement, kode text  null, alasan text  null);");


        } catch (Exception ex) {
            System.out.print(ex.toString());
            throw ex;
        }
    }

    /**
     * Passing null as the where clause deletes every row while keeping the table and its schema.
     */
    public void clearAll(String iNamaTable) {
        if (db == null) {
            // The first call opens the database, which may itself run onCreate or onUpgrade.
            db = getWritableDatabase();
        }
        db.delete(iNamaTable, null, null);
    }


    /**
     * Drops and rebuilds every table that onCreate creates, so local data is lost on upgrade.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {



        // Covers the same fourteen tables onCreate builds, and IF EXISTS lets a drop succeed even
        // when a table was never created. A table added to onCreate needs a drop here too, or its
        // create table statement fails on upgrade.
        db.execSQL("DROP TABLE IF EXISTS " + config.rsAset);
        db.execSQL("DROP TABLE IF EXISTS " + config.rsConfig);

        db.execSQL("DROP TABLE IF EXISTS " + config.rsMstCust);
        db.execSQL("DROP TABLE IF EXISTS " + config.rsMstProd);
        db.execSQL("DROP TABLE IF EXISTS " + config.rsSO);
        db.execSQL("DROP TABLE IF EXISTS " + config.rsDSR);

        db.execSQL("DROP TABLE IF EXISTS " + config.rsAllCust);
        db.execSQL("DROP TABLE IF EXISTS " + config.rsAlasan);

        db.execSQL("DROP TABLE IF EXISTS " + config.rsMstProdSJ);
        db.execSQL("DROP TABLE IF EXISTS " + config.rsMstAr);
        db.execSQL("DROP TABLE IF EXISTS " + config.rsHistJuallastbulan);
        db.execSQL("DROP TABLE IF EXISTS " + config.rsHistJualNbulan);
        db.execSQL("DROP TABLE IF EXISTS " + config.rsShared);
        db.execSQL("DROP TABLE IF EXISTS " + config.rsKtpcust);

        // Runs inside the same upgrade transaction, so a failing create rolls back the drops as
        // well.
        onCreate(db);
    }
}
