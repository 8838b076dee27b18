/*
 * Lets the user pick customers from the full customer list in a WebView and add them to the
 * current DSR as extra calls. The page reads the list as JSON from sendJSONtoHtml, the done and
 * total counts from Ncust, and the ids already added from sendExtraCall. Choosing a customer calls
 * MenuListCust, which shows a confirmation dialog on the UI thread. Confirming writes the customer
 * to custAdapter, flags it in allcustAdapter, records its id in config.idcustExtracall and reloads
 * the page.
 */
package sydavex.msafe2017.menu;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sydavex.msafe2017.R;
import sydavex.msafe2017.clsumum.config;

public class ExtraCall extends AppCompatActivity {
    WebView myWebView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_layout);
        myWebView = (WebView) findViewById(R.id.webview);
        myWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.addJavascriptInterface(new WebAppInterface(this), "JSIAndroid");
        myWebView.loadUrl("file:///android_asset/Html/list-extracall.html");
    }
    /**
     * Builds {"custs":[...]} with one object per row, keyed by the cursor's own names for its
     * first seven columns. If reading a row fails part way, the fields read so far are still
     * added, and the cursor is closed once all rows are read.
     */
    public JSONObject CursortoJSON(){
        Cursor acur = config.allcustAdapter.getAllCust();
        JSONObject oArrayCust = new JSONObject();
        JSONArray jArrayCust = new JSONArray();
        if (acur != null) {
            acur.moveToFirst();
            while (!acur.isAfterLast()) {
                JSONObject rowObject = new JSONObject();
                if (acur.getColumnName(0) != null) {
                    try {
                        rowObject.put(acur.getColumnName(0), acur.getString(0));
                        rowObject.put(acur.getColumnName(1), acur.getString(1));
                        rowObject.put(acur.getColumnName(2), acur.getString(2));
                        rowObject.put(acur.getColumnName(3), acur.getString(3));
                        rowObject.put(acur.getColumnName(4), acur.getString(4));
                        rowObject.put(acur.getColumnName(5), acur.getString(5));
                        rowObject.put(acur.getColumnName(6), acur.getString(6));
                    } catch (Exception e) {
                    }
                }
                jArrayCust.put(rowObject);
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
    protected void onResume(){
        super.onResume();
        // The page is reloaded on each resume so its lists are read again, including after
        // returning from another activity.
        myWebView.loadUrl("file:///android_asset/Html/list-extracall.html");
    }

    public class WebAppInterface {
        Context mContext;
        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }
        @android.webkit.JavascriptInterface
        public String sendJSONtoHtml(){
            return CursortoJSON().toString();
        }
        @android.webkit.JavascriptInterface
        public String Ncust(){
            int sumCust = config.allcustAdapter.getJmlRow("");
            int finishedCust = config.allcustAdapter.getJmlRow("1");
            return finishedCust+"~"+sumCust;
        }
        @android.webkit.JavascriptInterface
        public String sendExtraCall(){
            int n=0;
            String adata ="";
            // Each id is followed by "~", so two ids give "A~B~" and none gives "".
            n = config.idcustExtracall.size();
            if (n>0){
                for (int i=0;i<n;i++){
                    adata=adata+config.idcustExtracall.get(i)+"~";
                }
            }
            return adata;
        }
        @android.webkit.JavascriptInterface
        public void MenuListCust(final String iData) {
            // Dialogs must be built on the UI thread, while bridge methods run on the WebView's
            // JavaScript thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    showNotif(iData);
                }
            });
        }

        @android.webkit.JavascriptInterface
        public void backArrow(){
            // Lets the page close this activity from its own back control.
            finish();
        }
    }

    public void showNotif(String iData){
        // Expects "id~name~address~order[~top[~blhgr]]", and fewer than four fields throws
        // ArrayIndexOutOfBoundsException. A missing fifth or sixth field defaults to "0", so
        // "C1~Ana~Jl~3" gives top 0.
        String[] separated = iData.split("~");
        final String aId = separated[0];
        final String aNma = separated[1];
        final String aAlmt =separated[2];
        final String aUrt =separated[3];
        final String aTop = separated.length > 4 ? separated[4] : "0";
        final String aBlhGr = separated.length > 5 ? separated[5] : "0";
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ExtraCall.this);
        alertDialog.setIcon(R.drawable.ic_infocust);
        alertDialog.setCancelable(false);
        alertDialog.setTitle("");
        alertDialog.setMessage("Tambahkan cust "+ aId+"-"+aNma+" ke aktif ?");

        alertDialog.setPositiveButton(android.R.string.yes,   new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // Order, top and blhgr are parsed with Integer.parseInt here, so a non-numeric
                // field throws inside the click handler. The customer is stored with status "1",
                // source "dsr" and the current DSR number.
                config.custAdapter.createCustomer(aId,aNma,aAlmt,"","1","","dsr", config.myDSR.get_noDSR(),Integer.parseInt(aUrt),Integer.parseInt(aTop),Integer.parseInt(aBlhGr),"","");
                config.allcustAdapter.UpdateallCustFlag(aId, "1");
                // Adding the id here makes sendExtraCall report it the next time the page loads.
                config.idcustExtracall.add(aId);
                AlertDialog.Builder alertDialogIn = new AlertDialog.Builder(ExtraCall.this);
                alertDialogIn.setMessage("Cust "+ aId+"-"+aNma+" sudah ditambahkan");
                alertDialogIn.setPositiveButton(android.R.string.yes,   new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // Reloading after the user acknowledges makes the page read the
                                // list again, where this customer now carries flag "1".
                                myWebView.loadUrl("file:///android_asset/Html/list-extracall.html");
                            }
                        });
                        dialog.dismiss();
                    }
                });
                alertDialogIn.show();
            }
        });
        alertDialog.setNegativeButton(android.R.string.no, null).show();
    }
}
