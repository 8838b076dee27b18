/*
 * Shows the salesman's customer list in a local HTML page and answers its script calls through the
 * JSIAndroid bridge. CursortoJSON reads customers from config.custAdapter into a {"custs":[...]}
 * object and adds a call count for rows whose status column is "2". The page pulls that object
 * through sendJSONtoHtml or sendcolor, and pulls progress counts through Ncust. Choosing a
 * customer fills the shared config.cust object and opens MenuListCustomer, while a map request
 * turns the stored location into a navigation intent. onResume reloads the page so the list
 * reflects changes made in screens opened from it.
 */
package sydavex.msafe2017.menu;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sydavex.msafe2017.R;
import sydavex.msafe2017.clsumum.config;
import sydavex.msafe2017.clsumum.customer;

public class ListCustomer extends AppCompatActivity {
    WebView myWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_layout);

        myWebView = (WebView) findViewById(R.id.webview);
        // Returning true consumes long presses, so the WebView's default long-press handling does
        // not run.
        myWebView.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                return true;
            }
        });
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.addJavascriptInterface(new WebAppInterface(this), "JSIAndroid");
        myWebView.loadUrl("file:///android_asset/Html/list-customer.html");
        // Remote debugging of the page is turned on only for debuggable builds on API 19 and
        // later, where the call exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    /**
     * Shows msg in a non-cancelable alert that only its button closes.
     */
    private void Tampil_failed(String msg){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ListCustomer.this);
        alertDialog.setTitle("Warning...");
        alertDialog.setMessage(msg);
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton("YES",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Returns "lat,lng" for the customer, or "" when no cursor or no row comes back.
     */
    public String getlokasi(String iid){
        String adata = "";
        // Only the first row is read, so lat "-6.2" and lng "106.8" give "-6.2,106.8".
        Cursor acur = config.custAdapter.getCustLokasi("idCust", iid);
        if (acur != null) {
            if (acur.moveToFirst()) {
                //0,1 = lat,lng
                adata = acur.getString(0) + "," + acur.getString(1);
            }
            acur.close();
        }

        return adata;
    }

    /**
     * Builds one JSON object per customer row from columns 0-3 and 8-11, each keyed by its column
     * name, and wraps the array under "custs". Columns 4-7 are not sent.
     */
    public JSONObject CursortoJSON(){
        Cursor acur = config.custAdapter.getCustBy("dsr", "dsr");
        String colName = "";
        JSONObject oArrayCust = new JSONObject();
        JSONArray jArrayCust = new JSONArray();

        if (acur != null) {
            // On an empty cursor moveToFirst leaves it past the last row, so the loop is skipped
            // and "custs" is an empty array.
            acur.moveToFirst();

            while (!acur.isAfterLast()) {
                JSONObject rowObject = new JSONObject();

                colName = acur.getColumnName(0);
                if (colName != null) {
                    // Any exception in this block is swallowed, so a row that fails partway is
                    // still added below, holding only the keys set before the failure.
                    try {
                        rowObject.put(acur.getColumnName(0), acur.getString(0));
                        rowObject.put(acur.getColumnName(1), acur.getString(1));
                        rowObject.put(acur.getColumnName(2), acur.getString(2));
                        rowObject.put(acur.getColumnName(3), acur.getString(3));

                        // Rows with status "2" get a "nocall" value from the CAOK query; if that
                        // query returns several rows, each one overwrites the last, so only the
                        // final jumlah stays.
                        if (  acur.getString(3).equals("2") ) {
                            Cursor c = config.transAdapter.getKetgagalcall("CAOK",acur.getString(0));
                            if (c != null) {
                                String ajumlah;
                                while (c.moveToNext()) {
                                    ajumlah = c.getString( c.getColumnIndex("jumlah") );
                                    rowObject.put("nocall", ajumlah);
                                }
                                c.close();
                            }
                        }

                        rowObject.put(acur.getColumnName(8), acur.getString(8));
                        rowObject.put(acur.getColumnName(9), acur.getString(9));
                        rowObject.put(acur.getColumnName(10), acur.getString(10));
                        rowObject.put(acur.getColumnName(11), acur.getString(11));

                    }
                    catch( Exception e ) {

                    }
                }
                jArrayCust.put(rowObject); //put to array for several cust

                acur.moveToNext();
            }
            acur.close();
        }

        try {
            oArrayCust.put("custs", jArrayCust);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return oArrayCust;
    }

    @Override
    protected void onResume() {
        super.onResume();
        myWebView.loadUrl("file:///android_asset/Html/list-customer.html");
    }

    //java script interface get value from js html
    public class WebAppInterface {
        Context mContext;
        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public String sendJSONtoHtml() {
            return CursortoJSON().toString();
        }

        @JavascriptInterface
        public String sendcolor() {
            return CursortoJSON().toString();
        }

        @JavascriptInterface
        public String Ncust(){
            // The count for "1" comes first, then the count for "", so 3 and 10 give "3~10".
            int sumCust = config.custAdapter.getJmlRow("");
            int finishedCust = config.custAdapter.getJmlRow("1");
            String getvar = String.valueOf(finishedCust) + "~" + String.valueOf(sumCust);
            return getvar;
        }

        /**
         * Fills config.cust from the chosen customer's row so the next screen can read it;
         * config.cust is created on first use and reused afterwards. Columns 3 and 4 are parsed as
         * integers, so non-numeric text there throws NumberFormatException out of this bridge
         * call.
         */
        @JavascriptInterface
        public void MenuListCust(String iidcust) {
            if (config.cust == null) {
                config.cust = new customer();
            }
            config.cust.set_IdCust(iidcust);
            Cursor acur = config.custAdapter.getCustByID( iidcust );

            if (acur != null) {
                acur.moveToFirst();
                config.cust.set_NamaCust( acur.getString(1) );
                config.cust.set_AlamatCust( acur.getString(2) );
                config.cust.set_top( Integer.parseInt(acur.getString(3) ) );
                config.cust.set_bolehgiro( Integer.parseInt(acur.getString(4) ) );
                acur.close();
                // MenuListCustomer starts only when the cursor is non-null, and it reads the
                // customer from config.cust.
                Intent intent = new Intent(ListCustomer.this, MenuListCustomer.class);
                startActivity(intent);
            }
        }

        @JavascriptInterface
        public void onGetMapDirection(String ival) {
            String adata = getlokasi(ival);
            // No stored location: "0,0", "," (an extra call's empty lat and lon) or "" (no row).
            if (adata.equals("0,0") || adata.equals(",") || adata.equals("")) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Tampil_failed("Belum ada data lokasi untuk customer ini");
                    }
                });
            } else {
                //Launch Google Maps
                Uri gmmIntentUri = Uri.parse("google.navigation:q=" + adata);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                // setPackage sends the intent only to that package.
                mapIntent.setPackage("com.google.android.apps.maps");
                startActivity(mapIntent);
            }
        }

        @JavascriptInterface
        public void backArrow() {
            // Closes the screen from the page's back control.
            finish();
        }
    }
}
