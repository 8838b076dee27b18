/*
 * Robolectric tests drive customer-menu screens through the StandIns helpers. open starts a screen
 * for a user and customer, bridge and call invoke page bridge methods by name, and answer feeds
 * back a value as the page would. rows and service() inspect the local tables and the stored
 * documents. The tests cover saving a failed call with its reason, the same save handed over from
 * another thread, and summing a customer's cash and giro into the receipts line.
 */
package sydavex.msafe2017;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static sydavex.msafe2017.StandIns.answer;
import static sydavex.msafe2017.StandIns.bridge;
import static sydavex.msafe2017.StandIns.call;
import static sydavex.msafe2017.StandIns.open;
import static sydavex.msafe2017.StandIns.rows;
import static sydavex.msafe2017.StandIns.service;
import static sydavex.msafe2017.StandIns.waitFor;
import static sydavex.msafe2017.StandIns.web;

import android.support.v4.app.Fragment;
import android.view.View;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import sydavex.msafe2017.clsumum.config;
import sydavex.msafe2017.clsumum.mvitem;
import sydavex.msafe2017.fragment.GagalCall;
import sydavex.msafe2017.fragment.ListCashCol;
import sydavex.msafe2017.fragment.ListGiroCol;
import sydavex.msafe2017.fragment.PenerimaanCust;
import sydavex.msafe2017.menu.MenuListCustomer;

/** The failed call and the customer's collections. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {

    @Before
    public void reset() {
        StandIns.reset();
    }

    @Test
    public void failedCallIsSavedWithItsReasonFlagsTheCustomerAndIsReadBack() throws Exception {
        GagalCall agc = open("budi", "1001", GagalCall.class);
        Object b = bridge(agc);
        JSONArray areasons = new JSONArray((String) call(b, "getAlasanGC"));
        // Four reasons are listed. The one at index 1 reads "02 Stok masih ada", and its code 02
        // is what the later save sends.
        assertEquals(4, areasons.length());
        assertEquals("02 Stok masih ada", areasons.getJSONObject(1).getString("kode") + " "
                + areasons.getJSONObject(1).getString("alasan"));
        // No reason is recorded yet, so ketGagalCall starts empty and returns "02" only after the
        // save.
        assertEquals("", call(b, "ketGagalCall"));

        View afab = agc.getView().findViewById(R.id.fab);
        afab.performClick();
        // An empty selection only loads the showNotification call.
        answer(agc, "\"\"");
        assertEquals("javascript:showNotification('Data Tidak Boleh Kosong !!!',1);", shadowOf(web(agc)).getLastLoadedUrl());

        afab.performClick();
        answer(agc, "\"02\"");
        // The save finishes off the main thread, so the test polls until the customer's mst_cust
        // flag reads 2.
        waitFor(() -> rows("mst_cust", "idCust=? and flag=?", "1001", "2") == 1);
        mvitem arec = new mvitem();
        arec.SetData(service().docs("[SD].[DSRCall_Save]").get("HP00001"));
        // Fields 9, 18 and 27 of the saved record hold "1703001" (the value that trans stores as
        // idrms), the customer id and the reason code.
        assertEquals("1703001 1001 02", arec.GetData(9) + " " + arec.GetData(18) + " " + arec.GetData(27));
        // One CAOK row in trans links the customer, idrms, the document number HP00001 and the
        // reason.
        assertEquals(1, rows("trans", "sook=? and idcust=? and idrms=? and idpick=? and jumlah=?", "CAOK", "1001", "1703001",
                "HP00001", "02"));
        assertEquals("02", call(b, "ketGagalCall"));
    }

    /** Below API 19 the page hands its selection to receiveStringGC on the bridge's own thread. */
    @Test
    public void aFailedCallHandedOverOnTheBridgeThreadIsSaved() throws Exception {
        GagalCall agc = open("budi", "1001", GagalCall.class);
        // Invokes receiveStringGC from a thread other than the main one. The outcome must match
        // the on-screen path: flag 2 and one CAOK row, here with reason 03.
        StandIns.callOffMain(bridge(agc), "receiveStringGC", "03");
        waitFor(() -> rows("mst_cust", "idCust=? and flag=?", "1001", "2") == 1);
        assertEquals(1, rows("trans", "sook=? and idcust=? and jumlah=?", "CAOK", "1001", "03"));
    }

    @Test
    public void collectionsSumTheCustomersSavedCashAndGiro() throws Exception {
        ListCashCol acash = open("budi", "1001", ListCashCol.class);
        MenuListCustomer amenu = (MenuListCustomer) acash.getActivity();
        // The cash save goes through ListCashCol and the giro save through ListGiroCol, reached
        // from the menu. Both are New documents for customer 1001.
        save(acash, "{'nodok':'New','total':'750000','keterangan':'','invoice':[{'id':'INV-1702-0052','tanggal':'02/13/2017',"
                + "'jmlinv':'750000','lunasi':'true','alokasi':'750000'}]}");
        save(show(amenu, ListGiroCol.class), "{'nodok':'New','jumlah':'500000','bank':'BCA','nogiro':'G-0001','ket':'',"
                + "'tgldue':'20170320','tgl':'20170306'}");
        assertEquals(1, rows("trans", "sook=? and idcust=? and jumlah=?", "CASHCOLOK", "1001", "750000"));
        assertEquals(1, rows("trans", "sook=? and idcust=? and jumlah=?", "GIROCOLOK", "1001", "500000"));
        // Another customer's cash is not his.
        config.transAdapter.createTrans("CASHCOLOK", "1002", "1703001", "", "PC00099", "99000", "", "", "", "", "");

        PenerimaanCust asum = show(amenu, PenerimaanCust.class);
        // The line is the name, cash, giro and total, joined by ~ and written with thousands
        // separators. 750,000.00 plus 500,000.00 makes 1,250,000.00, and the 99000 row for
        // customer 1002 is left out.
        assertEquals("Toko Sumber Rejeki~750,000.00~500,000.00~1,250,000.00", call(bridge(asum), "listPenerimaanCust"));
    }

    /** Opens the form, saves the page's value (quotes written as ') and waits for the list to come back. */
    private static void save(Fragment iScreen, String iPageValue) {
        // fab opens the form, fabsave asks the page for its value, and answer delivers that value.
        // This is the order the screen goes through.
        iScreen.getView().findViewById(R.id.fab).performClick();
        iScreen.getView().findViewById(R.id.fabsave).performClick();
        answer(iScreen, iPageValue.replace('\'', '"'));
        // displayForm(0) loads only once the save has finished and the list is back, so waiting
        // for it puts the caller's assertions after the background save.
        waitFor(() -> "javascript:displayForm(0);".equals(shadowOf(web(iScreen)).getLastLoadedUrl()));
    }

    private static <T extends Fragment> T show(MenuListCustomer iMenu, Class<T> iScreen) {
        // The item id is the class's index in SCREENS, as MenuListCustomer builds its items.
        // Idling the main looper lets the fragment transaction commit before findFragmentById.
        shadowOf(iMenu).clickMenuItem(Arrays.asList(MenuListCustomer.SCREENS).indexOf(iScreen));
        ShadowLooper.idleMainLooper();
        return iScreen.cast(iMenu.getSupportFragmentManager().findFragmentById(R.id.flContent));
    }
}
