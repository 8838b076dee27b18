/*
 * Opens the route customer list from budi's main menu and checks the customers its page receives,
 * the customer chosen for the customer menu, navigation to a customer's position and the
 * per-customer reasons of failed calls. Screens are started with MenuScreensTest.fromMenu, and
 * page methods are called through bridge(), on the main thread or off it with callOffMain. Records
 * a screen would normally save are written straight into config's adapters before the list is
 * opened, so the list reads them as it loads.
 */
package sydavex.msafe2017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sydavex.msafe2017.MenuScreensTest.byId;
import static sydavex.msafe2017.MenuScreensTest.fromMenu;
import static sydavex.msafe2017.MenuScreensTest.pressYes;
import static sydavex.msafe2017.StandIns.bridge;
import static sydavex.msafe2017.StandIns.call;
import static sydavex.msafe2017.StandIns.callOffMain;
import static sydavex.msafe2017.StandIns.login;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import sydavex.msafe2017.clsumum.config;
import sydavex.msafe2017.fragment.InfoCustomer;
import sydavex.msafe2017.menu.ListCustomer;
import sydavex.msafe2017.menu.MenuListCustomer;

@RunWith(RobolectricTestRunner.class)
public class ListCustomerTest {

    @Before
    public void reset() {
        StandIns.reset();
    }

    @Test
    public void listsRouteCustomersAndOpensOne() throws Exception {
        ListCustomer alist = fromMenu(login("budi"), R.id.btnlistcustomer, ListCustomer.class);
        Object abridge = bridge(alist);
        JSONArray acusts = new JSONObject((String) call(abridge, "sendJSONtoHtml")).getJSONArray("custs");
        // budi's route has four customers, listed with 1001 first. flag is "0" before any visit
        // and jmltop is "30" for 1001.
        assertEquals(4, acusts.length());
        assertEquals("Toko Sumber Rejeki", acusts.getJSONObject(0).getString("nama"));
        assertEquals("0", acusts.getJSONObject(0).getString("flag"));
        assertEquals("30", acusts.getJSONObject(0).getString("jmltop"));
        // Ncust is two numbers joined by "~". The second is the listed total, 4, and the first
        // rises as customers are flagged: it reads "2~4" once two calls have failed.
        assertEquals("0~4", call(abridge, "Ncust"));

        // Choosing 1001 sets config.cust, here with top 30 and bolehgiro 1, and asks for
        // MenuListCustomer.
        call(abridge, "MenuListCust", "1001");
        Intent anext = shadowOf(alist).getNextStartedActivity();
        assertEquals(MenuListCustomer.class.getName(), anext.getComponent().getClassName());
        assertEquals(30, config.cust.get_top());
        assertEquals(1, config.cust.get_bolehgiro());
        // Building the activity from the same intent shows the customer's name as the title and
        // opens on InfoCustomer.
        ActivityController<MenuListCustomer> amenu = Robolectric.buildActivity(MenuListCustomer.class, anext).setup();
        assertEquals("Toko Sumber Rejeki", amenu.get().getTitle().toString());
        assertTrue(amenu.get().getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof InfoCustomer);
    }

    @Test
    public void routesToACustomerWithALocationAndRefusesOneWithout() throws Exception {
        ListCustomer alist = fromMenu(login("budi"), R.id.btnlistcustomer, ListCustomer.class);
        // The intent carries a google.navigation URI with latitude and longitude at six decimals
        // and is bound to the Google Maps package.
        callOffMain(bridge(alist), "onGetMapDirection", "1001");
        Intent aroute = shadowOf(alist).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, aroute.getAction());
        assertEquals("google.navigation:q=-6.194400,106.890100", aroute.getData().toString());
        assertEquals("com.google.android.apps.maps", aroute.getPackage());

        // 0,0 from the office; an extra call's empty lat and lon; no row at all
        config.custAdapter.createCustomer("1007", "Agen Sentosa", "Jl. Bekasi Timur 3", "", "1", "", "dsr", "1703001", 7, 30, 1, "", "");
        for (String aid : new String[]{"1004", "1007", "9999"}) {
            callOffMain(bridge(alist), "onGetMapDirection", aid);
            // None of the three may start an activity. Each shows the same warning, and pressYes
            // closes it before the next id is tried.
            assertNull(aid, shadowOf(alist).getNextStartedActivity());
            AlertDialog awarn = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(aid, awarn.isShowing());
            assertEquals("Belum ada data lokasi untuk customer ini", ((TextView) awarn.findViewById(android.R.id.message)).getText().toString());
            pressYes();
        }
    }

    @Test
    public void eachFailedCallCustomerGetsItsOwnReason() throws Exception {
        MainActivity amain = login("budi");
        // as GagalCall saves a failed call: a CAOK row with the reason code, then flag 2
        config.transAdapter.createTrans("CAOK", "1002", "1703001", "", "HP00001", "01", "", "", "", "", "");
        config.custAdapter.UpdateCustFlag("1002", "2");
        config.transAdapter.createTrans("CAOK", "1003", "1703001", "", "HP00002", "03", "", "", "", "", "");
        config.custAdapter.UpdateCustFlag("1003", "2");
        ListCustomer alist = fromMenu(amain, R.id.btnlistcustomer, ListCustomer.class);
        call(bridge(alist), "MenuListCust", "1001");

        JSONArray acusts = new JSONObject((String) call(bridge(alist), "sendJSONtoHtml")).getJSONArray("custs");
        // nocall carries each customer's own code, and a customer without a failed call has no
        // nocall key at all.
        assertEquals("01", byId(acusts, "1002").getString("nocall"));
        assertEquals("03", byId(acusts, "1003").getString("nocall"));
        assertFalse(byId(acusts, "1001").has("nocall"));
        // 1003's jmltop is "14", not the 30 of 1001, so each row keeps its own top.
        assertEquals("14", byId(acusts, "1003").getString("jmltop"));
        assertEquals("2~4", call(bridge(alist), "Ncust"));
    }
}
