/*
 * Tests the main menu's extra call, expense, OTC request and receipt report screens, plus the
 * customer search and map screens that the profile and location pages start. Its static helpers
 * are shared with the other screen tests: fromMenu and started turn a requested intent into a
 * running activity, pressYes answers the latest alert, and idDialogWorkers counts live
 * IDcustomer_Dialog threads so a test can wait for them to end. field reads a position of a record
 * the app sent to the service, and byId finds a page row by _id. Background work is awaited with
 * waitFor before its results are read.
 */
package sydavex.msafe2017;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sydavex.msafe2017.StandIns.bridge;
import static sydavex.msafe2017.StandIns.call;
import static sydavex.msafe2017.StandIns.callOffMain;
import static sydavex.msafe2017.StandIns.login;
import static sydavex.msafe2017.StandIns.open;
import static sydavex.msafe2017.StandIns.rows;
import static sydavex.msafe2017.StandIns.service;
import static sydavex.msafe2017.StandIns.waitFor;
import static sydavex.msafe2017.StandIns.web;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import sydavex.msafe2017.clsumum.config;
import sydavex.msafe2017.fragment.LokasiCust;
import sydavex.msafe2017.fragment.MastercustProfile;
import sydavex.msafe2017.menu.DsrExpense;
import sydavex.msafe2017.menu.ExtraCall;
import sydavex.msafe2017.menu.IDcustomer_Dialog;
import sydavex.msafe2017.menu.ReportPenerimaan;
import sydavex.msafe2017.menu.RequestOTC;

/** The main menu's screens and the search and map screens the customer screens start. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

    @Before
    public void reset() {
        StandIns.reset();
    }

    /** Presses a main-menu button of the launcher and starts the screen it asks for. */
    static <T extends Activity> T fromMenu(MainActivity iMain, int iButton, Class<T> iScreen) {
        // The click must ask for iScreen. The activity is then built from that same intent, so the
        // extras the menu put on it reach the new screen.
        iMain.findViewById(iButton).performClick();
        Intent anext = shadowOf(iMain).getNextStartedActivity();
        assertEquals(iScreen.getName(), anext.getComponent().getClassName());
        return Robolectric.buildActivity(iScreen, anext).setup().get();
    }

    /** Starts the activity a screen of the customer menu asked for. */
    static <T extends Activity> T started(Activity iFrom, Class<T> iScreen) {
        Intent anext = shadowOf(iFrom).getNextStartedActivity();
        assertEquals(iScreen.getName(), anext.getComponent().getClassName());
        return Robolectric.buildActivity(iScreen, anext).setup().get();
    }

    static void pressYes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Worker threads of IDcustomer_Dialog that are still alive. */
    static long idDialogWorkers() {
        // Counts threads whose stack has any frame from IDcustomer_Dialog or its nested classes,
        // since startsWith also matches names such as IDcustomer_Dialog$1.
        return Thread.getAllStackTraces().values().stream().filter(st -> java.util.Arrays.stream(st)
                .anyMatch(f -> f.getClassName().startsWith(IDcustomer_Dialog.class.getName()))).count();
    }

    /** Field n (1-based) of a record as the app sends it. */
    static String field(String iRecord, int n) {
        // A limit of -1 keeps trailing empty fields, so positions hold for any record. For
        // example, field(rec, 2) is index 1.
        return iRecord.split("\u00fe", -1)[n - 1];
    }

    static String lastUrl(Object iScreen) {
        String aurl = shadowOf(web(iScreen)).getLastLoadedUrl();
        // Gives "" before any page has loaded, so callers can use startsWith and endsWith without
        // a null check.
        return aurl == null ? "" : aurl;
    }

    static JSONObject byId(JSONArray iRows, String iId) throws Exception {
        for (int i = 0; i < iRows.length(); i++) {
            // Linear search on "_id". It throws AssertionError when the row is absent.
            if (iRows.getJSONObject(i).getString("_id").equals(iId)) return iRows.getJSONObject(i);
        }
        throw new AssertionError("no row " + iId);
    }

    @Test
    public void extraCallAddsACustomerToTheRoute() throws Exception {
        Object abridge = bridge(fromMenu(login("budi"), R.id.btnextracall, ExtraCall.class));
        JSONArray acusts = new JSONObject((String) call(abridge, "sendJSONtoHtml")).getJSONArray("custs");
        // The extra call page lists all seven customers, not just the four on the route.
        assertEquals(7, acusts.length());
        JSONObject c = byId(acusts, "1007");
        // the page's "id~nama~alamat~urutan~top~bolehgr" from the row
        callOffMain(abridge, "MenuListCust", c.getString("_id") + "~" + c.getString("nama") + "~" + c.getString("alamat")
                + "~" + c.getString("urutan") + "~" + c.getString("jmltop") + "~" + c.getString("Bolehgr"));
        // Adding the customer asks twice, and both alerts are answered yes.
        pressYes();
        pressYes();
        // 1007 joins mst_cust under budi's DSR with the row's urutan, top and Bolehgr, and
        // mst_allcust marks it with flag 1.
        assertEquals(1, rows("mst_cust", "idCust=? and nama=? and iddsr=? and dsr=? and urutan=? and jmltop=? and Bolehgr=?",
                "1007", "Agen Sentosa", "1703001", "dsr", "7", "30", "1"));
        assertEquals(1, rows("mst_allcust", "idCust=? and flag=?", "1007", "1"));
        assertTrue(((String) call(abridge, "sendExtraCall")).contains("1007~"));
        // Ncust now reads "1~7": the added customer and the seven listed.
        assertEquals("1~7", call(abridge, "Ncust"));
    }

    @Test
    public void dsrExpenseSavesAndReadsBack() throws Exception {
        MainActivity amain = login("budi");
        DsrExpense aexp = fromMenu(amain, R.id.btndsrexpense, DsrExpense.class);
        JSONObject aform = new JSONObject().put("jamawal", "07:30").put("jamakhir", "17:15").put("kmawal", "12000")
                .put("kmakhir", "12085").put("bbm", "50000").put("parkir", "5000").put("servis", "25000")
                .put("muat", "10000").put("travel", "15000").put("keterangan", "Tol dalam kota");
        call(bridge(aexp), "receiveFromaAndro1", aform.toString());
        // The save ends with a showNotification call in the page. Its second argument is 0 on
        // success, and 1 and 2 appear for the refused forms.
        waitFor(() -> lastUrl(aexp).startsWith("javascript:showNotification"));
        assertEquals("javascript:showNotification('Data telah disimpan',0);", lastUrl(aexp));

        // The service keeps the expense record under the DSR number. The date is field 2 and the
        // vehicle number field 17, neither taken from the form.
        String arec = service().docs("[SD].[DSR_Pst]").get("1703001");
        assertEquals("03/06/2017", field(arec, 2));
        assertEquals("B 1234 TMJ", field(arec, 17));
        assertEquals("07:30", field(arec, 18));
        assertEquals("17:15", field(arec, 19));
        assertEquals("Tol dalam kota", field(arec, 23));
        assertEquals("12000", field(arec, 24));
        assertEquals("12085", field(arec, 25));
        // Fields 30 to 34 take bbm, parkir, servis, muat and travel in that order.
        assertEquals("50000~5000~25000~10000~15000", String.join("~", field(arec, 30), field(arec, 31),
                field(arec, 32), field(arec, 33), field(arec, 34)));
        // Locally, travel goes to Tol, servis to Repair and muat to Bongkar.
        assertEquals(1, rows("mst_dsr", "IDDSR=? and Bbm=? and Parkir=? and Tol=? and Repair=? and Bongkar=? and NoteExp=?",
                "1703001", "50000", "5000", "15000", "25000", "10000", "Tol dalam kota"));

        Object aagain = bridge(fromMenu(amain, R.id.btndsrexpense, DsrExpense.class));
        // Reopening the screen reads back exactly the form that was saved.
        assertEquals(aform.toString(), new JSONObject((String) call(aagain, "getAndro1")).toString());
    }

    @Test
    public void dsrExpenseRefusesAnEmptyOrIncompleteForm() throws Exception {
        DsrExpense aexp = fromMenu(login("budi"), R.id.btndsrexpense, DsrExpense.class);
        call(bridge(aexp), "receiveFromaAndro1", "");
        // An empty form is answered at once, so idling the looper is enough. The incomplete one
        // needs waitFor.
        ShadowLooper.idleMainLooper();
        assertTrue(lastUrl(aexp).endsWith("',1);"));
        call(bridge(aexp), "receiveFromaAndro1", "{\"jamawal\":\"07:30\",\"bbm\":\"50000\"}");
        waitFor(() -> lastUrl(aexp).endsWith(",2);"));
        assertTrue(service().docs("[SD].[DSR_Pst]").isEmpty());
        // Neither form reaches the service or fills any expense column of mst_dsr.
        assertEquals(0, rows("mst_dsr", "Bbm is not null"));
    }

    @Test
    public void requestOtcReadsAndUpdatesTheDsrsRequest() throws Exception {
        Object abridge = bridge(fromMenu(login("citra"), R.id.btnrequestotc, RequestOTC.class));
        // sendOTC gives id~amount~count~note of the DSR's existing request.
        assertEquals("OTC-1703-0001~500000~2~Toko baru di rute kanvas", call(abridge, "sendOTC"));
        // The leading empty id keeps the existing request's number, OTC-1703-0001, which the saved
        // record is keyed by.
        call(abridge, "saveOTC", "~750000~3~Tambah outlet baru");
        // The REQOTCOK row is the last step of the save, so its presence means the record is in
        // place.
        waitFor(() -> rows("trans", "sook=?", "REQOTCOK") > 0);
        String arec = service().docs("SD.MSAFE_Save").get("OTC-1703-0001");
        assertEquals("1703002", field(arec, 1));
        // Fields 2 to 4 take the new amount, count and note, and field 7 the DSR date.
        assertEquals("750000~3~Tambah outlet baru~03/06/2017",
                String.join("~", field(arec, 2), field(arec, 3), field(arec, 4), field(arec, 7)));
        assertEquals(1, rows("trans", "sook=? and idrms=? and idpick=?", "REQOTCOK", "1703002", "OTC-1703-0001"));
        assertEquals("OTC-1703-0001~750000~3~Tambah outlet baru", call(abridge, "sendOTC"));
    }

    @Test
    public void requestOtcWithoutARequestReadsEmptyAndTheFirstSaveIsNumbered() throws Exception {
        Object abridge = bridge(fromMenu(login("budi"), R.id.btnrequestotc, RequestOTC.class));
        // With no request all four fields are empty.
        assertEquals("~~~", call(abridge, "sendOTC"));
        // The first save numbers the request TREQ00001 and uses that number for both the local row
        // and the service record.
        call(abridge, "saveOTC", "~250000~1~");
        waitFor(() -> rows("trans", "sook=?", "REQOTCOK") > 0);
        assertEquals(1, rows("trans", "sook=? and idrms=? and idpick=?", "REQOTCOK", "1703001", "TREQ00001"));
        assertTrue(service().docs("SD.MSAFE_Save").containsKey("TREQ00001"));
        assertEquals("TREQ00001~250000~1~", call(abridge, "sendOTC"));
    }

    @Test
    public void reportSumsTheDsrsCashGiroOrdersAndReturns() throws Exception {
        MainActivity amain = login("budi");
        // as ListCashCol, ListGiroCol, CreateSO and CreateReturCust store them
        config.transAdapter.createTrans("CASHCOLOK", "1001", "1703001", "", "PC00001", "750000", "", "", "", "", "Lunas");
        config.transAdapter.createTrans("CASHCOLOK", "1002", "1703001", "", "PC00002", "125000.5", "", "", "", "", "");
        config.transAdapter.createTrans("GIROCOLOK", "1003", "1703001", "", "PG00001", "2250000", "", "", "", "", "");
        config.transAdapter.createTrans("SOOK", "1001", "1703001", "", "SO00001", "1,234,567.5", "", "", "", "", "");
        config.transAdapter.createTrans("SOOK", "1002", "1703001", "", "SO00002", "99000", "", "", "", "", "");
        config.transAdapter.createTrans("RTROK", "1003", "1703001", "", "RC00001", "12000", "", "", "", "", "");
        // another DSR's collection is not this day's
        config.transAdapter.createTrans("CASHCOLOK", "1005", "1703002", "", "PC00003", "500000", "", "", "", "", "");
        Object abridge = bridge(fromMenu(amain, R.id.btnreportpenerimaan, ReportPenerimaan.class));
        // Reading the reply: cash 750,000 + 125,000.50 = 875,000.50; giro 2,250,000.00; their sum
        // 3,125,000.50 comes second; orders 1,234,567.5 + 99,000 = 1,333,567.50 over 2; returns
        // 12,000.00 over 1. The 1703002 collection is left out.
        assertEquals("N~3,125,000.50~875,000.50~2,250,000.00~1,333,567.50~2~12,000.00~1",
                call(abridge, "sendReportPenerimaan"));
    }

    @Test
    public void canvasReportCountsItsInvoicesAsOrders() throws Exception {
        MainActivity amain = login("citra");
        config.transAdapter.createTrans("INVOK", "1003", "1703002", "", "IN00001", "550000", "", "", "", "", "");
        config.transAdapter.createTrans("SOOK", "1005", "1703002", "", "SO00001", "99000", "", "", "", "", "");
        Object abridge = bridge(fromMenu(amain, R.id.btnreportpenerimaan, ReportPenerimaan.class));
        // For citra the first field is K, and the INVOK invoice of 550,000 counts as her one order
        // while her SOOK row is not counted.
        assertEquals("K~0.00~0.00~0.00~550,000.00~1~0.00~0", call(abridge, "sendReportPenerimaan"));
    }

    @Test
    public void customerIdSearchFillsTheChosenProfile() throws Exception {
        MastercustProfile aprof = open("budi", "1001", MastercustProfile.class);
        call(bridge(aprof), "callDialog");
        IDcustomer_Dialog adlg = started(aprof.getActivity(), IDcustomer_Dialog.class);
        // The search for "toko" finds 1001, 1003 and 1006 and loads the list page into webview2.
        callOffMain(bridge(adlg), "onSearchClick", "toko");
        WebView alist = (WebView) adlg.findViewById(R.id.webview2);
        waitFor(() -> shadowOf(alist).getLastLoadedUrl() != null);
        assertEquals("file:///android_asset/bootstrap3/listidcustomer.html", shadowOf(alist).getLastLoadedUrl());
        assertEquals("1001~1003~1006", call(bridge(alist), "getValueIDcust"));

        // These are cleared so the values read below can only have come from chooseID.
        config.tipelok = null;
        config.freezer = null;
        config.competitor = null;
        callOffMain(bridge(alist), "chooseID", "1001");
        waitFor(adlg::isFinishing);
        // The choice is filled in by IDcustomer_Dialog's own threads, so config is read only after
        // they have all ended.
        waitFor(() -> idDialogWorkers() == 0);
        assertEquals("Toko", config.tipelok);
        assertEquals("FZ-1001", config.freezer);
        assertArrayEquals(new String[]{"Indomaret", "Alfamart"}, config.competitor);
        // dtailIDcust joins name, address, type, freezer and competitors with "~", the competitors
        // joined by commas.
        assertEquals("Toko Sumber Rejeki~Jl. Pemuda 12, Rawamangun~Toko~FZ-1001~Indomaret,Alfamart", call(bridge(aprof), "dtailIDcust"));
    }

    @Test
    public void customerIdDetailOfAnUnknownIdIsToldAndTheWaitEnds() throws Exception {
        MastercustProfile aprof = open("budi", "1001", MastercustProfile.class);
        call(bridge(aprof), "callDialog");
        IDcustomer_Dialog adlg = started(aprof.getActivity(), IDcustomer_Dialog.class);
        callOffMain(bridge(adlg), "chooseID", "9999");
        // An unknown id shows a toast, closes the wait dialog and leaves the search screen open.
        waitFor(() -> "Customer 9999 tidak ada".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(adlg.isFinishing());
        // Waiting for its threads to end keeps them from running into the next test.
        waitFor(() -> idDialogWorkers() == 0);
    }

    @Test
    public void mapLocationAsksForTheLocationThenWritesTheFix() throws Exception {
        LokasiCust alok = open("budi", "1001", LokasiCust.class);
        call(bridge(alok), "callMap");
        MapLocation amap = started(alok.getActivity(), MapLocation.class);
        // MapLocation asks for fine location before it reads a position.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(amap).getLastRequestedPermission().requestedPermissions[0]);

        // latt is zeroed so the value read below has to come from the simulated fix.
        config.latt = 0;
        shadowOf(amap.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The result is passed by hand with grant result 0, Android's PERMISSION_GRANTED, after
        // the shadow grants the permission.
        amap.onRequestPermissionsResult(100, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
        Location afix = new Location(LocationManager.GPS_PROVIDER);
        afix.setLatitude(-6.2001);
        afix.setLongitude(106.8456);
        shadowOf((LocationManager) amap.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(afix);
        // The fix is delivered through the main looper, and idling it lets the screen store it.
        ShadowLooper.idleMainLooper();
        assertEquals(-6.2001, config.latt, 0);
        assertEquals(106.8456, config.longi, 0);
        // The screen's first content view shows the fix, and LokasiCust's getValueLatt returns the
        // same latitude.
        assertEquals("Latitude: -6.2001\nLongitude: 106.8456", ((TextView) ((ViewGroup) amap.findViewById(android.R.id.content))
                .getChildAt(0)).getText().toString());
        assertEquals(-6.2001, (double) call(bridge(alok), "getValueLatt"), 0);
    }
}
