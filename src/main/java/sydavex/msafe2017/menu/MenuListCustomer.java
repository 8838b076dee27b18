/*
 * Builds the customer menu activity. It registers itself in config.Menulistact, takes its title
 * from config.cust's name, and on first creation puts InfoCustomer into flContent. The options
 * menu is built from MENU with each item id equal to its index. Selecting an item instantiates the
 * class at the same index of SCREENS and replaces the content with it. The tests pick screens by
 * that same index.
 */
package sydavex.msafe2017.menu;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import sydavex.msafe2017.R;
import sydavex.msafe2017.clsumum.config;
import sydavex.msafe2017.fragment.CreateCanvas;
import sydavex.msafe2017.fragment.CreateReturCust;
import sydavex.msafe2017.fragment.CreateReturOrder;
import sydavex.msafe2017.fragment.CreateSJ;
import sydavex.msafe2017.fragment.CreateSO;
import sydavex.msafe2017.fragment.CreateTukarGuling;
import sydavex.msafe2017.fragment.FotoCust;
import sydavex.msafe2017.fragment.GagalCall;
import sydavex.msafe2017.fragment.InfoCustomer;
import sydavex.msafe2017.fragment.KtpCustomer;
import sydavex.msafe2017.fragment.ListCashCol;
import sydavex.msafe2017.fragment.ListGiroCol;
import sydavex.msafe2017.fragment.LokasiCust;
import sydavex.msafe2017.fragment.MastercustProfile;
import sydavex.msafe2017.fragment.PenerimaanCust;
import sydavex.msafe2017.fragment.promo;

/**
 * The menu of the customer chosen in ListCustomer (config.cust): each screen of the options menu
 * replaces flContent, InfoCustomer first.
 */
public class MenuListCustomer extends AppCompatActivity {

    /**
     * MENU and SCREENS are parallel: the title at index i opens the class at index i, so both must
     * keep the same length and order. For example, "Gagal Call" at index 14 opens GagalCall.
     */
    static final String[] MENU = {"Info Customer", "Profile Customer", "Lokasi Customer", "Foto Customer",
            "KTP Customer", "Sales Order", "Invoice Canvas", "Konfirmasi Dropper", "Retur Order",
            "Retur Customer", "Tukar Guling", "Cash Collection", "Giro Collection", "Penerimaan Customer",
            "Gagal Call", "Promo"};
    public static final Class<?>[] SCREENS = {InfoCustomer.class, MastercustProfile.class, LokasiCust.class, FotoCust.class,
            KtpCustomer.class, CreateSO.class, CreateCanvas.class, CreateSJ.class, CreateReturOrder.class,
            CreateReturCust.class, CreateTukarGuling.class, ListCashCol.class, ListGiroCol.class,
            PenerimaanCust.class, GagalCall.class, promo.class};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_list_customer);
        config.Menulistact = this;
        // config.cust must already hold the chosen customer; a null there throws here.
        setTitle(config.cust.get_NamaCust());
        // Runs only on first creation. After a recreate the fragment manager restores the shown
        // screen, and adding InfoCustomer again would replace it.
        if (savedInstanceState == null) {
            showFragment(new InfoCustomer());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        for (int i = 0; i < MENU.length; i++) {
            // Item id and order both equal the index, which onOptionsItemSelected uses to find the
            // screen in SCREENS.
            menu.add(Menu.NONE, i, i, MENU[i]);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids outside SCREENS, such as the home button's, go to the default handling.
        if (item.getItemId() < 0 || item.getItemId() >= SCREENS.length) {
            return super.onOptionsItemSelected(item);
        }
        // Fragment.instantiate builds a new instance from the class name through its no-argument
        // constructor, so each selection starts the screen afresh.
        showFragment(Fragment.instantiate(this, SCREENS[item.getItemId()].getName()));
        return true;
    }

    private void showFragment(Fragment iFragment) {
        // replace drops whatever flContent held, so only one screen lives there. commit runs later
        // on the main looper, which is why the tests idle it before looking the fragment up.
        getSupportFragmentManager().beginTransaction().replace(R.id.flContent, iFragment).commit();
    }
}
