package sydavex.msafe2017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sydavex.msafe2017.StandIns.bridge;
import static sydavex.msafe2017.StandIns.call;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import sydavex.msafe2017.clsumum.config;
import sydavex.msafe2017.fragment.InfoCustomer;
import sydavex.msafe2017.menu.ListCustomer;
import sydavex.msafe2017.menu.MenuListCustomer;

@RunWith(RobolectricTestRunner.class)
public class ListCustomerTest {

    @Test
    public void listsRouteCustomersAndOpensOne() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        config.custAdapter.createCustomer("101", "Toko Satu", "Jl. Satu", "0", "", "", "dsr", "D1", 1, 7, 1, "0", "0");
        config.custAdapter.createCustomer("102", "Toko Dua", "Jl. Dua", "1", "", "", "dsr", "D1", 2, 0, 0, "0", "0");

        ListCustomer alist = Robolectric.buildActivity(ListCustomer.class).setup().get();
        Object abridge = bridge(alist);
        JSONArray acusts = new JSONObject((String) call(abridge, "sendJSONtoHtml")).getJSONArray("custs");
        assertEquals(2, acusts.length());
        assertEquals("Toko Satu", acusts.getJSONObject(0).getString("nama"));
        assertEquals("1", acusts.getJSONObject(1).getString("flag"));
        assertEquals("1~2", call(abridge, "Ncust"));

        call(abridge, "MenuListCust", "101");
        Intent anext = shadowOf(alist).getNextStartedActivity();
        assertEquals(MenuListCustomer.class.getName(), anext.getComponent().getClassName());
        ActivityController<MenuListCustomer> amenu = Robolectric.buildActivity(MenuListCustomer.class, anext).setup();
        assertEquals("Toko Satu", amenu.get().getTitle().toString());
        assertTrue(amenu.get().getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof InfoCustomer);
    }
}
