package sydavex.msafe2017.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import sydavex.msafe2017.clsumum.DBHelper;
import sydavex.msafe2017.clsumum.config;

/**
 * Wraps the config key/value table config.rsConfig; open() must be called first.
 */
public class ConfigAdapter {
    public static final String KEY_ROWID = "_id";
    public static final String _idConfig = "idConfig";
    public static final String _name = "name";

    private DBHelper dbHelper;

    private SQLiteDatabase database;

    private Context context;

    public ConfigAdapter(Context ctx)
    {
        context = ctx;
    }

    public ConfigAdapter open() throws SQLException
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
     * Inserts a new config row.
     *
     * @return rowId or -1 if failed
     */
    public long createConfig(String idConfig, String name) {
        ContentValues initialValues = createContentValues(idConfig, name);
        return database.insert(config.rsConfig, null, initialValues);
    }

    /**
     * Return a Cursor over all rows of the config table
     */

    public Cursor fetchAllConfig() {

        database = dbHelper.getReadableDatabase();
        Cursor c = database.query(config.rsConfig, null,
                null, null, null, null, null);

        return c;

    }

    public Cursor getConfigBy(String iIsi) {
        database = dbHelper.getReadableDatabase();
        String columns = "SELECT " + KEY_ROWID + ", " + _idConfig + ", " + _name +" from " + config.rsConfig
                + " where " + _idConfig
                + " =?"
                ;
        Cursor acur = null;
        try{

            acur = database.rawQuery(columns, new String[]{iIsi});

            acur.moveToFirst();
            // Throws on no match, so getConfigBy returns null when the idConfig is absent;
            // updateConfig relies on this.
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

    public Cursor getConfigByIdRute(String iIdRute, String iIsi) {
        database = dbHelper.getReadableDatabase();
        String columns = "SELECT " + KEY_ROWID + ", " + _idConfig + ", " + _name +" from " + config.rsConfig
                + " where " + _idConfig
                + " =?"
                + " and " + _name
                + " =?"

                ;

        Cursor acur = null;
        try{

            // Argument order matches the SQL: iIsi binds to idConfig and iIdRute to name.
            acur = database.rawQuery(columns, new String[]{iIsi, iIdRute});

            acur.moveToFirst();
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
    /**
     * Return a Cursor positioned at the given row of the matching config entries
     */
    public Cursor getConfigByRow(int iRow, String iCol, String iIsi) {

        database = dbHelper.getReadableDatabase();

        // iCol is concatenated into the SQL and must be a real column name.
        String columns = "SELECT " + KEY_ROWID + ", " + _idConfig + ", " + _name +" from " + config.rsConfig
                + " where "
                + iCol
                + " =?";

        Cursor acur = database.rawQuery(columns, new String[]{iIsi});

        try {
            // moveToPosition returns false for an out-of-range row rather than throwing, so the
            // cursor is still returned, positioned outside the rows.
            acur.moveToPosition(iRow);

        }
        catch (Exception ex){
            acur = null;
        }
        return acur;
    }

    /**
     * Update the config row
     *
     * @param rowId
     * @param idConfig
     * @param name
     * @return true if the row was successfully updated, false otherwise
     */
    public boolean updateConfig(long rowId, String idConfig,
                               String name) {
        ContentValues updateValues = createContentValues(idConfig, name);

        return database.update(config.rsConfig, updateValues,
                KEY_ROWID + "=" + rowId, null) > 0;
    }

    // Updates the entry with this idConfig, or inserts it if it does not exist yet
    public boolean updateConfig(String idConfig,
                                String name) {
        ContentValues updateValues = createContentValues(idConfig, name);
        // Acts as an upsert: a null cursor means no row exists, so a new row is inserted.
        Cursor acur = this.getConfigBy(idConfig);
        Boolean aval = false;
        if (acur == null) {
            this.createConfig(idConfig, name);
            // Reports true even though the insert result (-1 on failure) is ignored.
            aval = true;
        } else {
            acur.close();
            aval =
                    database.update(config.rsConfig, updateValues, _idConfig + "=?", new String[]{idConfig}) > 0;
        }

        return aval;

    }

    /**
     * Delete the config row with the given rowId
     *
     * @param rowId id of the row to delete
     * @return true if deleted, false otherwise
     */
    public boolean deleteRow(long rowId) {
        // rowId is a long, so concatenating it cannot inject text.
        return database.delete(config.rsConfig, KEY_ROWID + "=" + rowId, null) > 0;
    }

    public boolean deleteAll() {

        return database.delete(config.rsConfig, null, null) > 0;
    }

    public boolean deleteconfig(String iIdconfig) {
        return database.delete(config.rsConfig, _idConfig + "=?", new String[]{String.valueOf(iIdconfig)}) > 0;
    }

    private ContentValues createContentValues(String idConfig,
                                              String name) {

        ContentValues values = new ContentValues();
        values.put(_idConfig, idConfig);
        values.put(_name, name);

        return values;
    }
}
