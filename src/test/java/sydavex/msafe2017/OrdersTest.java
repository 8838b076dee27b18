/*
 * Drives the sales order, canvas invoice and dropper confirmation screens end to end. Each test
 * opens a screen for a user and customer, presses its buttons or calls its page bridge by method
 * name, and feeds the JSON the page would return. It then checks the documents kept by the
 * service, rows in the local trans and mst_cust tables, the URLs loaded into the WebView, and what
 * the bridge lists. save and delete go through settle. settle first points the WebView at
 * about:blank, so any later load of another URL marks the end of the screen's asynchronous work.
 * keysReachThePage is shared with the return tests.
 */
package sydavex.msafe2017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sydavex.msafe2017.StandIns.answer;
import static sydavex.msafe2017.StandIns.bridge;
import static sydavex.msafe2017.StandIns.call;
import static sydavex.msafe2017.StandIns.rows;
import static sydavex.msafe2017.StandIns.service;
import static sydavex.msafe2017.StandIns.waitFor;
import static sydavex.msafe2017.StandIns.web;

import android.content.DialogInterface;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import sydavex.msafe2017.clsumum.DBHelper;
import sydavex.msafe2017.fragment.CreateCanvas;
import sydavex.msafe2017.fragment.CreateSJ;
import sydavex.msafe2017.fragment.CreateSO;

/** Sales order, canvas invoice and dropper confirmation, through their screens in the customer menu. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {
    /**
     * Format arguments are nodok, nopo, qty and satuan, in that order. The quotes are single so
     * the template reads as Java text; save turns them into double quotes. A nodok of New creates
     * a document, and any other number updates that document.
     */
    static final String SO = "{'nodok':'%s','nopo':'%s','tglkirim':'20170307','tipebayar':'K',"
            + "'produks':[{'id':'101','qty':'%s','satuan':'%s','nama':'Es Krim Cone Coklat'}]}";

    @Before
    public void reset() {
        StandIns.reset();
    }

    /** Field n of a record (fields joined by char 254), e.g. a saved document on the service. */
    static String field(String iRec, int n) {
        // A missing document fails here with a message instead of a NullPointerException in split.
        assertNotNull("no such record", iRec);
        // The -1 limit keeps trailing empty fields, so positions past the last non-empty field
        // still line up.
        String[] af = iRec.split("\u00fe", -1);
        // n counts from 1, and a field past the end reads as empty. For example, "x" + char 254 +
        // "y" gives y for n = 2 and empty for n = 5.
        return n <= af.length ? af[n - 1] : "";
    }

    /**
     * Presses save and feeds the page's value (JSON as WebView hands it, written with ' for ");
     * returns once the screen has shown the outcome.
     */
    static void save(Fragment iScreen, String iPageValue) {
        settle(iScreen, () -> {
            // The click starts the save, and only then is the page's value answered.
            iScreen.getView().findViewById(R.id.fabsave).performClick();
            // Replacing ' with " turns a template such as SO into valid JSON.
            answer(iScreen, iPageValue.replace('\'', '"'));
        });
    }

    /** Calls the delete bridge method iMethod(idpick, idcust) and confirms its dialog. */
    static void delete(Fragment iScreen, String iMethod, String iPick, String iCust) {
        settle(iScreen, () -> {
            // The method runs with idpick then idcust, and its confirmation is the latest dialog;
            // pressing its positive button carries out the delete.
            call(bridge(iScreen), iMethod, iPick, iCust);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        });
    }

    /**
     * Unlike Runnable, Step lets the lambdas passed to settle throw checked exceptions such as
     * JSONException.
     */
    interface Step {
        void run() throws Exception;
    }

    /** Runs iStep, then the main looper until the screen loads its next URL (every outcome of a save does). */
    static void settle(Fragment iScreen, Step iStep) {
        // Blanking first means a URL left over from an earlier step cannot satisfy the wait below.
        web(iScreen).loadUrl("about:blank");
        try {
            iStep.run();
        } catch (Exception ex) {
            // The cause is kept, so a failing step shows its own exception in the test report.
            throw new AssertionError(ex);
        }
        waitFor(() -> !lastUrl(iScreen).equals("about:blank"));
    }

    static String lastUrl(Fragment iScreen) {
        // Robolectric's WebView shadow records the last URL given to loadUrl, including
        // javascript: calls.
        return shadowOf(web(iScreen)).getLastLoadedUrl();
    }

    @Test
    public void salesOrderIsCreatedListedUpdatedAndDeleted() throws Exception {
        CreateSO aso = StandIns.open("budi", "1001", CreateSO.class);
        // This map is read again after the update and the delete, and the assertions there expect
        // it to show those later changes.
        Map<String, String> adocs = service().docs("SD.SO_Save");

        save(aso, String.format(SO, "New", "PO-1", "2", "BOX"));
        String arec = adocs.get("SO00001");
        // priced by the service: 2 BOX x 110000, 5% discount, 10% tax
        assertEquals("229900", field(arec, 36));
        // Field 57 holds the undiscounted 2 × 110000 = 220000. Field 36 is net: 220000 less 5% is
        // 209000, and 209000 plus 10% is 229900.
        assertEquals("220000", field(arec, 57));
        assertEquals("PO-1", field(arec, 12));
        // The local trans row uses sook SOOK and carries the document number and the same net
        // total as jumlah.
        assertEquals(1, rows("trans", "sook=? and idpick=? and jumlah=?", "SOOK", "SO00001", "229900"));
        // The save also leaves the customer's mst_cust row with flag 1.
        assertEquals(1, rows("mst_cust", "idCust=? and flag=?", "1001", "1"));
        // A successful save returns the screen to the list page.
        assertEquals("file:///android_asset/Html/sales-order.html", lastUrl(aso));
        // sendListSO answers with a JSON string whose "so" array holds the saved order.
        JSONObject arow = new JSONObject((String) call(bridge(aso), "sendListSO")).getJSONArray("so").getJSONObject(0);
        assertEquals("SO00001", arow.getString("idpick"));
        assertEquals("20170307", arow.getString("tglkirim"));
        // detailSO takes the customer then the document number.
        JSONObject adetail = new JSONObject((String) call(bridge(aso), "detailSO", "1001", "SO00001")).getJSONObject("detail");
        assertEquals("K", adetail.getString("tipetrans"));
        assertEquals("BOX", adetail.getJSONArray("produks").getJSONObject(0).getString("satuan"));

        // Updating with 3 PCS prices to 15675: 3 × 5000 = 15000, less 5% is 14250, plus 10% is
        // 15675.
        save(aso, String.format(SO, "SO00001", "PO-2", "3", "PCS"));
        // An update replaces the document under its number rather than adding a second one.
        assertEquals(1, adocs.size());
        assertEquals("PO-2", field(adocs.get("SO00001"), 12));
        assertEquals(1, rows("trans", "sook=? and idpick=? and jumlah=?", "SOOK", "SO00001", "15675"));

        // The delete must clear both the service's document and the local SOOK row.
        delete(aso, "deleteSO", "SO00001", "1001");
        assertTrue(adocs.isEmpty());
        assertEquals(0, rows("trans", "sook=?", "SOOK"));
    }

    @Test
    public void aSalesOrderWhosePricingFailsIsNotSaved() throws Exception {
        CreateSO aso = StandIns.open("budi", "1001", CreateSO.class);
        // the price list has no DUS unit for product 101: the service answers the pricing with an error
        save(aso, String.format(SO, "New", "PO-1", "2", "DUS"));
        // The service's error text is shown as a type 2 notification.
        assertEquals("javascript:showNotification(\"Satuan DUS tidak ada untuk produk 101\",2);", lastUrl(aso));
        // The save button stays visible after the failure.
        assertEquals(View.VISIBLE, aso.getView().findViewById(R.id.fabsave).getVisibility());
        assertTrue(service().docs("SD.SO_Save").isEmpty());
        assertEquals(0, rows("trans", "sook=?", "SOOK"));
    }

    @Test
    public void anEmptyOrRefusedSalesOrderLeavesTheForm() throws Exception {
        CreateSO aso = StandIns.open("budi", "1001", CreateSO.class);
        // fab and fabsave are the form's open and save buttons.
        View afab = aso.getView().findViewById(R.id.fab), afabsave = aso.getView().findViewById(R.id.fabsave);
        // The open button shows the form by calling displayCreateSO on the page.
        afab.performClick();
        assertEquals("javascript:displayCreateSO()", lastUrl(aso));

        // An empty string from the page is rejected locally with a type 1 notification.
        save(aso, "\"\"");
        assertEquals("javascript:showNotification('Data Tidak Boleh Kosong !!! \nPastikan Anda Telah Mengisi Produk',1);",
                lastUrl(aso));

        // a document number other than "New" is an update, which the service refuses for an unknown one
        save(aso, String.format(SO, "SO00009", "PO-1", "2", "BOX"));
        // After the refused update the form stays open: save is still shown and the open button is
        // hidden.
        assertEquals("javascript:showNotification(\"Dokumen SO00009 tidak ada\",2);", lastUrl(aso));
        assertEquals(View.VISIBLE, afabsave.getVisibility());
        assertEquals(View.GONE, afab.getVisibility());
        assertTrue(service().docs("SD.SO_Save").isEmpty());
        assertEquals(0, rows("trans", "sook=?", "SOOK"));
    }

    @Test
    public void canvasInvoiceSellsFromTheCanvasStock() throws Exception {
        CreateCanvas acv = StandIns.open("citra", "1005", CreateCanvas.class);
        // the truck carries no 202 today
        new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().delete("mst_prodsj", "idprod=?",
                new String[]{"202"});
        // With the mst_prodsj row for 202 removed, listProd offers four products and none of them
        // is 202.
        JSONArray aprods = new JSONObject((String) call(bridge(acv), "listProd")).getJSONArray("produks");
        assertEquals(4, aprods.length());
        assertFalse(aprods.toString().contains("202"));
        // Format arguments are nodok then qty. KRT is the unit the price list knows for 201, and
        // the first save swaps it for DUS.
        String ainv = "{'nodok':'%s','dokreff':'REF-1','tgltrans':'20170306','tipebayar':'T','nolpb':'LPB-1',"
                + "'produks':[{'id':'201','qty':'%s','satuan':'KRT','nama':'Susu UHT Coklat 250 ml'}]}";
        Map<String, String> adocs = service().docs("SD.Trans_Save");

        // the price list has no DUS unit for product 201: nothing is saved and the service's answer is shown
        save(acv, String.format(ainv, "New", "2").replace("KRT", "DUS"));
        assertEquals("javascript:showNotification(\"Satuan DUS tidak ada untuk produk 201\",2);", lastUrl(acv));
        assertEquals(View.VISIBLE, acv.getView().findViewById(R.id.fabsave).getVisibility());
        assertTrue(adocs.isEmpty());
        assertEquals(0, rows("trans", "sook=?", "INVOK"));

        // A valid invoice of 2 KRT is stored with qty 2 in field 42, the nolpb in field 34 and
        // 220000 in field 36.
        save(acv, String.format(ainv, "New", "2"));
        String arec = adocs.get("IN00001");
        assertEquals("2", field(arec, 42));
        assertEquals("LPB-1", field(arec, 34));
        assertEquals("220000", field(arec, 36));
        assertEquals(1, rows("trans", "sook=? and idpick=? and jumlah=?", "INVOK", "IN00001", "220000"));
        // sendListInvoice answers with an "invoice" array carrying idpick and tgltrans.
        JSONObject arow = new JSONObject((String) call(bridge(acv), "sendListInvoice")).getJSONArray("invoice").getJSONObject(0);
        assertEquals("IN00001", arow.getString("idpick"));
        assertEquals("20170306", arow.getString("tgltrans"));

        // Updating to 1 KRT halves the total to 110000 and keeps a single document.
        save(acv, String.format(ainv, "IN00001", "1"));
        assertEquals(1, adocs.size());
        assertEquals("110000", field(adocs.get("IN00001"), 36));
        assertEquals(1, rows("trans", "sook=? and jumlah=?", "INVOK", "110000"));

        // The invoice delete takes idpick then idcust, like deleteSO.
        delete(acv, "deleteInvoice", "IN00001", "1005");
        assertTrue(adocs.isEmpty());
        assertEquals(0, rows("trans", "sook=?", "INVOK"));
    }

    /** Checks the screen's key listener (back is the screen's on key down and up, other keys go to the page); returns it. */
    static View.OnKeyListener keysReachThePage(Fragment iScreen) {
        View aweb = web(iScreen);
        // View has no public getter for its OnKeyListener, so it is read through the mListenerInfo
        // and mOnKeyListener fields.
        View.OnKeyListener akeys = ReflectionHelpers.getField(ReflectionHelpers.getField(aweb, "mListenerInfo"), "mOnKeyListener");
        // Delete, enter and a letter return false on down and up, leaving them to the WebView.
        for (int akey : new int[]{KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_A}) {
            assertFalse(akeys.onKey(aweb, akey, new KeyEvent(KeyEvent.ACTION_DOWN, akey)));
            assertFalse(akeys.onKey(aweb, akey, new KeyEvent(KeyEvent.ACTION_UP, akey)));
        }
        // Back is consumed on both down and up.
        assertTrue(akeys.onKey(aweb, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(akeys.onKey(aweb, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        return akeys;
    }

    @Test
    public void salesOrderAndCanvasKeysAndTheirPre19Back() throws Exception {
        // The same checks run for the sales order screen and the canvas screen.
        for (Fragment ascreen : new Fragment[]{StandIns.open("budi", "1001", CreateSO.class),
                StandIns.open("citra", "1005", CreateCanvas.class)}) {
            View.OnKeyListener akeys = keysReachThePage(ascreen);
            View aweb = web(ascreen);
            // below API 19 the page answers back through receiveStringBackpress, on the bridge's thread
            int asdk = Build.VERSION.SDK_INT;
            // SDK_INT is forced to 18 for this one key press and restored in finally, so later
            // code sees the real level even if onKey throws.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
            try {
                akeys.onKey(aweb, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            } finally {
                ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", asdk);
            }
            // Below API 19 back asks the page with getNavigation('down19') rather than navigating
            // at once.
            assertEquals("javascript:getNavigation('down19');", lastUrl(ascreen));
            Throwable[] afault = new Throwable[1];
            // The bridge method runs on its own thread, and any throwable is captured because a
            // failure there would not fail the test.
            Thread abridge = new Thread(() -> {
                try {
                    call(bridge(ascreen), "receiveStringBackpress", "1");
                } catch (Throwable ex) {
                    afault[0] = ex;
                }
            });
            abridge.start();
            // join makes the captured fault and the WebView state final before they are checked.
            abridge.join();
            assertEquals(null, afault[0]);
            // nothing reaches the WebView from the bridge's thread; the main thread goes back in the page
            assertEquals("javascript:getNavigation('down19');", lastUrl(ascreen));
            // Running the main looper performs the work posted from the bridge's thread: the page
            // navigates back and the add button shows again.
            ShadowLooper.idleMainLooper();
            assertEquals("javascript:backNavigation()", lastUrl(ascreen));
            assertEquals(View.VISIBLE, ascreen.getView().findViewById(R.id.fab).getVisibility());
        }
    }

    @Test
    public void dropperConfirmsTheServicesDeliveryNote() throws Exception {
        CreateSJ asj = StandIns.open("dedi", "1006", CreateSJ.class);
        // For this screen sendListSO answers with an "sj" array of delivery notes from the
        // service.
        JSONArray alist = new JSONObject((String) call(bridge(asj), "sendListSO")).getJSONArray("sj");
        assertEquals(1, alist.length());
        assertEquals("SJ-1703-0001", alist.getJSONObject(0).getString("idpick"));
        assertEquals("550000", alist.getJSONObject(0).getString("nilai"));
        // the page opens the row with detailSO, and its picker offers listProd
        call(bridge(asj), "detailSO", "1006", "SJ-1703-0001");
        JSONArray aprods = new JSONObject((String) call(bridge(asj), "listProd")).getJSONArray("produks");
        assertEquals(5, aprods.length());
        // Builds lines from the first two listed products, mapping listProd's idprod, name and
        // defsat to the page's id, nama and satuan. Quantities are i + 3, so 3 and 4.
        JSONArray alines = new JSONArray();
        for (int i = 0; i < 2; i++) {
            JSONObject p = aprods.getJSONObject(i);
            alines.put(new JSONObject().put("id", p.getString("idprod")).put("nama", p.getString("name"))
                    .put("qty", String.valueOf(i + 3)).put("satuan", p.getString("defsat")));
        }
        // nodok is the delivery note's number, so the save confirms that note.
        JSONObject adoc = new JSONObject().put("nodok", "SJ-1703-0001").put("nopo", "").put("tglkirim", "20170306")
                .put("tipebayar", "T").put("produks", alines);

        // The document is already JSON with double quotes, so save's quote replacement leaves it
        // as is.
        save(asj, adoc.toString());
        String arec = service().docs("SD.SO_Save").get("SJ-1703-0001");
        // Field 41 holds the two product ids and field 44 their quantities, each joined by char
        // 253.
        assertEquals(aprods.getJSONObject(0).getString("idprod") + "\u00fd" + aprods.getJSONObject(1).getString("idprod"),
                field(arec, 41));
        assertEquals("3\u00fd4", field(arec, 44));
        assertEquals(1, rows("trans", "sook=? and idpick=?", "SOOK", "SJ-1703-0001"));
        assertEquals("file:///android_asset/Html/konfirmasi-dropper.html", lastUrl(asj));
        // Once confirmed, the note is no longer listed.
        assertEquals(0, new JSONObject((String) call(bridge(asj), "sendListSO")).getJSONArray("sj").length());

        // An empty answer is rejected and adds no document.
        save(asj, "\"\"");
        assertEquals("javascript:showNotification('Data Tidak Boleh Kosong !!! \nPastikan Anda Telah Mengisi Produk',1);",
                lastUrl(asj));
        assertEquals(1, service().docs("SD.SO_Save").size());
    }
}
