/*
 * Logs users in through StandIns.login and checks what lands in the local tables, the status text
 * and the main menu's visibility. It covers budi's DSR load, a rebuild from an older schema
 * version, date formatting, refusals, other users' loads and how a later login replaces earlier
 * customers. Row counts come from rows(table, where, args).
 */
package sydavex.msafe2017;

import static org.junit.Assert.assertEquals;
import static sydavex.msafe2017.StandIns.rows;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sydavex.msafe2017.clsumum.DBHelper;
import sydavex.msafe2017.clsumum.config;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void reset() {
        StandIns.reset();
    }

    @Test
    public void loginLoadsTheDsrIntoTheLocalTables() {
        MainActivity aact = StandIns.login("budi");
        assertEquals("DSR 1703001, 4 customer", StandIns.status(aact));
        assertEquals(View.VISIBLE, aact.findViewById(R.id.mainmenu).getVisibility());
        assertEquals("1703001", config.myDSR.get_noDSR());
        assertEquals("JKT", config.soff);
        // Customer 1004 is stored with lat 0, jmltop 0 and Bolehgr 1, the values the list and
        // route screens later read for it.
        assertEquals(1, rows("mst_cust", "idCust=? and lat=? and jmltop=? and Bolehgr=?", "1004", "0", "0", "1"));
        assertEquals(7, rows("mst_allcust", null));
        assertEquals(5, rows("mst_prod", null));
        assertEquals(4, rows("mst_alasan", null));
        assertEquals(2, rows("mst_ar", "idtoko=?", "1001"));
        assertEquals(4, rows("mst_aset", null));
        assertEquals(2, rows("mst_histjualbulan", "IDCust=?", "1001"));
    }

    @Test
    public void anInstallWithAnOlderSchemaIsRebuiltAndLoadsTheDsr() {
        DBHelper ahelper = new DBHelper(RuntimeEnvironment.getApplication());
        // The stored schema version is lowered by one and the helper closed, so the next open sees
        // an older version before login runs.
        ahelper.getWritableDatabase().setVersion(DBHelper.version - 1);
        ahelper.close();
        MainActivity aact = StandIns.login("budi");
        assertEquals("DSR 1703001, 4 customer", StandIns.status(aact));
        assertEquals(1, rows("mst_dsr", "IDDSR=?", "1703001"));
        assertEquals(7, rows("mst_allcust", null));
        assertEquals(4, rows("mst_alasan", null));
    }

    @Test
    public void theDsrDateIsShownLongAndAnOddDateAsStored() {
        StandIns.login("budi");
        // With an empty argument Tglparse gives the DSR's date in long form. A date it does not
        // format comes back as passed.
        assertEquals("06 March 2017", config.Tglparse(""));
        assertEquals("06 Mar 2017", config.myDSR.Get_TglDSRFormat());
        assertEquals("2017-03-06", config.Tglparse("2017-03-06"));
    }

    @Test
    public void refusesAnUnknownUserAndAnOutdatedVersion() {
        assertEquals("User nobody tidak terdaftar", StandIns.status(StandIns.login("nobody")));
        MainActivity aact = StandIns.login("eko");
        assertEquals("Versi aplikasi harus di update ke 1.0.15", StandIns.status(aact));
        // A refused login hides the main menu and writes no customers.
        assertEquals(View.GONE, aact.findViewById(R.id.mainmenu).getVisibility());
        assertEquals(0, rows("mst_cust", null));
    }

    @Test
    public void canvasLoadsItsStockAndDropperItsDeliveryNotes() {
        StandIns.login("citra");
        // citra's login also fills mst_prodsj, alongside the same five products.
        assertEquals(5, rows("mst_prodsj", null));
        assertEquals(5, rows("mst_prod", null));
        StandIns.login("dedi");
        assertEquals(2, rows("trans", "sook=? and idrms=?", "SJNOK", "1703003"));
        assertEquals(1, rows("trans", "sook=? and idpick=? and idcust=?", "SJNOK", "SJ-1703-0001", "1006"));
        // After dedi's login mst_cust holds only DSR 1703003's two customers, so citra's customers
        // from the earlier login are gone.
        assertEquals(2, rows("mst_cust", "iddsr=?", "1703003"));
        assertEquals(0, rows("mst_cust", "iddsr<>?", "1703003"));
    }

    @Test
    public void aCustomerCarriedOverToTheNextDsrStays() {
        StandIns.login("budi");
        StandIns.login("citra");
        assertEquals(2, rows("mst_cust", "iddsr=?", "1703002"));
        // 1003 is on both budi's and citra's routes yet ends with one row, now under citra's DSR.
        assertEquals(1, rows("mst_cust", "idCust=?", "1003"));
    }
}
