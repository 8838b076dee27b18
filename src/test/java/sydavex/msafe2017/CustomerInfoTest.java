/*
 * Drives the customer menu's info, profile, location and promo screens by calling methods on the
 * objects bridge() returns for their pages, then checks the returned strings, the toasts, the
 * fragment left in flContent and what reached the service's stores and the local tables. Each test
 * opens a screen as user budi for one customer and starts from StandIns.reset(). Saves finish on
 * their own time, so results are read only after waitFor sees the expected screen or toast. The
 * helpers at the end flatten JSON replies into one-line strings and find service rows by customer
 * id.
 */
package sydavex.msafe2017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sydavex.msafe2017.StandIns.bridge;
import static sydavex.msafe2017.StandIns.call;
import static sydavex.msafe2017.StandIns.open;
import static sydavex.msafe2017.StandIns.rows;
import static sydavex.msafe2017.StandIns.waitFor;

import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import sydavex.msafe2017.clsumum.config;
import sydavex.msafe2017.fragment.InfoCustomer;
import sydavex.msafe2017.fragment.LokasiCust;
import sydavex.msafe2017.fragment.MastercustProfile;
import sydavex.msafe2017.fragment.promo;
import sydavex.msafe2017.menu.IDcustomer_Dialog;

/** The customer's info, profile, location and promo screens of the customer menu. */
@RunWith(RobolectricTestRunner.class)
public class CustomerInfoTest {

    @Before
    public void reset() {
        StandIns.reset();
    }

    @Test
    public void infoShowsTheCustomerItsSalesInvoicesAndFrontPhoto() throws Exception {
        // sendInfoCusttoHtml joins the customer's id, name and address with "~".
        Object abridge = bridge(open("budi", "1001", InfoCustomer.class));
        assertEquals("1001~Toko Sumber Rejeki~Jl. Pemuda 12, Rawamangun", call(abridge, "sendInfoCusttoHtml"));

        // The reply holds a "penjualan" array of bulan/totpenj objects, and sales() writes them in
        // array order as "month total" pairs.
        JSONArray asales = new JSONObject((String) call(abridge, "sendHistPenjualanData")).getJSONArray("penjualan");
        assertEquals("Des 2800000, Jan 3200000, Feb 3500000", sales(asales));

        // The reply is two parts joined by "*": a JSON array of product groups, then the invoice
        // numbers joined by "~". split takes a regex, so the "*" is escaped.
        String[] ainv = ((String) call(abridge, "sendHistInvoiceData")).split("\\*");
        assertEquals("INV-1701-0110~INV-1702-0052", ainv[1]);
        JSONArray agroups = new JSONArray(ainv[0]);
        assertEquals(2, agroups.length());
        // Groups keep their order, ICE then MLK, and each product lists its transactions. For
        // example, product 101 has two dates, with 24 and 36.
        JSONObject aice = agroups.getJSONObject(0);
        assertEquals("ICE", aice.getString("groupid"));
        JSONArray aprods = aice.getJSONArray("produk");
        assertEquals("101 Es Krim Cone Coklat 01/16/2017:24 02/13/2017:36", product(aprods.getJSONObject(0)));
        assertEquals("103 Es Krim Cup Stroberi 02/13/2017:12", product(aprods.getJSONObject(1)));
        assertEquals(2, aprods.length());
        assertEquals("MLK", agroups.getJSONObject(1).getString("groupid"));
        assertEquals("201 Susu UHT Coklat 250 ml 01/16/2017:12",
                product(agroups.getJSONObject(1).getJSONArray("produk").getJSONObject(0)));

        File alocal = new File(Environment.getExternalStorageDirectory(), "mSafe2017/1001.jpg");
        assertEquals("file://" + alocal, call(abridge, "changeFotoCust"));
        assertTrue(alocal.length() > 0);
        assertEquals(alocal.length(), StandIns.ftp().file("msafe", "1001.jpg").length());
    }

    @Test
    public void infoOfACustomerWithNoPhotoOrInvoicesShowsThePlaceholder() throws Exception {
        Object abridge = bridge(open("budi", "1004", InfoCustomer.class));
        // A customer with no photo gets a relative placeholder path. With no invoices the reply is
        // "[]*": an empty group array and nothing after the separator.
        assertEquals("img/cover.jpg", call(abridge, "changeFotoCust"));
        assertEquals("[]*", call(abridge, "sendHistInvoiceData"));
    }

    @Test
    public void profileSavesToTheServiceAndReturnsToInfo() throws Exception {
        MastercustProfile aprofile = open("budi", "1001", MastercustProfile.class);
        // The menu activity hosting the fragment is kept so later checks can see which fragment it
        // shows.
        AppCompatActivity amenu = (AppCompatActivity) aprofile.getActivity();
        Object abridge = bridge(aprofile);
        // "Cari ID Customer": search "toko", pick 1001; the page keeps the competitors the search shows
        call(abridge, "callDialog");
        // started() builds the IDcustomer_Dialog that callDialog asked for. chooseID is only
        // called once its search result page has loaded into webview2.
        IDcustomer_Dialog adlg = MenuScreensTest.started(amenu, IDcustomer_Dialog.class);
        call(bridge(adlg), "onSearchClick", "toko");
        WebView alist = (WebView) adlg.findViewById(R.id.webview2);
        waitFor(() -> shadowOf(alist).getLastLoadedUrl() != null);
        call(bridge(alist), "chooseID", "1001");
        waitFor(adlg::isFinishing);
        // The toast count is zeroed so the later wait for two toasts counts only the refusal and
        // the success.
        ShadowToast.reset();
        // A limit of -1 keeps trailing empty fields, so index 4, the competitor list from the
        // search, exists even when it is empty.
        String acompetitors = ((String) call(abridge, "dtailIDcust")).split("~", -1)[4];

        // a refusal stays on the screen and shows the service's message
        String aserverdb = config.serverdb;
        // With serverdb set to BDG01 the service refuses the save. It is set back as soon as the
        // toast appears, so the second save below goes to the usual database.
        config.serverdb = "BDG01";
        // The save string is type~freezer~competitors.
        call(abridge, "callSaveData", "Warung~FZ-9~Indomaret,Alfamidi");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        config.serverdb = aserverdb;
        assertEquals("Database BDG01 tidak dikenal", ShadowToast.getTextOfLatestToast());
        assertTrue(screen(amenu) instanceof MastercustProfile);
        assertEquals(0, StandIns.service().docs("SD.MasterCustProf_Save").size());

        // This save sends the competitors the search filled in, so the wait needs both the switch
        // to InfoCustomer and a second toast.
        call(abridge, "callSaveData", "Warung~FZ-9~" + acompetitors);
        waitFor(() -> screen(amenu) instanceof InfoCustomer && ShadowToast.shownToastCount() == 2);
        assertEquals("Profil customer Toko Sumber Rejeki di simpan", ShadowToast.getTextOfLatestToast());
        assertEquals("Indomaret\u00fdAlfamart",
                StandIns.service().docs("SD.MasterCustProf_Save").get("1001").split("\u00fe", -1)[9]);
        String[] acust = cust("1001");
        // Columns 8 to 10 of the service's customer row take type, freezer and competitors as
        // sent.
        assertEquals("Warung|FZ-9|Indomaret,Alfamart", acust[8] + "|" + acust[9] + "|" + acust[10]);
    }

    @Test
    public void locationSavesToTheServiceAndTheLocalCustomerAndReturnsToInfo() throws Exception {
        LokasiCust alokasi = open("budi", "1004", LokasiCust.class);
        AppCompatActivity amenu = (AppCompatActivity) alokasi.getActivity();
        Object abridge = bridge(alokasi);
        // Only the start of IDcustomer_Dialog is checked and the dialog never runs.
        // config.competitor is cleared here to stand for a profile with no search made.
        call(abridge, "callDialog");
        assertEquals(IDcustomer_Dialog.class.getName(),
                shadowOf(amenu).getNextStartedActivity().getComponent().getClassName());
        // no search made: no competitors to show
        config.competitor = null;
        assertEquals("", ((String) call(abridge, "dtailIDcust")).split("~", -1)[4]);

        // The save reads the position from config.latt and config.longi, which the map screen
        // would otherwise set.
        config.latt = -6.2185;
        config.longi = 106.8692;
        // "~~" is three empty profile fields.
        call(abridge, "callSaveData", "~~");
        waitFor(() -> screen(amenu) instanceof InfoCustomer && ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Lokasi customer Kios Pak Joko di simpan", ShadowToast.getTextOfLatestToast());
        String[] acust = cust("1004");
        // Columns 6 and 7 of the service's customer row take latitude and longitude, and the local
        // mst_cust row gets the same pair.
        assertEquals("-6.2185|106.8692", acust[6] + "|" + acust[7]);
        // "~~" leaves the profile as it was
        assertEquals("Kios||", acust[8] + "|" + acust[9] + "|" + acust[10]);
        assertEquals(1, rows("mst_cust", "idCust=? and lat=? and lon=?", "1004", "-6.2185", "106.8692"));
    }

    /** The pages call these on the bridge's own thread, which has no looper. */
    @Test
    public void invoicesProfileAndLocationWorkFromTheBridgeThread() throws Exception {
        InfoCustomer ainfo = open("budi", "1001", InfoCustomer.class);
        // callOffMain runs the bridge method on another thread. The invoices still come back, and
        // the latest dialog is no longer showing once the call returns.
        String[] ainv = ((String) StandIns.callOffMain(bridge(ainfo), "sendHistInvoiceData")).split("\\*");
        assertEquals("INV-1701-0110~INV-1702-0052", ainv[1]);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        MastercustProfile aprofile = open("budi", "1001", MastercustProfile.class);
        AppCompatActivity amenu = (AppCompatActivity) aprofile.getActivity();
        ShadowToast.reset();
        // Profile and location saves made from that thread still end on InfoCustomer with the
        // usual toast.
        StandIns.callOffMain(bridge(aprofile), "callSaveData", "Warung~FZ-9~Indomaret,Alfamart");
        waitFor(() -> screen(amenu) instanceof InfoCustomer && ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Profil customer Toko Sumber Rejeki di simpan", ShadowToast.getTextOfLatestToast());

        LokasiCust alokasi = open("budi", "1004", LokasiCust.class);
        AppCompatActivity amenu2 = (AppCompatActivity) alokasi.getActivity();
        ShadowToast.reset();
        StandIns.callOffMain(bridge(alokasi), "callSaveData", "~~");
        waitFor(() -> screen(amenu2) instanceof InfoCustomer && ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Lokasi customer Kios Pak Joko di simpan", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void promoLoadsTheOfficePromoPage() throws Exception {
        promo apromo = open("budi", "1001", promo.class);
        // The promo page URL is the service's promoUrl() followed by JKT01.html.
        assertEquals(StandIns.service().promoUrl() + "JKT01.html", shadowOf(StandIns.web(apromo)).getLastLoadedUrl());
    }

    private static Fragment screen(AppCompatActivity iMenu) {
        // This is the fragment now in flContent, which tells which customer-menu screen is
        // showing.
        return iMenu.getSupportFragmentManager().findFragmentById(R.id.flContent);
    }

    private static String[] cust(String iId) {
        // Linear search of the service's "cust" rows on column 1. It throws AssertionError naming
        // the id when no row matches.
        for (String[] c : StandIns.service().rows("cust")) {
            if (c[1].equals(iId)) return c;
        }
        throw new AssertionError(iId);
    }

    private static String sales(JSONArray iSales) throws Exception {
        StringBuilder aout = new StringBuilder();
        for (int i = 0; i < iSales.length(); i++) {
            // Each entry becomes "bulan totpenj", with ", " before every entry except the first,
            // e.g. "Des 2800000, Jan 3200000".
            aout.append(i > 0 ? ", " : "").append(iSales.getJSONObject(i).getString("bulan")).append(' ')
                    .append(iSales.getJSONObject(i).getString("totpenj"));
        }
        return aout.toString();
    }

    private static String product(JSONObject iProd) throws Exception {
        // Writes "prodid namaid" followed by " tgl:jum" for each transaction, e.g. "103 Es Krim
        // Cup Stroberi 02/13/2017:12".
        StringBuilder aout = new StringBuilder(iProd.getString("prodid") + " " + iProd.getString("namaid"));
        JSONArray atrans = iProd.getJSONArray("trans");
        for (int i = 0; i < atrans.length(); i++) {
            aout.append(' ').append(atrans.getJSONObject(i).getString("tgl")).append(':')
                    .append(atrans.getJSONObject(i).getString("jum"));
        }
        return aout.toString();
    }
}
