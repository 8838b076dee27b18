/*
 * Checks the retur order, tukar guling and customer return screens: pricing through simulasiHarga,
 * creating, listing, detail, updating and deleting, plus refused and empty saves. PageCalls is a
 * Robolectric WebView shadow that records every loaded URL. pageCalls clears that record, runs a
 * step and waits for at least one URL, so each step's page calls can be compared in order.
 * exchange runs the sequence that retur order and tukar guling share, given the values that differ
 * between them. Records kept by the service are read back field by field with mvitem.
 */
package sydavex.msafe2017;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static sydavex.msafe2017.StandIns.answer;
import static sydavex.msafe2017.StandIns.bridge;
import static sydavex.msafe2017.StandIns.call;
import static sydavex.msafe2017.StandIns.open;
import static sydavex.msafe2017.StandIns.rows;
import static sydavex.msafe2017.StandIns.service;
import static sydavex.msafe2017.StandIns.waitFor;
import static sydavex.msafe2017.StandIns.web;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import sydavex.msafe2017.clsumum.config;
import sydavex.msafe2017.clsumum.mvitem;
import sydavex.msafe2017.fragment.CreateReturCust;
import sydavex.msafe2017.fragment.CreateReturOrder;
import sydavex.msafe2017.fragment.CreateTukarGuling;

/** Retur order, customer return and tukar guling: priced, created, listed, updated and deleted. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReturTest.PageCalls.class)
public class ReturTest {

    /** Keeps every URL a WebView loads, so each call Java makes on the page can be read. */
    @Implements(WebView.class)
    public static class PageCalls extends ShadowWebView {
        /**
         * One list per WebView shadow. pageCalls clears it before each step.
         */
        final List<String> urls = new ArrayList<String>();

        @Implementation
        @Override
        protected void loadUrl(String iUrl, Map<String, String> iHeaders) {
            // The URL is recorded before the default handling, which still keeps the last loaded
            // URL.
            urls.add(iUrl);
            super.loadUrl(iUrl, iHeaders);
        }
    }

    interface Step {
        void run() throws Exception;
    }

    @Before
    public void reset() {
        StandIns.reset();
    }

    @Test
    public void returOrderIsPricedCreatedListedUpdatedAndDeleted() throws Exception {
        // The arguments are document prefix, trans sook, service procedure, page file, bridge
        // method suffix and list key.
        exchange(open("budi", "1001", CreateReturOrder.class), "RO", "ROOK", "SD.RO_TG_Save", "retur-order",
                "ReturOrder", "returorder");
    }

    @Test
    public void tukarGulingIsPricedCreatedListedUpdatedAndDeleted() throws Exception {
        CreateTukarGuling atg = open("budi", "1001", CreateTukarGuling.class);
        // Tukar guling offers five products through listProd, starting with 101.
        JSONArray aprods = new JSONObject((String) call(bridge(atg), "listProd")).getJSONArray("produks");
        assertEquals(5, aprods.length());
        assertEquals("101", aprods.getJSONObject(0).getString("idprod"));
        exchange(atg, "TG", "TGOK", "SD.TransTG_Save", "retur", "TukarGuling", "tukarguling");
    }

    /** Retur order and tukar guling share the page data; iName completes the bridge's method names. */
    private static void exchange(Fragment iScreen, String iTipe, String iSook, String iProc, String iPage, String iName,
                                 String iKey) throws Exception {
        Object b = bridge(iScreen);
        // The returned lines alone, then the replacement lines with the difference: retur less replacement
        // (getHarga once each).
        assertEquals(asList(harga("110000", "")), pageCalls(iScreen, () -> call(b, "simulasiHarga", doc("New", "1"), "TR")));
        // Under the screen's own type, getSelisih comes first with 80000.0 (110000 − 30000,
        // written as a double). Then getHarga follows for the 30000 replacement, with that
        // difference as a second argument.
        assertEquals(asList("javascript:getSelisih('80000.0');", harga("30000", ",'80000.0'")),
                pageCalls(iScreen, () -> call(b, "simulasiHarga", doc("New", "1"), iTipe)));

        String ano = iTipe + "00001";
        // The add button opens the form before the first save.
        iScreen.getView().findViewById(R.id.fab).performClick();
        // A successful create loads the screen's list page.
        assertEquals(asList("file:///android_asset/Html/" + iPage + ".html"), pageCalls(iScreen, () -> save(iScreen, doc("New", "1"))));
        String arec = service().docs(iProc).get(ano);
        // Field 41 is the returned product, 52 the replacement, 42 the returned qty, 44 the
        // replacement qty and 47 the difference.
        assertEquals("101|102|1|10|80000", fields(arec, 41, 52, 42, 44, 47));
        // The local row keeps the whole service record along with the customer and 1703001.
        assertEquals(1, rows("trans", "sook=? and idcust=? and idrms=? and idpick=? and record=?", iSook, "1001", "1703001", ano, arec));

        JSONArray alist = new JSONObject((String) call(b, "sendList" + iName)).getJSONArray(iKey);
        assertEquals(1, alist.length());
        // List rows give the document number and tglretur.
        assertEquals(ano + " 20170306", alist.getJSONObject(0).getString("idpick") + " " + alist.getJSONObject(0).getString("tglretur"));
        JSONObject adetail = new JSONObject((String) call(b, "detail" + iName, "1001", ano)).getJSONObject("detail");
        // The detail splits the lines into prodretur and prodganti again.
        assertEquals("[101][102]", ids(adetail.getJSONArray("prodretur")) + ids(adetail.getJSONArray("prodganti")));

        call(b, "floatingBtn");
        pageCalls(iScreen, () -> save(iScreen, doc(ano, "2")));
        arec = service().docs(iProc).get(ano);
        // Only the returned qty changes, from 1 to 2.
        assertEquals("2", fields(arec, 42));
        assertEquals(1, rows("trans", "sook=? and idpick=? and record=?", iSook, ano, arec));

        // The delete and its confirmation run inside pageCalls, so the test waits for the page
        // call that ends it.
        pageCalls(iScreen, () -> {
            call(b, "delete" + iName, ano, "1001");
            confirm();
        });
        assertEquals(0, rows("trans", "sook=?", iSook));
        assertFalse(service().docs(iProc).containsKey(ano));
        // Each set once: the replacement lines are not added to the returned ones.
        assertEquals("101|102|2|10", fields(service().docs("deleted " + iProc).get(ano), 41, 52, 42, 44));
    }

    @Test
    public void returOrderAndTukarGulingKeysReachThePage() throws Exception {
        // Reuses the key check from OrdersTest on both return screens.
        OrdersTest.keysReachThePage(open("budi", "1001", CreateReturOrder.class));
        OrdersTest.keysReachThePage(open("budi", "1001", CreateTukarGuling.class));
    }

    @Test
    public void returOrderListAndDetailLeaveOutCustomerReturnsAndGiros() throws Exception {
        Object b = bridge(open("budi", "1001", CreateReturOrder.class));
        for (String asook : new String[]{"ROOK", "RTROK", "GIROCOLOK"}) {
            // Three trans rows are created under different sooks, and only the ROOK one may appear
            // below.
            config.transAdapter.createTrans(asook, "1001", "1703001", "", asook + "-1", "", "", "", "", "", "");
        }
        JSONArray alist = new JSONObject((String) call(b, "sendListReturOrder")).getJSONArray("returorder");
        assertEquals(1, alist.length());
        assertEquals("ROOK-1", alist.getJSONObject(0).getString("idpick"));
        // A document under another sook yields an empty detail object.
        assertEquals("{\"detail\":{}}", call(b, "detailReturOrder", "1001", "RTROK-1"));
        assertEquals("{\"detail\":{}}", call(b, "detailReturOrder", "1001", "GIROCOLOK-1"));
    }

    @Test
    public void refusedAndEmptyReturOrderSavesChangeNothing() throws Exception {
        CreateReturOrder aro = open("budi", "1001", CreateReturOrder.class);
        aro.getView().findViewById(R.id.fab).performClick();
        // RO00077 is unknown to the service, so the update is refused with its message.
        assertEquals(asList("javascript:showNotification(\"Dokumen RO00077 tidak ada\",2);"),
                pageCalls(aro, () -> save(aro, doc("RO00077", "1"))));
        assertEquals(View.VISIBLE, aro.getView().findViewById(R.id.fabsave).getVisibility());
        // An empty answer is refused here as a type 2 notification.
        assertEquals(asList("javascript:showNotification('Data Tidak Boleh Kosong !!!',2);"), pageCalls(aro, () -> save(aro, "\"\"")));
        assertEquals(0, rows("trans", "sook=?", "ROOK"));
        assertEquals(0, service().docs("SD.RO_TG_Save").size());
    }

    @Test
    public void customerReturnIsPricedCreatedListedUpdatedAndDeleted() throws Exception {
        CreateReturCust arc = open("budi", "1001", CreateReturCust.class);
        Object b = bridge(arc);
        // Customer return pricing takes no type, and the total 10000 for 2 PCS is passed as a
        // quoted JS string.
        assertEquals(asList("javascript:getHarga(" + JSONObject.quote(j("{'hrgtotal':'10000','hrgdetail':['10000']}")) + ");"),
                pageCalls(arc, () -> call(b, "simulasiHarga", rcDoc("New", "2"))));

        arc.getView().findViewById(R.id.fab).performClick();
        // The price list has no DUS unit for product 101: nothing is saved and the service's answer is shown.
        assertEquals(asList("javascript:showNotification(\"Satuan DUS tidak ada untuk produk 101\",2);"),
                pageCalls(arc, () -> save(arc, rcDoc("New", "2").replace("PCS", "DUS"))));
        assertEquals(View.VISIBLE, arc.getView().findViewById(R.id.fabsave).getVisibility());
        // The sum is zero only when neither a document nor a row exists.
        assertEquals(0, service().docs("SD.Trans_Save").size() + rows("trans", "sook=?", "RTROK"));
        assertEquals(asList("file:///android_asset/Html/retur.html"), pageCalls(arc, () -> save(arc, rcDoc("New", "2"))));
        String arec = service().docs("SD.Trans_Save").get("RC00001");
        // Fields: 41 product, 42 qty, 28 tipeharga, then 57 and 36 both 10000 for 2 PCS at 5000
        // each.
        assertEquals("101|2|A|10000|10000", fields(arec, 41, 42, 28, 57, 36));
        assertEquals(1, rows("trans", "sook=? and idcust=? and idpick=? and jumlah=? and record=?", "RTROK", "1001", "RC00001",
                "10000", arec));

        JSONObject arow = new JSONObject((String) call(b, "sendListRetur")).getJSONArray("retur").getJSONObject(0);
        assertEquals("RC00001 20170306 10000", arow.getString("idpick") + " " + arow.getString("tgltrans") + " " + arow.getString("jumlah"));
        JSONObject adetail = new JSONObject((String) call(b, "detailRetur", "1001", "RC00001")).getJSONObject("detail");
        assertEquals("10000 [101]", adetail.getString("totalharga") + " " + ids(adetail.getJSONArray("produks")));

        call(b, "floatingBtn");
        pageCalls(arc, () -> save(arc, rcDoc("RC00001", "3")));
        // Updating to 3 PCS gives 3 × 5000 = 15000.
        assertEquals("3|15000", fields(service().docs("SD.Trans_Save").get("RC00001"), 42, 36));
        assertEquals(1, rows("trans", "sook=? and idpick=? and jumlah=?", "RTROK", "RC00001", "15000"));

        pageCalls(arc, () -> {
            call(b, "deleteRetur", "RC00001", "1001");
            confirm();
        });
        assertEquals(0, rows("trans", "sook=?", "RTROK"));
        assertFalse(service().docs("SD.Trans_Save").containsKey("RC00001"));
        // The deleted record is kept under the deleted procedure name with its last total.
        assertEquals("15000", fields(service().docs("deleted SD.Trans_Save").get("RC00001"), 36));

        // After the delete a new return is priced again by the service.
        arc.getView().findViewById(R.id.fab).performClick();
        // One PCS prices to 5000. The new document is RC00002, not the deleted number.
        pageCalls(arc, () -> save(arc, rcDoc("New", "1")));
        assertEquals("5000", fields(service().docs("SD.Trans_Save").get("RC00002"), 36));
    }

    /**
     * The difference 80000 is totalretur 110000 less totalganti 30000, matching the pricing calls
     * above.
     */
    private static String doc(String iNodok, String iQty) {
        return j("{'nodok':'" + iNodok + "','dokreff':'INV-1702-0052','tglretur':'20170306','alasan':'Rusak','note':'',"
                + "'selisih':'80000','prodretur':[{'id':'101','nama':'Es Krim Cone Coklat','qty':'" + iQty
                + "','satuan':'BOX','harga':'110000'}],'prodganti':[{'id':'102','nama':'Es Krim Stik Vanila','qty':'10',"
                + "'satuan':'PCS','harga':'30000'}],'totalretur':'110000','totalganti':'30000'}");
    }

    private static String rcDoc(String iNodok, String iQty) {
        return j("{'nodok':'" + iNodok + "','dokreff':'INV-1702-0052','tgltrans':'20170306','tipeharga':'A','alasan':'Rusak',"
                + "'produks':[{'id':'101','nama':'Es Krim Cone Coklat','qty':'" + iQty + "','satuan':'PCS'}]}");
    }

    /**
     * Lets the JSON above be written with ' inside Java strings.
     */
    private static String j(String iText) {
        return iText.replace('\'', '"');
    }

    private static String harga(String iTotal, String iSelisih) {
        // Gives the expected getHarga call: the JSON is wrapped in single quotes and iSelisih is
        // appended as is, for example ",'80000.0'".
        return "javascript:getHarga('" + j("{'hrgtotal':'" + iTotal + "','hrgdetail':['" + iTotal + "']}") + "'" + iSelisih + ");";
    }

    /** Runs iStep and waits for the page calls it ends in (the worker threads post them). */
    private static List<String> pageCalls(Fragment iScreen, Step iStep) throws Exception {
        // Shadow.extract returns the PageCalls instance behind this screen's WebView.
        List<String> aurls = ((PageCalls) Shadow.extract(web(iScreen))).urls;
        aurls.clear();
        iStep.run();
        waitFor(() -> !aurls.isEmpty());
        // URLs arriving after the first are kept if already recorded, and the copy stops later
        // additions from changing the returned list.
        return new ArrayList<String>(aurls);
    }

    private static void save(Fragment iScreen, String iPageValue) {
        // Unlike OrdersTest's save, this does not wait; pageCalls does the waiting.
        iScreen.getView().findViewById(R.id.fabsave).performClick();
        answer(iScreen, iPageValue);
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Field numbers count from 1, and a missing field yields an empty entry between the bars.
     */
    private static String fields(String iRecord, int... iFields) {
        mvitem amv = new mvitem();
        amv.SetData(iRecord);
        List<String> aout = new ArrayList<String>();
        for (int f : iFields) {
            aout.add(amv.GetData(f));
        }
        return String.join("|", aout);
    }

    private static String ids(JSONArray iLines) throws Exception {
        List<String> aids = new ArrayList<String>();
        for (int i = 0; i < iLines.length(); i++) {
            aids.add(iLines.getJSONObject(i).getString("id"));
        }
        // List's toString gives bracketed ids, so one line reads [101].
        return aids.toString();
    }
}
