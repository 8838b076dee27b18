/*
 * Keeps asset rows linked to customers in the table named by config.rsAset, each row holding a
 * customer id, an asset id and a description. Rows are added with createAset, rewritten per
 * customer with updateAset, and read either as a cursor of one customer's rows or as the asset id
 * for one customer and description. open() must be called first because it creates the handle the
 * other methods share.
 */
package sydavex.msafe2017.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import sydavex.msafe2017.clsumum.DBHelper;
import sydavex.msafe2017.clsumum.config;

public class AsetAdapter {

        public static final String _IdAset = "idaset";
        public static final String _Desk = "Desk";
        public static final String _idCust = "IDCust";

        private DBHelper dbHelper;

        private SQLiteDatabase database;

        private Context context;

        public AsetAdapter(Context ctx)
        {
            context = ctx;
        }

        public AsetAdapter open() throws SQLException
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
         * Inserts a new asset row.
         *
         * @return rowId or -1 if failed
         */
        public long createAset(
                                String iIdCust,
                                String iIdAset,
                                String iDesk
        ) {
            ContentValues initialValues = createContentValues(iIdCust, iIdAset, iDesk);
            return database.insert(config.rsAset, null, initialValues);
        }

    /**
     * Updates the asset rows of the customer.
     *
     * @return true if at least one row was updated
     */
    public Boolean updateAset(
            String iIdCust,
            String iIdAset,
            String iDesk
    ) {
        // All three columns are rewritten, including the customer id, so every row of that
        // customer ends up with the same asset id and description.
        ContentValues updateValues = createContentValues(iIdCust, iIdAset, iDesk);

        return database.update(config.rsAset, updateValues,
                _idCust + " = ?", new String[]{String.valueOf(iIdCust)}) > 0;
    }


        public Cursor getAset(String iIdCust){
            database = dbHelper.getReadableDatabase();

            // Unlike most readers in this package, an empty result still comes back as an open
            // cursor positioned before the first row; null is returned only when the query itself
            // throws.
            String columns = "SELECT  * from " + config.rsAset + " where " +  _idCust + "= ?"
                    ;

            Cursor acur = null;

            try {

                acur = database.rawQuery(columns, new String[]{iIdCust});
            }
            catch (Exception ex){
                acur = null;
            }
            return acur;
        }

    public String getAset(String iIdCust,
                          String iDesk) {
        database = dbHelper.getReadableDatabase();
        String aval="";
        String columns = "SELECT  * from "
                + config.rsAset
                + " where " +  _idCust + " = ?"
                + " and " + _Desk + " = ?";
        try {
            Cursor acur = database.rawQuery(columns, new String[]{iIdCust, iDesk});
            if (acur.moveToFirst()) {
                // getColumnIndex gives -1 when there is no idaset column, and the exception that
                // follows is swallowed; the method then returns "", just as it does when no row
                // matches both customer and description.
                aval = acur.getString(acur.getColumnIndex(_IdAset));
            }
            acur.close();
        }
        catch (Exception ex){

        }

        return aval;
    }

        public boolean deleteAll() {
            // Clears the whole table, not just one customer's rows; true only if something was
            // deleted.
            return database.delete(config.rsAset, null, null) > 0;
        }

        private ContentValues createContentValues(String iIdCust,
                                                  String iIdAset,
                                                  String iDesk) {
            ContentValues values = new ContentValues();
            values.put(_idCust, iIdCust);
            values.put(_IdAset, iIdAset);
            values.put(_Desk, iDesk);


            return values;
        }
    }
