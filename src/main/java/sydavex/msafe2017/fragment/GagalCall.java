/*
 * Shows a form from a local HTML page in a WebView and saves the value the page produces to the
 * server, then records the result locally. A JavaScript bridge lets the page read local data and
 * send values back. Pressing the save button asks the page's saveNoCall function for a value,
 * which reaches save() either as the return value of evaluateJavascript or through
 * receiveStringGC. save() runs a stored-procedure call on a background thread and, when no error
 * comes back, writes a transaction row and a customer flag through the shared static config
 * objects.
 */
package sydavex.msafe2017.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import sydavex.msafe2017.R;
import sydavex.msafe2017.clsumum.config;
import sydavex.msafe2017.clsumum.mvitem;
import sydavex.msafe2017.webservice.Save_SP_MV;

/**
 * Needs config.cust, config.myDSR, config.myuser and the config adapters to be set before the view
 * is created, since both the bridge methods and save() read them directly.
 */
public class GagalCall extends Fragment {

    FloatingActionButton fab,fabsave;
    ProgressDialog progressDialog;
    WebView myWebView;

    public GagalCall() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.create_so, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        myWebView = (WebView) getView().findViewById(R.id.webview);
        // Returning true consumes the long press, so the WebView's default long-press handling
        // such as text selection does not start.
        myWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        myWebView.getSettings().setJavaScriptEnabled(true); // enable javascript
        // Page scripts reach the @JavascriptInterface methods below under the name JSIAndroid; the
        // bridge must be added before loadUrl so the page sees it when it loads.
        myWebView.addJavascriptInterface(new WebAppInterface(getActivity()), "JSIAndroid");
        myWebView.loadUrl("file:///android_asset/Html/gagal-call.html");

        fabsave = (FloatingActionButton) getView().findViewById(R.id.fabsave);
        fabsave.setVisibility(View.GONE);

        fab = (FloatingActionButton) getView().findViewById(R.id.fab);
        fab.setImageResource(android.R.drawable.ic_menu_save);
        fab.setVisibility(View.VISIBLE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String api="";
                // evaluateJavascript exists only from API 19 (KITKAT), and only it hands the
                // function's return value back to Java.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    api = "up19";
                    myWebView.evaluateJavascript("(function() { return saveNoCall('"+api+"'); })();", new ValueCallback<String>() {

                        @Override
                        public void onReceiveValue(String s) {

                            // The callback receives the result JSON-encoded, so a string result
                            // arrives wrapped in quotes; for example "\"abc\"" becomes abc here,
                            // and an empty string result becomes "" and shows the notification
                            // instead of saving.
                            String s1 = s.replace("\"", "");
                            if(!s1.equals("")){
                                save(s1);
                            }else{
                                myWebView.loadUrl("javascript:showNotification('Data Tidak Boleh Kosong !!!',1);");
                            }
                        }
                    });
                } else {
                    api = "down19";
                    // A javascript: URL returns nothing to Java, so on older devices the page's
                    // value can only arrive through a bridge method such as receiveStringGC.
                    myWebView.loadUrl("javascript:saveNoCall('"+api+"');");
                }
            }
        });
    }

    public void save(final String pilih) {
        // ProgressDialog.show already displays the dialog; making it non-cancelable keeps it up
        // until the worker thread dismisses it on success, error or exception.
        progressDialog = ProgressDialog.show(getActivity(), "Proses Simpan", "Harap Tunggu...");
        progressDialog.show();
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The document number is the customer id with the page value appended, e.g. id
                    // C01 and value X give C01X.
                    String _NoDokumen = config.cust.get_IdCust() + pilih;
                    final String aact = "1";

                    mvitem amvitem = new mvitem();
                    // The DSR number, DSR date, customer id and page value go into slots 9, 13, 18
                    // and 27; the same Contents() string is both sent and stored locally.
                    amvitem.SetData(9, config.myDSR.get_noDSR());
                    amvitem.SetData(13, config.myDSR.get_TglDsR());
                    amvitem.SetData(18, config.cust.get_IdCust());
                    amvitem.SetData(27, pilih);

                    Save_SP_MV aspget = new Save_SP_MV();
                    String amv = amvitem.Contents();

                    aspget.save_sp(config.serverdb, config.myuser.get_sID(), _NoDokumen, amv, aact, "[SD].[DSRCall_Save]", "SD", "HP");

                    String aErrmsg = aspget.getIErrMsg();

                    // A null error message counts as success; otherwise the dialog closes with no
                    // message shown and nothing is written locally.
                    if (aErrmsg == null) {
                        final String aHasil = aspget.getIHasil();
                        final String aDispMsg = aspget.get_DispMsg();
                        // Every successful save is stored with status CAOK, which is the status
                        // ketGagalCall later queries by.
                        final String aStatusSO = "CAOK";

                        if (aact.equals("1")) {

                            config.transAdapter.createTrans(aStatusSO, config.cust.get_IdCust(),
                                    config.myDSR.get_noDSR(), "", aHasil, pilih, "", "", "", amv, "");

                        } else {

                            config.transAdapter.UpdateTrans(aStatusSO, config.cust.get_IdCust(),
                                    config.myDSR.get_noDSR(), "", aHasil, pilih, "", "", "", amv, "");

                        }

                        // Marks the customer with flag "2" only after the server call succeeded.
                        config.custAdapter.UpdateCustFlag(config.cust.get_IdCust(), "2");
                        progressDialog.dismiss();
                        // The icon swap touches a view, so it is posted to the UI thread from the
                        // worker.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fab.setImageResource(android.R.drawable.ic_menu_edit);

                            }
                        });

                    }else{
                        progressDialog.dismiss();
                    }

                }catch (final Exception e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();

    }

    /**
     * Context is kept from construction, but the methods go through getActivity(), so they rely on
     * the fragment still being attached.
     */
    public class WebAppInterface {
        Context mContext;

        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public String ketGagalCall() {
            String ket ="";

            // Only the last row's jumlah column survives the loop; with a null cursor or no rows
            // the result is an empty string.
            Cursor c = config.transAdapter.getKetgagalcall("CAOK", config.cust.get_IdCust());

            if (c != null) {
                while (c.moveToNext()) {
                    ket = c.getString(c.getColumnIndex("jumlah"));
                }
                c.close();
            }
            return ket;
        }

        @JavascriptInterface
        public String getAlasanGC(){

            // Builds one JSON object per cursor row from columns 1 and 2, keyed by their column
            // names, e.g. [{"col1":"a","col2":"b"}]; a null or empty cursor yields "[]".
            JSONArray jArrayCust = new JSONArray();

            Cursor acur = config.alasanAdapter.getAlasan();

            if (acur != null) {
                acur.moveToFirst();
                while (!acur.isAfterLast()) {

                    JSONObject rowObject = new JSONObject();

                    if(acur.getColumnName(0)!=null)
                        try {
                            rowObject.put(acur.getColumnName(1), acur.getString(1));
                            rowObject.put(acur.getColumnName(2), acur.getString(2));
                        } catch (Exception e) {

                        }

                    // The row object is added even when the puts fail, so the array length always
                    // equals the row count.
                    jArrayCust.put(rowObject);

                    acur.moveToNext();
                }
                acur.close();
            }

            return jArrayCust.toString();
        }

        @JavascriptInterface
        public void receiveStringGC(final String value) {

            // An empty value from the page shows the notification instead of saving.
            if(!value.equals("")){
                // JavaScript interface methods run on a WebView background thread, not the UI
                // thread, so save() and its progress dialog are started there.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        save(value);
                    }
                });
            }
            else{
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The \n inside the Java string becomes a real line break within the
                        // JavaScript string literal passed to showNotification.
                        myWebView.loadUrl("javascript:showNotification('Data Tidak Boleh Kosong !!! \nPastikan Anda Telah Mengisi Produk',1);");
                    }
                });
            }

        }

        @JavascriptInterface
        public void vibrate(){
            Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrate for 100 milliseconds
            v.vibrate(100);
        }

    }

}
