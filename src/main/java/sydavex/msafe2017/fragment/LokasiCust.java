/*
 * Shows the customer location page in a WebView and, through the JSIAndroid bridge, feeds it the
 * current customer's details and the coordinates held in config, opens the map and customer-ID
 * screens, and accepts edited location data. A save from the page is posted to the UI thread and
 * handled by saveData. saveData builds a packed mvitem record and sends it to the server on a
 * worker thread. On success it stores the coordinates locally and replaces the content with
 * InfoCustomer. A progress bar tracks page loading.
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
import android.webkit.JavascriptInterface;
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

public class LokasiCust extends Fragment  {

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

        progress = (ProgressBar) getView().findViewById(R.id.progressBarpromo);
        myWebView = (WebView) getView().findViewById(R.id.webview);


        // Consumes long presses so the WebView never starts its own long-press handling.
        myWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.addJavascriptInterface(new WebAppInterface(getActivity()), "JSIAndroid");

        // The progress bar is shown at 0 when a page starts loading and hidden when it finishes.
        myWebView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);
                progress.setProgress(100);

                super.onPageFinished(view, url);

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progress.setVisibility(View.VISIBLE);
                progress.setProgress(0);

                super.onPageStarted(view, url, favicon);
            }

        });

        myWebView.loadUrl("file:///android_asset/Html/customer-lokasi.html");

    }

    /**
     * v is the '~'-separated text from callSaveData; name, address and coordinates always come
     * from config, not from v.
     */
    private void saveData(final String v){
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Simpan...");
        progressDialog.show();
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        // Toasts must be shown on the UI thread, after this fragment may already be replaced
        final Activity activity = getActivity();

        new Thread(new Runnable() {
            public void run() {
                try {

                    mvitem amvitem = new mvitem();
                    String alat = String.valueOf(config.latt);
                    String alon = String.valueOf(config.longi);
                    amvitem.SetData(2, config.cust.get_NamaCust());
                    amvitem.SetData(4, config.cust.get_AlamatCust());
                    amvitem.SetData(8, alat);
                    amvitem.SetData(9, alon);


                    // values come as "field6~field7~competitor1,competitor2,..."
                    if(!v.equals("~~")){
                        String sdata[] = v.split("\\~");
                        int n = sdata.length;

                        if(n > 0) {
                            if(!sdata[0].equals(""))
                                amvitem.SetData(6, sdata[0]);
                        }

                        if(n > 1) {
                            if(!sdata[1].equals(""))
                                amvitem.SetData(7, sdata[1]);
                        }

                        if(n > 2) {
                            if(!sdata[2].equals("")) {
                                String[] cmpetitor = sdata[2].split(",");

                                for (int i = 0; i < cmpetitor.length; i++) {
                                    amvitem.SetData(10, i + 1, cmpetitor[i]);
                                }
                            }
                        }
                    }


                    SP_SAVE_MV aSPSave = new SP_SAVE_MV();
                    String amv = amvitem.Contents();
                    // Unlike the giro save, the user argument is the fixed "1" and the customer id
                    // stands as the document id.
                    aSPSave.save_sp(config.serverdb, "1",config.cust.get_IdCust() ,amv,"1","SD.MasterCustLokasi_Save", "");

                    String _DispMsg = aSPSave.get_DispMsg();
                    String _ErrMsg=aSPSave.getIErrMsg();


                    // Only an exactly empty error message counts as success; null or any text goes
                    // to the else branch.
                    if("".equals(_ErrMsg)) {
                        // The local customer row gets the same coordinates that were sent, before
                        // the screen changes.
                        config.custAdapter.updatelokasi(config.cust.get_IdCust(),alat ,alon);
                        progressDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // Swaps in InfoCustomer through the fragment manager of
                                // config.Menulistact, on the UI thread.
                                FragmentTransaction tx = (config.Menulistact).getSupportFragmentManager().beginTransaction();
                                tx.replace(R.id.flContent, new InfoCustomer());
                                tx.commit();
                                Toast.makeText(activity,_DispMsg , Toast.LENGTH_SHORT).show();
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
                }catch(final Exception ex) {
                    // Any failure, including one from the server call, is shown as the exception
                    // text in a toast.
                    progressDialog.dismiss();
                    ex.printStackTrace();
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(activity, ex.toString(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }


    public class WebAppInterface {
        Context mContext;
        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public String getIDcust(){
            // Returns an empty string when no customer is selected.
            if (config.cust!= null)
                return config.cust.get_IdCust();
            else
                return "";
        }
        @JavascriptInterface
        public void callDialog(){
            startActivity(new Intent(getActivity(), IDcustomer_Dialog.class));
        }
        @JavascriptInterface
        public String dtailIDcust(){

            // Joins the fields into name~address~tipelok~freezer~competitors with competitors
            // comma-joined, e.g. "N~Addr~T~F~X,Y"; a null competitor list gives an empty last
            // part.
            String jcomp = config.competitor == null ? "" : TextUtils.join(",", config.competitor);

            return config.cust.get_NamaCust()+"~"+config.cust.get_AlamatCust()+"~"+config.tipelok+"~"+config.freezer+"~"+jcomp;
        }


        @JavascriptInterface
        public double getValueLatt(){
            // Runs on the bridge thread: while latitude is still 0 it blocks that thread once for
            // 3 s, then returns config.latt as it is then, which can still be 0.
            if(config.latt==0)
                SystemClock.sleep(3000);

            return config.latt;
        }

        @JavascriptInterface
        public  double getValueLongi(){
            // Returns at once, without the wait getValueLatt makes.
            return config.longi;
        }



        @JavascriptInterface
        public void callMap(){
            // Opens the MapLocation activity on top of this screen.
            Intent intent =new Intent(getActivity(), MapLocation.class);

            startActivity(intent);

        }
        @JavascriptInterface
        public void callRefreshLattLong(){


        }

        @JavascriptInterface
        public void  callSaveData(final String values){
            // Posted to the UI thread because saveData creates and shows a ProgressDialog.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    saveData(values);
                }
            });

        }

    }

}
