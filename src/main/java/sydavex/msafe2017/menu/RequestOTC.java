/*
 * Hosts a local HTML page in a WebView for requesting an OTC limit and bridges its JavaScript to
 * the app's database web services. The page calls the JSIAndroid bridge: sendOTC reads the current
 * request for the active DSR and returns it as a tilde-separated string, and saveOTC passes a
 * tilde-separated string to save, which writes it on a background thread and posts the outcome
 * back to the page. The shared progressDialog field is shown by whichever call is running and
 * dismissed when it ends. find_Location separately keeps config.latt and config.longi updated from
 * enabled location providers.
 */
package sydavex.msafe2017.menu;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sydavex.msafe2017.R;
import sydavex.msafe2017.clsumum.config;
import sydavex.msafe2017.clsumum.customer;
import sydavex.msafe2017.clsumum.mvitem;
import sydavex.msafe2017.webservice.GET_SP_MV_DET;
import sydavex.msafe2017.webservice.Save_SP_MV;

public class RequestOTC extends AppCompatActivity  {
    WebView myWebView;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_layout);
        myWebView = (WebView) findViewById(R.id.webview);
        // Returning true consumes the long press, so the WebView's default long-press handling
        // such as text selection does not start.
        myWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        myWebView.getSettings().setJavaScriptEnabled(true); // enable javascript
        // The name JSIAndroid is what the page's scripts use to reach the WebAppInterface methods
        // below.
        myWebView.addJavascriptInterface(new WebAppInterface(this), "JSIAndroid");
        myWebView.loadUrl("file:///android_asset/Html/request-otc.html");
    }

    public class WebAppInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void vibrate(){
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(100);
        }

        @JavascriptInterface
        public String sendOTC() {
            String adata ="";
            // Runs on the bridge thread and blocks until the read finishes, so the page receives
            // the value as the direct return of its call.
            progressDialog = ProgressDialog.show(RequestOTC.this, "Proses...", "Harap Tunggu...");
            progressDialog.show();
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            try{
                mvitem amvitem = new mvitem();
                // Slot 1 holds the DSR number and slot 7 its date; these key the read of the TREQ
                // data.
                amvitem.SetData(1,config.myDSR.get_noDSR());
                amvitem.SetData(7,config.myDSR.get_TglDsR());

                String amv;
                GET_SP_MV_DET aspget = new GET_SP_MV_DET();
                amv = amvitem.Contents();
                aspget.get_sp(
                        config.serverdb,
                        config.myuser.get_sID(),
                        "",
                        amv,
                        "[SD].[MSAFE_Read]","SD","TREQ");
                String aErrmsg = aspget.getIErrMsg();
                // A null error message means the read succeeded; otherwise adata stays empty and
                // the page gets "".
                if (aErrmsg==null)
                {
                    String aAt2, aAt3, aAt4, aAt5;
                    aAt2 = aspget.get_at2();
                    // A field whose whole text matches the single character config.VN is sent to
                    // the page as empty.
                    if (aAt2.matches(Character.toString(config.VN))) aAt2="";
                    aAt3 = aspget.get_at3();
                    if (aAt3.matches(Character.toString(config.VN))) aAt3="";
                    aAt4 = aspget.get_at4();
                    if (aAt4.matches(Character.toString(config.VN))) aAt4="";
                    aAt5 = aspget.get_at5();
                    if(aAt5.equals("New Request"))aAt5="";
                    // Field order is at5, at2, at3, at4; for example at5 "New Request" with at2
                    // "5000" and at3, at4 empty gives "~5000~~".
                    adata=aAt5 + "~" + aAt2+ "~" + aAt3+ "~" + aAt4;
                }
                progressDialog.dismiss();

            }catch (Exception e){
                e.printStackTrace();
                progressDialog.dismiss();
            }
            return adata;
        }

        @JavascriptInterface
        public void saveOTC(String idata) {
            // Returns at once; the result reaches the page later through showNotification rather
            // than as a return value.
            save(idata);
        }

        @JavascriptInterface
        public void backArrow() {
            // Closes this activity, which returns to the previous screen.
            finish();
        }
    }


    public JSONObject CursortoJSON(){

        Cursor acur = null;
        JSONObject oArrayCust = new JSONObject();
        JSONArray jArrayCust = new JSONArray();
        if (acur != null ) {
            //move to first row
            acur.moveToFirst();
            while (acur.isAfterLast() == false) {
                JSONObject rowObject = new JSONObject();
                if(acur.getColumnName(0)!=null) {
                    try {

                        rowObject.put(
                                acur.getColumnName(5),
                                acur.getString(5));

                        rowObject.put(
                                acur.getColumnName(6),
                                acur.getString(6));

                        rowObject.put(
                                acur.getColumnName(11),
                                acur.getString(11));

                    } catch (Exception e) {

                    }
                }
                jArrayCust.put(rowObject);
                acur.moveToNext();
            }
        }
        try {
            // The rows array is wrapped under the single key "cash" in the returned object.
            oArrayCust.put("cash",jArrayCust);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return oArrayCust;
    }


    /**
     * Expects s in the form "x~maxOtc~maxCar~reason", where the first field is ignored; the web
     * service call runs on a new thread so the UI thread stays free while the dialog shows.
     */
    public void save(final String s){
        progressDialog = ProgressDialog.show(RequestOTC.this, "Proses Simpan", "Harap Tunggu...");
        progressDialog.show();
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // createTrans below reads config.cust, so an empty customer is created when
                    // none is set.
                    if (config.cust == null){
                        config.cust = new customer();
                    }
                    mvitem
                            amvitem = new mvitem();
                    String[] separated = s.split("~");
                    String aId, aact, aMaxOtc, aMaxCar, aAlsn;
                    aId = config.myDSR.get_noDSR();
                    // With fewer than two fields this index throws, and the exception is only
                    // printed by the catch at the end.
                    aMaxOtc = separated[1];

                    // Missing trailing fields become empty strings; for example "x~5000" gives
                    // maxOtc "5000", maxCar "" and reason "".
                    if (separated.length>2) aMaxCar = separated[2]; else aMaxCar = "";
                    if (separated.length>3) aAlsn = separated[3]; else aAlsn = "";

                    // An existing DSR number means an update (action "2") keyed by that number in
                    // slot 1; "New" means an insert (action "1") with slot 1 left unset.
                    if (!aId.equals("New")) {
                        aact="2";
                        amvitem.SetData(1, aId);
                    } else { aact="1"; }

                    amvitem.SetData(2, aMaxOtc);
                    amvitem.SetData(3, aMaxCar);
                    amvitem.SetData(4, aAlsn);
                    amvitem.SetData(7, config.myDSR.get_TglDsR());

					Save_SP_MV aspget = new Save_SP_MV();
					String amv = amvitem.Contents();
                    aspget.save_sp(
                            config.serverdb,
                            config.myuser.get_sID(),
                            amvitem.GetData(1),
                            amv, aact,
                            "SD.MSAFE_Save","SD","TREQ");
                    String aErrmsg = aspget.getIErrMsg();
                    if (aErrmsg==null)
                    {
                        String aHasil = aspget.getIHasil();
                        String aDispmsg = aspget.get_DispMsg();
                        // For a new record the saved number is taken from the display message by
                        // removing its fixed leading text, so aHasil ends up holding the number
                        // rather than "New".
                        if (aHasil.equals("New")) aHasil = aDispmsg.replace("Dokumen Pembayaran di Simpan di Nomor ","");
                        String aStatusSO = "REQOTCOK";
                        // Records a local transaction with status REQOTCOK, storing the DSR
                        // number, the resulting document number and the submitted item contents.
                        config.transAdapter.createTrans(aStatusSO, config.cust.get_IdCust(), config.myDSR.get_noDSR(), "", aHasil, "","", "", "", amv, "");
                        // show the result, then reload the page
                        final String finalADispmsg = aDispmsg;
                        // WebView calls must happen on the UI thread, so the notification and
                        // reload are posted there from this worker thread.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // JSONObject.quote wraps the message in quotes and escapes it, so
                                // it forms a valid JavaScript string literal.
                                myWebView.loadUrl("javascript:showNotification(" + JSONObject.quote(finalADispmsg) + ",0);");
                                // Reloading the page makes it call sendOTC again and show the
                                // values just saved.
                                myWebView.loadUrl("file:///android_asset/Html/request-otc.html");
                            }
                        });
                    }
                    else
                    {
                        final String finalAErrmsg = aErrmsg;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                myWebView.loadUrl("javascript:showNotification(" + JSONObject.quote(finalAErrmsg) + ",2);");
                            }
                        });
                    }
                    progressDialog.dismiss();
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Kept as a field and set on each find_Location call.
     */
    LocationManager locationManager;
    public void find_Location(){
        Log.d("Find Location","in find_location") ;
        String location_context = Context.LOCATION_SERVICE;
        locationManager = (LocationManager)getApplicationContext().getSystemService(location_context);
        // Only providers that are currently enabled are listed, so a disabled GPS registers no
        // listener here.
        List<String> providers = locationManager.getProviders(true);
        for(String provider : providers) {
            // From API 23 the permission is checked at run time; if neither fine nor coarse
            // location is granted, fine location is requested with request code 100 and the method
            // returns without registering any listener.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 100);
                return;
            }
            // A minimum time and distance of 0 asks for every update the provider delivers, and
            // each provider gets its own listener.
            locationManager.requestLocationUpdates(provider, 0, 0, new LocationListener() {
                public void onLocationChanged(Location location) {
                    // The latest fix from any provider overwrites the shared coordinates in
                    // config, whichever provider reported last.
                    config.latt = location.getLatitude();
                    config.longi = location.getLongitude();
                }

                public void onProviderDisabled(String provider) {
                    Toast.makeText(getApplicationContext(),
                            "Gps Disabled",
                            Toast.LENGTH_SHORT).show();
                }

                public void onProviderEnabled(String provider) {
                    Toast.makeText(getApplicationContext(),
                            "Gps Enabled",
                            Toast.LENGTH_SHORT).show();
                }

                public void onStatusChanged(String provider, int status, Bundle extras) {
                }
            });

        }

    }
}
