/*
 * Shows a customer-profile HTML page from the app assets in a WebView and gives it a JavaScript
 * bridge named JSIAndroid for reading and saving the current customer's master data. The bridge
 * getters read shared static state in config: the current customer, location type, freezer,
 * competitor list and the last known latitude and longitude. Other bridge calls open the customer
 * dialog or the map activity. A save request from the page is moved to the UI thread to open a
 * progress dialog, then a worker thread packs the fields into an mvitem and sends them through
 * SP_SAVE_MV. On success the main content area is swapped to InfoCustomer; otherwise the error
 * text is toasted.
 */
package sydavex.msafe2017.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import sydavex.msafe2017.MapLocation;
import sydavex.msafe2017.R;
import sydavex.msafe2017.clsumum.config;
import sydavex.msafe2017.clsumum.mvitem;
import sydavex.msafe2017.menu.IDcustomer_Dialog;
import sydavex.msafe2017.webservice.SP_SAVE_MV;

public class MastercustProfile extends Fragment {
    WebView myWebView;
    private ProgressBar progress;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.promo_lay, container, false);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are looked up here because getView() returns the inflated layout only after
        // onCreateView has returned.
        progress = (ProgressBar) getView().findViewById(R.id.progressBarpromo);
        myWebView = (WebView) getView().findViewById(R.id.webview);
        // Returning true consumes long presses, so the WebView's default long-press handling, such
        // as text selection, does not start.
        myWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        myWebView.getSettings().setJavaScriptEnabled(true);
        // The page must call methods through the JSIAndroid name, and only methods marked
        // JavascriptInterface are visible to it.
        myWebView.addJavascriptInterface(new WebAppInterface(getActivity()), "JSIAndroid");
        myWebView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                // The bar is shown in onPageStarted and hidden here, so it is visible only while a
                // page is loading.
                progress.setVisibility(View.GONE);
                progress.setProgress(100);
                super.onPageFinished(view, url);
            }
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progress.setVisibility(View.VISIBLE);
                progress.setProgress(0);
                super.onPageStarted(view, url, favicon);
            }
        });
        myWebView.loadUrl("file:///android_asset/Html/customer-profile.html");
    }
    /**
     * Bridge object handed to the WebView; its methods run on the WebView's JavaScript thread, not
     * the UI thread, which is why the save call is posted with runOnUiThread.
     */
    public class WebAppInterface {
        Context mContext;
        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }
        @android.webkit.JavascriptInterface
        public String getIDcust() {
            // Returns an empty string when no customer is selected, so the page can detect that
            // case.
            if (config.cust != null) {
                return config.cust.get_IdCust();
            }else{
                return "";
            }
        }
        @android.webkit.JavascriptInterface
        public void callDialog(){
            startActivity(new Intent(getActivity(), IDcustomer_Dialog.class));
        }
        @android.webkit.JavascriptInterface
        public String dtailIDcust(){
            // Reply is five fields joined by "~": name, address, tipelok, freezer, and the
            // competitors joined by commas; the last field is empty when config.competitor is
            // null.
            String apelanggan  = config.cust.get_NamaCust();
            String aalamat  = config.cust.get_AlamatCust();
            String jcomp = config.competitor == null ? "" : TextUtils.join(",", config.competitor);
            return apelanggan+"~"+aalamat+"~"+config.tipelok+"~"+config.freezer+"~"+jcomp;
        }
        @android.webkit.JavascriptInterface
        public double getValueLatt(){
            // wait a moment if no location has been received yet
            if (config.latt ==0){
                SystemClock.sleep(3000);
            }
            return config.latt;
        }
        @android.webkit.JavascriptInterface
        public double getValueLongi(){
            return config.longi;
        }
        @android.webkit.JavascriptInterface
        public void callMap(){
            Intent intent = new Intent(getActivity(), MapLocation.class);
            startActivity(intent);
        }
        @android.webkit.JavascriptInterface
        public void callRefreshLattLong(){
        }
        @android.webkit.JavascriptInterface
        public void callSaveData(final String values){
            // saveData creates a ProgressDialog, which must be done on the UI thread, so the call
            // is posted there.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    saveData(values);
                }
            });
        }
    }
    /**
     * Runs the save off the UI thread; the dialog cannot be cancelled, so the user cannot act on
     * the form until the worker dismisses it on the success, error or exception path.
     */
    private void saveData(String v) {
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Simpan...");
        progressDialog.show();
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        // The activity is captured before the thread starts so the worker keeps one reference for
        // its later runOnUiThread and Toast calls.
        final Activity activity = getActivity();
        new Thread( new Runnable() {
            public void run() {
                try {
                    mvitem amvitem =new mvitem();
                    // Slots 2, 4, 8 and 9 always come from shared config whatever the page sends;
                    // only slots 6, 7 and 10 depend on the value string.
                    amvitem.SetData(2, config.cust.get_NamaCust());
                    amvitem.SetData(4,config.cust.get_AlamatCust());
                    amvitem.SetData(8,String.valueOf(config.latt));
                    amvitem.SetData(9,String.valueOf(config.longi ));
                    // Value is "f0~f1~competitors"; "~~" means all three are empty and nothing
                    // more is set. split drops trailing empty strings, so "abc~~" yields one
                    // element and only slot 6 is set, while "~x~" yields ["", "x"] and only slot 7
                    // is set.
                    if (!v.equals("~~")){
                        String [] sdata = v.split("\\~");
                        int n = sdata.length;
                        if (n>0){
                            if (!sdata[0].equals("")){
                                amvitem.SetData(6,sdata[0]);
                            }
                        }
                        if (n>1){
                            if (!sdata[1].equals("")){
                                amvitem.SetData(7,sdata[1]);
                            }
                        }
                        if (n>2){
                            if (!sdata[2].equals("")){
                                // Each comma-separated competitor goes to slot 10 with a 1-based
                                // sub-index, e.g. "B,C" sets (10,1)="B" and (10,2)="C".
                                String [] cmpetitor = sdata[2].split(",");
                                for (int i=0;i<cmpetitor.length;i++){
                                    amvitem.SetData(10,i+1,cmpetitor[i]);
                                }
                            }
                        }
                    }

                    SP_SAVE_MV aSPSave = new SP_SAVE_MV();
                    String amv = amvitem.Contents();
                    // The save is keyed by the current customer id and carries the packed mvitem
                    // contents; the outcome is read back from the same SP_SAVE_MV object
                    // afterwards.
                    aSPSave.save_sp(config.serverdb, "1", config.cust.get_IdCust(), amv, "1", "SD.MasterCustProf_Save", "");
                    String _DispMsg = aSPSave.get_DispMsg();
                    String _ErrMsg = aSPSave.getIErrMsg();
                    // An empty error message means success; the "".equals form also sends a null
                    // message to the error branch without throwing.
                    if("".equals(_ErrMsg)){
                        progressDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // The transaction goes through the shared activity in
                                // config.Menulistact and replaces the flContent container, so this
                                // fragment leaves the screen after a successful save.
                                FragmentTransaction tx = config.Menulistact.getSupportFragmentManager().beginTransaction();
                                tx.replace(R.id.flContent, new InfoCustomer());
                                tx.commit();
                                Toast.makeText(activity, _DispMsg, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }else {
                        progressDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(activity, _ErrMsg, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }catch (final Exception e){
                    progressDialog.dismiss();
                    e.printStackTrace();
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(activity, e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }
}
