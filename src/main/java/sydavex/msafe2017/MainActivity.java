/*
 * Sets up the launcher screen. onCreate opens every local table adapter into static fields of
 * config, wires the login button, and gives each of the five menu buttons its screen. Login runs
 * on a background thread that checks the server database and version, compares the app version,
 * then loads the route DSR. Only then does it post the outcome to the UI thread, which shows the
 * main menu when all three checks passed and hides it otherwise.
 */
package sydavex.msafe2017;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import sydavex.msafe2017.adapter.ARAdapter;
import sydavex.msafe2017.adapter.AlasanAdapter;
import sydavex.msafe2017.adapter.AllCustAdapter;
import sydavex.msafe2017.adapter.AsetAdapter;
import sydavex.msafe2017.adapter.ConfigAdapter;
import sydavex.msafe2017.adapter.CustFlagAdapter;
import sydavex.msafe2017.adapter.CustomerAdapter;
import sydavex.msafe2017.adapter.DsrAdapter;
import sydavex.msafe2017.adapter.HistJualAdapter;
import sydavex.msafe2017.adapter.HistJualNblnAdapter;
import sydavex.msafe2017.adapter.KtpCustAdapter;
import sydavex.msafe2017.adapter.ProductAdapter;
import sydavex.msafe2017.adapter.ProductSJAdapter;
import sydavex.msafe2017.adapter.SharedAdapter;
import sydavex.msafe2017.adapter.TransAdapter;
import sydavex.msafe2017.clsumum.config;
import sydavex.msafe2017.clsumum.cuser;
import sydavex.msafe2017.menu.DsrExpense;
import sydavex.msafe2017.menu.ExtraCall;
import sydavex.msafe2017.menu.ListCustomer;
import sydavex.msafe2017.menu.ReportPenerimaan;
import sydavex.msafe2017.menu.RequestOTC;

/**
 * Launcher: opens the local tables, logs the user in (server and version, then the day's DSR) and
 * then shows the main menu.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * MENU_BUTTONS and MENU_SCREENS are parallel arrays: the button at index i opens the activity
     * at index i, so both must keep the same length and order. For example, btnextracall at index
     * 1 opens ExtraCall.
     */
    static final int[] MENU_BUTTONS = {R.id.btnlistcustomer, R.id.btnextracall, R.id.btndsrexpense,
            R.id.btnrequestotc, R.id.btnreportpenerimaan};
    static final Class<?>[] MENU_SCREENS = {ListCustomer.class, ExtraCall.class, DsrExpense.class,
            RequestOTC.class, ReportPenerimaan.class};

    Button myLogin;
    TextView myStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The adapters are opened before any button can be pressed, so the login thread's call to
        // config.custAdapter.getJmlRow finds an adapter already assigned.
        openAdapters(getApplicationContext());

        myStatus = (TextView) findViewById(R.id.status);
        myLogin = (Button) findViewById(R.id.login);
        myLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The id is trimmed, so spaces typed before or after it do not reach the server
                // checks.
                login(((EditText) findViewById(R.id.userid)).getText().toString().trim());
            }
        });
        for (int i = 0; i < MENU_BUTTONS.length; i++) {
            // Copied to a final local so each anonymous listener captures its own screen class
            // instead of the loop index.
            final Class<?> ascreen = MENU_SCREENS[i];
            findViewById(MENU_BUTTONS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(MainActivity.this, ascreen));
                }
            });
        }
    }

    /**
     * Each adapter is constructed, opened and stored in a static config field, so every screen
     * reads the same instances. Calling this again replaces the fields with newly opened adapters.
     */
    static void openAdapters(Context iContext) {
        config.prodAdapter = new ProductAdapter(iContext).open();
        config.prodAdapterSJ = new ProductSJAdapter(iContext).open();
        config.histjualAdapter = new HistJualAdapter(iContext).open();
        config.histjualNblnAdapter = new HistJualNblnAdapter(iContext).open();
        config.arAdapter = new ARAdapter(iContext).open();
        config.custAdapter = new CustomerAdapter(iContext).open();
        config.alasanAdapter = new AlasanAdapter(iContext).open();
        config.transAdapter = new TransAdapter(iContext).open();
        config.ktpcustAdapter = new KtpCustAdapter(iContext).open();
        config.allcustAdapter = new AllCustAdapter(iContext).open();
        config.sharedAdapter = new SharedAdapter(iContext).open();
        config.configAdapter = new ConfigAdapter(iContext).open();
        config.dsrAdapter = new DsrAdapter(iContext).open();
        config.asetAdapter = new AsetAdapter(iContext).open();
        config.custflagAdapter = new CustFlagAdapter(iContext).open();
    }

    private void login(final String iIdUser) {
        // Disabled first so a second tap cannot start a parallel login while the thread runs. It
        // is enabled again only when the login fails.
        myLogin.setEnabled(false);
        myStatus.setText("Login...");
        new Thread(new Runnable() {
            public void run() {
                // A new cuser replaces any previous one, so a retried login starts from a fresh
                // user object.
                config.myuser = new cuser();
                config.myuser.set_IdUser(iIdUser);
                String amsg;
                boolean aok = false;
                // The checks run in order and stop at the first failure: server and version
                // lookup, then the version compare, then the route DSR. The message shown is the
                // failing step's error, or the DSR summary when all pass.
                if (!config.myuser.GetServerDbDanVersi()) {
                    amsg = config.myuser.get_ErrMsg();
                } else if (!config.myuser.cekVersion()) {
                    amsg = getString(R.string.version_update, config.version);
                } else if (!config.myuser.getRouteDSR()) {
                    amsg = config.myuser.get_ErrMsg();
                } else {
                    // Reached only after getRouteDSR returned true. config.myDSR supplies soff and
                    // the DSR number, and the customer count uses getJmlRow with an empty filter.
                    config.soff = config.myDSR.get_IDSoff();
                    amsg = getString(R.string.dsr_loaded, config.myDSR.get_noDSR(), config.custAdapter.getJmlRow(""));
                    aok = true;
                }
                // Copied to finals because the UI runnable can only capture effectively final
                // locals.
                final String finalAmsg = amsg;
                final boolean finalAok = aok;
                // Views may only be touched on the UI thread, so the result is posted there. On
                // success the button stays disabled and the menu becomes visible; on failure the
                // button is enabled again and the menu is gone.
                runOnUiThread(new Runnable() {
                    public void run() {
                        myStatus.setText(finalAmsg);
                        myLogin.setEnabled(!finalAok);
                        findViewById(R.id.mainmenu).setVisibility(finalAok ? View.VISIBLE : View.GONE);
                    }
                });
            }
        }).start();
    }
}
