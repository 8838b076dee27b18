/*
 * Lets the user search for customers and pick one through two local HTML pages, with the data
 * fetched from a stored-procedure web service on a worker thread. The first WebView shows a search
 * form whose script calls onSearchClick. A successful search stores the ID list in config.listID
 * and loads the second WebView with a list page that reads the list through getValueIDcust and
 * reports the picked ID through chooseID. Picking an ID runs a detail query whose fields go into
 * static config fields before the activity finishes, so callers read the chosen customer from
 * config after this screen closes.
 */
package sydavex.msafe2017.menu;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import sydavex.msafe2017.R;
import sydavex.msafe2017.clsumum.config;
import sydavex.msafe2017.clsumum.mvitem;
import sydavex.msafe2017.webservice.GET_SP_MV_DET;

public class IDcustomer_Dialog extends AppCompatActivity {

    /**
     * myWebView holds the search form; myWebView2 only gets its bridge and page after a search
     * succeeds, in Tampil_IdCust.
     */
    WebView myWebView,myWebView2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.idcustomer_dialog);

        myWebView = (WebView) findViewById(R.id.webview);
        myWebView.getSettings().setJavaScriptEnabled(true);
        // "JSIAndroid" is the object name the page scripts use to call into this bridge.
        myWebView.addJavascriptInterface(new JavaScriptInterface(IDcustomer_Dialog.this), "JSIAndroid");
        myWebView.loadUrl("file:///android_asset/Html/searchform.html");

        myWebView2 = (WebView) findViewById(R.id.webview2);
        myWebView2.getSettings().setJavaScriptEnabled(true);

    }

    /**
     * Runs one web-service call, with ket selecting the mode: "search" lists IDs, and any other
     * value loads the detail of the ID in Osearch_or_idcust. The dialog blocks input until a
     * result, an error message or an exception has been handled.
     */
    public void getListIDcust_OR_DetailIDcust(final String Osearch_or_idcust, final String ket){

        final ProgressDialog progressDialog = new ProgressDialog(IDcustomer_Dialog.this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Tunggu...");
        progressDialog.show();
        // Not cancelable, so the user cannot back out of the dialog while the request runs.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        new Thread(new Runnable() {
            public void run() {
                try {
                    // Looper.prepare gives this worker thread a looper; it is quit before Looper.loop
                    // at the end, so the thread ends when the work is done.
                    Looper.prepare();

                    mvitem amvitem = new mvitem();

                    String valamv;
                    String str;
                    String othval;

                    // Search mode sends config.soff as the parameter value, while detail mode
                    // sends the customer ID; the procedure name and the last get_sp argument also
                    // change with the mode.
                    if(ket.equals("search")) {
                        valamv = config.soff;
                        str = "[IT].[TestFotocust]";
                        othval = "SEARCH";
                    }else{
                        valamv = Osearch_or_idcust;
                        str = "[SD].[MasterCust_Read]";
                        othval = "sd.mastercustprof_msafe";
                    }

                    // Slots 1 and 2 carry the same value, and Contents() packs them into the
                    // string passed to get_sp.
                    amvitem.SetData(1, valamv);
                    amvitem.SetData(2, valamv);

                    GET_SP_MV_DET aspget = new GET_SP_MV_DET();
                    String amv = amvitem.Contents();
                    aspget.get_sp(config.serverdb, "", Osearch_or_idcust, amv, str, "", othval);

                    String ErrMsg = aspget.getIErrMsg();
                    Log.d("ADebugTag", "aErrmsg: " + ErrMsg);

                    // A null error message means success; any non-null text is shown to the user
                    // as a long toast instead.
                    if (ErrMsg == null ) {

                        if(ket.equals("search")) {
                            String adata2 = aspget.get_at1();
                            // The first result field holds the whole ID list joined by config.VM,
                            // so "A1", VM, "B2" becomes {"A1","B2"}.
                            String[] listsendjson = adata2.split(Character.toString(config.VM));

                            config.listID = listsendjson;

                            // The dismiss and the page load run on the UI thread because both
                            // touch views.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                    Tampil_IdCust();
                                }
                            });
                        }else{

                            String at1_namacust = aspget.get_at2();
                            String at2_alamatcust = aspget.get_at3();
                            String at3_tipelok = aspget.get_at6();
                            String at4_freezer = aspget.get_at7();
                            String at5_competitor = aspget.get_at10();

                            // Only the competitor field is split into an array on config.VM; the
                            // other detail fields are kept as single strings.
                            String[] listsendjson = at5_competitor.split(Character.toString(config.VM));

                            config.namacust = at1_namacust;
                            config.alamatcust = at2_alamatcust;
                            config.tipelok = at3_tipelok;
                            config.freezer = at4_freezer;
                            config.competitor = listsendjson;

                            progressDialog.dismiss();

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(IDcustomer_Dialog.this, Osearch_or_idcust, Toast.LENGTH_SHORT).show();
                                    // Finishing returns to the caller, which can read the chosen
                                    // customer from the config fields set above.
                                    finish();
                                }
                            });
                        }

                    } else {
                        final String adata = ErrMsg;

                        progressDialog.dismiss();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(IDcustomer_Dialog.this, adata, Toast.LENGTH_LONG).show();
                            }
                        });

                    }

                    Looper.myLooper().quit();
                    Looper.loop();
                } catch (final Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            Toast.makeText(IDcustomer_Dialog.this, e.toString(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }

        }).start();


    }

    public void Tampil_IdCust() {
        // The bridge is attached before loadUrl so that the list page can call getValueIDcust once
        // it has loaded.
        myWebView2.addJavascriptInterface(new JavaScriptInterface(IDcustomer_Dialog.this), "JSIAndroid");
        myWebView2.loadUrl("file:///android_asset/bootstrap3/listidcustomer.html");
    }


    //java script interface get value from js html
    public class JavaScriptInterface {
        Context mContext;

        JavaScriptInterface(Context c) {
            mContext = c;
        }

        /**
         * The page calls this off the UI thread, so the request is started through runOnUiThread,
         * where the progress dialog can be created.
         */
        @JavascriptInterface
        public void onSearchClick(final String Osearch) {
            runOnUiThread(new Runnable() {
                public void run() {
                    getListIDcust_OR_DetailIDcust(Osearch, "search");
                }
            });
        }

        @JavascriptInterface
        public String getValueIDcust (){
            // Joins the IDs with "~" so the page can split them, so {"A1","B2"} gives "A1~B2". It
            // relies on a prior successful search having set config.listID.
            return TextUtils.join("~", config.listID);
        }

        @JavascriptInterface
        public void chooseID(String a) {
            // Stores the picked ID in config.idcust, and the detail request then reads it back on
            // the UI thread.
            config.idcust = a;
            runOnUiThread(new Runnable() {
                public void run() {
                    getListIDcust_OR_DetailIDcust(config.idcust, "detail");
                }
            });
        }

    }
}
