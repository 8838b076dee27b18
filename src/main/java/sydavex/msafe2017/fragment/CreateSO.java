/*
 * Hosts a local HTML sales-order page in a WebView and connects it to the app's local database and
 * a server for listing, pricing, saving and deleting sales orders. The page calls into Java
 * through a bridge object registered as JSIAndroid. Java calls back into the page by loading
 * javascript: URLs or by evaluating script. Two activity-level floating buttons switch between an
 * add mode and a save mode, and the page and the Java code keep them in step. Pricing and saving
 * run on background threads that post results back to the UI thread. A shared status field decides
 * whether saveSO asks the server for prices or uses the prices already in the JSON.
 */
package sydavex.msafe2017.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Vibrator;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sydavex.msafe2017.R;
import sydavex.msafe2017.clsumum.config;
import sydavex.msafe2017.clsumum.mvitem;
import sydavex.msafe2017.webservice.Get_SP_MV;
import sydavex.msafe2017.webservice.Save_SP_MV;

/**
 * Fragment whose whole UI is the WebView page; the add and save buttons belong to the activity
 * layout, so their visibility is changed from several threads' posted runnables to mirror the
 * page's current screen.
 */
public class CreateSO extends Fragment {
    /**
     * Set in onActivityCreated; every bridge callback and background thread uses it to talk back
     * to the page.
     */
    WebView myWebView;
    /**
     * fab is the add button and fabsave the save button; the code keeps exactly one of them
     * visible after each transition.
     */
    FloatingActionButton fab;
    FloatingActionButton fabsave;
    /**
     * Kept as a field rather than a local because saveSO's worker thread and its error paths
     * dismiss it after the method has returned.
     */
    ProgressDialog progressDialogsave;
    /**
     * 0 means saveSO fetches prices from the server before saving; any other value makes saveSO
     * take totalharga and per-line harga from the incoming JSON. saveSO's worker resets it to 0
     * when it finishes.
     */
    int status = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.create_so,container,false);//we load the layout to that view
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getView() is non-null here because onCreateView has already returned the inflated
        // layout.
        myWebView = (WebView) getView().findViewById(R.id.webview);
        // Returning true consumes every long press, so the WebView's default long-press handling
        // such as text selection never starts.
        myWebView.setOnLongClickListener(
                new View.OnLongClickListener() {
                    public boolean onLongClick(View v) { return true;}
                });
        myWebView.getSettings().setJavaScriptEnabled(true);
        // Public methods of WebAppInterface marked @JavascriptInterface become callable from page
        // script as JSIAndroid.name(...). They run on a WebView background thread, which is why
        // they post view changes with runOnUiThread.
        myWebView.addJavascriptInterface(new WebAppInterface(getActivity()), "JSIAndroid");
        myWebView.loadUrl("file:///android_asset/Html/sales-order.html");

        //Enable chrome devtool for webView API >= 19
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Must run after myWebView is assigned, because it installs the key listener on that view.
        Backpress();

        /** floating action button to add SO, to change the page*/
        fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        fab.setVisibility(View.VISIBLE);
        fab.setImageResource(android.R.drawable.ic_menu_add);
        fab.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View view) {
                // Asks the page to switch to its create form, then flips the buttons so only save
                // is shown.
                myWebView.loadUrl("javascript:displayCreateSO()");
                fab.setVisibility(View.GONE);
                fabsave.setVisibility(View.VISIBLE);
            }
        });

        /** Floating action button to save SO*/
        fabsave = (FloatingActionButton) getActivity().findViewById(R.id.fabsave);
        fabsave.setVisibility(View.GONE);
        fabsave.setImageResource(android.R.drawable.ic_menu_save);
        fabsave.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(final View view) {
                // The argument tells the page which path is in use: "up19" when the result comes
                // back through evaluateJavascript, "down19" when it does not.
                String api = "up19";
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    myWebView.evaluateJavascript("(function() { return saveSalesOrder('"+api+"'); })();",
                            new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            // evaluateJavascript hands back the JSON text of the script's result,
                            // so an empty JS string arrives as two quote characters. Both that and
                            // a literally empty result are treated as a form with no products.
                            if(s.equals("") || s.equals("\"\"")){
                                myWebView.loadUrl("javascript:showNotification('Data Tidak Boleh Kosong !!! \nPastikan Anda Telah Mengisi Produk',1);");
                            }else{
                                // The returned text is passed to saveSO, which parses it as a JSON
                                // object.
                                saveSO(s, "Proses Simpan");
                            }
                        }
                    });
                } else {
                    // Before API 19 no return value reaches Java. receiveStringSO is the bridge
                    // entry that accepts the page's data on this path and applies the same empty
                    // check.
                    api = "down19";
                    myWebView.loadUrl("javascript:saveSalesOrder('"+api+"');");
                }
                Log.d("endfungsi", "end");
            }
        });
    }

    /**
     * Non-static inner class, so the bridge methods can reach the fragment's fields and methods
     * such as saveSO, alert and CursortoJSON.
     */
    public class WebAppInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public String sendListSO(){
            // Returns the locally stored order list as {"so":[...]} text for the page to render.
            return CursortoJSON("so").toString();
        }

        @JavascriptInterface
        public String detailSO(String idcust, String idpick){
            // Builds {"detail":{...}} for one order. Header fields come from the multivalue record
            // in column 10, and product lines come from its repeated fields 41, 44, 46, 51 and 57.
            // If several rows match, their products pile up in one array and the header keys keep
            // the last row's values.
            JSONObject ObjOut = new JSONObject();
            JSONObject ObjIn = new JSONObject();
            JSONArray ArrayIn = new JSONArray();
            // The local query takes the customer id first and the pick id second.
            Cursor acur = config.transAdapter.getSOdetail(idcust, idpick);
            if(acur!=null){
                for(acur.moveToFirst(); !acur.isAfterLast(); acur.moveToNext()) {
                    if(acur.getColumnName(0) != null){
                        try {
                            // Column 5 is stored under its own column name, so the page sees
                            // whatever key the table defines.
                            ObjIn.put(acur.getColumnName(5), acur.getString(5));
                            mvitem amvitem = new mvitem();
                            amvitem.SetData(acur.getString(10));
                            ObjIn.put("tglkirim",amvitem.GetData(2));
                            ObjIn.put("nopo",amvitem.GetData(12));
                            ObjIn.put("tipetrans",amvitem.GetData(28));
                            ObjIn.put("top",amvitem.GetData(29));
                            ObjIn.put("totalharga",amvitem.GetData(36));
                            // The count of field 41 sets the number of product lines. The per-line
                            // values are read at 1-based positions, so line idx uses position
                            // idx+1.
                            int n = amvitem.DCount(41);
                            for (int idx = 0; idx < n; idx++) {
                                JSONObject ObjDeepIn = new JSONObject();
                                ObjDeepIn.put("index",idx);
                                ObjDeepIn.put("id",amvitem.GetData(41,idx+1));
                                ObjDeepIn.put("qty",amvitem.GetData(44,idx+1));
                                ObjDeepIn.put("satuan",amvitem.GetData(46,idx+1));
                                ObjDeepIn.put("nama",amvitem.GetData(51,idx+1));
                                ObjDeepIn.put("harga",amvitem.GetData(57,idx+1));
                                ArrayIn.put(ObjDeepIn);
                            }
                            // Any exception while reading a row is printed and that row's
                            // remaining keys are skipped; the partial object is still returned.
                            ObjIn.put("produks", ArrayIn);
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                }
                acur.close();
            }
            try {
                // Even when the cursor is null or empty, the page still gets {"detail":{}}.
                ObjOut.put("detail", ObjIn);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return ObjOut.toString();
        }

        @JavascriptInterface
        public String listTipeBayar(){
            // Returns payment options as "label-code" pairs joined by "~". Credit and transfer
            // appear only when the customer's top is non-zero; giro appears only when the giro
            // flag is non-zero.
            String adata = "";
            String aTop = String.valueOf(config.cust.get_top());
            String aBlhgiro = String.valueOf(config.cust.get_bolehgiro());

            // Example: top 30 and giro flag 1 give "Kredit (TOP=30)-K~Tunai-T~Giro-G~Transfer-R",
            // while top 0 and giro flag 0 give just "Tunai-T". Both values are compared as their
            // decimal text against "0".
            if(!aTop.equals("0") && !aBlhgiro.equals("0")){
                adata = "Kredit (TOP="+String.valueOf(config.cust.get_top())+")-K~Tunai-T~Giro-G~Transfer-R";
            }else{
                if(!aTop.equals("0") && aBlhgiro.equals("0")){
                    adata = "Kredit (TOP="+String.valueOf(config.cust.get_top())+")-K~Tunai-T~Transfer-R";
                }else{
                    if(aTop.equals("0") && !aBlhgiro.equals("0")){
                        adata = "Tunai-T~Giro-G";
                    }else{
                        adata = "Tunai-T";
                    }
                }
            }
            return adata;
        }

        @JavascriptInterface
        public void receiveStringSO(String value) {
            // Only an empty string is rejected here; the quoted-empty case handled in the save
            // button callback cannot occur on this path.
            if(!value.equals("")){
                saveSO(value, "Proses Simpan");
            }else{
                // Bridge calls run off the UI thread, so the page notification is posted to it.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        myWebView.loadUrl("javascript:showNotification('Data Tidak Boleh Kosong !!! \nPastikan Anda Telah Mengisi Produk',1);");
                    }
                });
            }
        }

        @JavascriptInterface
        public void deleteSO(String idpick, String idcust){
            // Note the argument order: pick id first, then customer id, which alert swaps back
            // when it queries the database.
            alert(idpick, idcust);
        }

        @JavascriptInterface
        public void simulasiHarga(String aJson){
            // status is 1 only while simulasiharga is running. simulasiharga only starts a thread,
            // so status is back to 0 right after the thread is launched.
            status = 1;
            simulasiharga(aJson);
            status = 0;
        }

        @JavascriptInterface
        public String listProd(){
            // Any argument other than "so" makes CursortoJSON read products, so this returns
            // {"produks":[...]}.
            return CursortoJSON("produks").toString();
        }

        @JavascriptInterface
        public void receiveStringBackpress(String value) {
            // Entry point for the pre-API-19 back path, where the page reports its navigation
            // state through the bridge instead of a return value.
            runBackpress(value);
        }

        @JavascriptInterface
        public void floatingBtn(){
            // Lets the page put the buttons into save mode, for example when it opens an existing
            // order for editing.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    fab.setVisibility(View.GONE);
                    fabsave.setVisibility(View.VISIBLE);
                }
            });
        }

        /**
         * Vibrates for 100 milliseconds when the page asks.
         */
        @JavascriptInterface
        public void vibrate(){
            ((Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100);
        }
    }

    /**
     * Converts a local cursor into {s:[rows]}. s equal to "so" reads the order list, and any other
     * value reads all products. Each row is appended even if an exception left it partly or wholly
     * empty, so the array length always matches the cursor row count.
     */
    public JSONObject CursortoJSON(String s){
        JSONObject oArrayCust = new JSONObject();
        Cursor Acursor = null;
        JSONArray jArrayCust = new JSONArray();
        // Order rows expose columns 0-3, 5 and 6 under their column names, plus tglkirim taken
        // from field 2 of the multivalue record in column 10. Column 4 is not sent.
        if(s.equals("so")){
            Acursor = config.transAdapter.getListSO();
            if(Acursor!=null){
                for(Acursor.moveToFirst(); !Acursor.isAfterLast(); Acursor.moveToNext()) {
                    JSONObject rowObject = new JSONObject();
                    if(Acursor.getColumnName(0) != null){
                        try {
                            rowObject.put(Acursor.getColumnName(0), Acursor.getString(0));
                            rowObject.put(Acursor.getColumnName(1), Acursor.getString(1));
                            rowObject.put(Acursor.getColumnName(2), Acursor.getString(2));
                            rowObject.put(Acursor.getColumnName(3), Acursor.getString(3));
                            rowObject.put(Acursor.getColumnName(5), Acursor.getString(5));
                            rowObject.put(Acursor.getColumnName(6), Acursor.getString(6));
                            mvitem amvitem = new mvitem();
                            amvitem.SetData(Acursor.getString(10));
                            rowObject.put("tglkirim",amvitem.GetData(2));
                        }catch (Exception e) {
                        }
                    }
                    // Exceptions inside the try are swallowed, so a bad record yields a row
                    // missing its later keys rather than a missing row.
                    jArrayCust.put(rowObject);
                }
                Acursor.close();
            }
        }else{
            // Product rows expose columns 0, 1, 5 and 7 under their column names.
            Acursor = config.prodAdapter.fetchAllProduct();
            if(Acursor!=null){
                for(Acursor.moveToFirst(); !Acursor.isAfterLast(); Acursor.moveToNext()) {
                    JSONObject rowObject = new JSONObject();
                    if(Acursor.getColumnName(0) != null){
                        try {
                            rowObject.put(Acursor.getColumnName(0), Acursor.getString(0));
                            rowObject.put(Acursor.getColumnName(1), Acursor.getString(1));
                            rowObject.put(Acursor.getColumnName(5), Acursor.getString(5));
                            rowObject.put(Acursor.getColumnName(7), Acursor.getString(7));
                        }catch(Exception e){
                        }
                    }
                    jArrayCust.put(rowObject);
                }
                Acursor.close();
            }
        }
        try {
            // The array is keyed by the selector itself, which is why listProd receives the key
            // "produks".
            oArrayCust.put(s,jArrayCust);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    return oArrayCust;
    }

    /**
     * Asks the server for prices on the current form without saving anything, and sends the result
     * to the page's getHarga. It builds the same multivalue record as saveSO, but without product
     * names or prices.
     */
    public void simulasiharga(final String iSOandProd){
        // Not cancelable, so the user cannot interact until the worker dismisses it on success,
        // server error or exception.
        final ProgressDialog progressDialogharga = ProgressDialog.show(getActivity(), "Proses Harga","Harap Tunggu...");
        progressDialogharga.show();
        progressDialogharga.setCancelable(false);
        progressDialogharga.setCanceledOnTouchOutside(false);
        // Keeps the UI thread free while the JSON is parsed and the server call runs.
        Thread background = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Message msg = new Message();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                    String currentDateandTime = sdf.format(new Date());

                    JSONObject obj = new JSONObject(iSOandProd);

                    mvitem amvitem = new mvitem();

                    // "New" marks an unsaved order; field 19 is set only for an existing document
                    // number and is also passed to the server as the record key.
                    if(!obj.getString("nodok").equals("New")){
                        amvitem.SetData(19, obj.getString("nodok"));
                    }
                    amvitem.SetData(12, obj.getString("nopo"));
                    amvitem.SetData(2, obj.getString("tglkirim"));
                    // Today's date as yyyyMMdd, for example 20240105 style, goes into field 16.
                    amvitem.SetData(16, currentDateandTime);
                    amvitem.SetData(18, config.cust.get_IdCust());
                    amvitem.SetData(28, obj.getString("tipebayar"));
                    amvitem.SetData(29, String.valueOf(config.cust.get_top()));

                    JSONArray prod = obj.getJSONArray("produks");
                    // Products are written at 1-based positions of the repeated fields: id at 41,
                    // qty at 44 and satuan at 46.
                    for(int idx=0; idx < prod.length(); idx++) {
                        JSONObject oprod = prod.getJSONObject(idx);
                        amvitem.SetData(41, idx + 1, oprod.getString("id"));
                        amvitem.SetData(44, idx + 1, oprod.getString("qty"));
                        amvitem.SetData(46, idx + 1, oprod.getString("satuan"));
                    }

                    // Fields 5, 6, 9 and 13 come from the current myDSR session, so that object
                    // must be populated before pricing.
                    amvitem.SetData(5, config.myDSR.get_IDSoff());
                    amvitem.SetData(6, config.myDSR.get_Personal());
                    amvitem.SetData(9, config.myDSR.get_noDSR());
                    amvitem.SetData(13, config.myDSR.get_TglDsR());

                    Get_SP_MV aspget = new Get_SP_MV();
                    String amv = amvitem.Contents();
                    // Runs synchronously on this worker thread; a null error message afterwards
                    // means the call succeeded.
                    aspget.get_sp(config.serverdb, config.myuser.get_sID(),
                            amvitem.GetData(19),
                            amv, "SD.HargaDisc_Get", "SD", "SO");

                    String aErrmsg = aspget.getIErrMsg();
                    if (aErrmsg == null) {
                        String aHasil = aspget.getIHasil();
                        final mvitem bmvitem = new mvitem();
                        bmvitem.SetData(aHasil);

                        final JSONObject ObjIn = new JSONObject();
                        ObjIn.put("hrgtotal",bmvitem.GetData(36));
                        JSONArray ArrayIn = new JSONArray();
                        // One price is sent per entry of field 57 in the server reply, in line
                        // order.
                        int n = bmvitem.DCount(57);
                        for (int idx = 0; idx < n; idx++) {
                            try {
                                // Each line price is (field 57 minus field 40) times 1.1. For
                                // example, "1000" and "100" give (1000 − 100) × 1.1, roughly 990,
                                // sent as its String.valueOf text. Parsing goes through float, so
                                // large values lose precision.
                                double atotharga = Float.parseFloat(bmvitem.GetData(57, idx + 1));
                                try {
                                    double atotdiskon = Float.parseFloat(bmvitem.GetData(40, idx + 1));
                                    double atotakhir = atotharga - atotdiskon;
                                    atotharga = atotakhir * (1.1);
                                    ArrayIn.put(String.valueOf(atotharga));
                                }catch(Exception e){
                                    // If the discount is missing or not numeric, the raw field 57
                                    // text is sent unchanged.
                                    ArrayIn.put(bmvitem.GetData(57, idx + 1));
                                }
                            }catch(Exception e){
                                // If the price itself cannot be parsed, its raw text (possibly
                                // null) is put in the array.
                                ArrayIn.put(bmvitem.GetData(57, idx + 1));
                            }
                        }
                        ObjIn.put("hrgdetail", ArrayIn);
                        // On a server error the dialog is dismissed and the page gets no price
                        // update or message.
                        progressDialogharga.dismiss();

                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                // The JSON is quoted as a JS string literal, so getHarga receives
                                // a string it must parse itself.
                                myWebView.loadUrl("javascript:getHarga(" + JSONObject.quote(ObjIn.toString()) + ");");
                            }
                        });
                    }else{
                        progressDialogharga.dismiss();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    progressDialogharga.dismiss();
                }
            }
        });
        background.start();

    }

    /**
     * To save Sales Order json (from web html)
     **/
    public void saveSO(final String iSOandProd, final String psn){
            // Shared entry for create, update and delete. The action is chosen from the JSON and
            // the data is written to the server and then to the local table. psn becomes the
            // dialog title, so delete shows a different caption.
            progressDialogsave = ProgressDialog.show(getActivity(), psn,"Harap Tunggu...");
            progressDialogsave.show();
            progressDialogsave.setCancelable(false);
            progressDialogsave.setCanceledOnTouchOutside(false);
            Thread background = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Message msg = new Message();
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                        String currentDateandTime = sdf.format(new Date());

                        // A JSON parse failure or a missing required key such as nopo, tglkirim,
                        // tipebayar or produks jumps to the catch below, which shows the exception
                        // text on the page.
                        JSONObject obj = new JSONObject(iSOandProd);

                        String aact;
                        mvitem amvitem = new mvitem();

                        // Action codes: no nodok key means delete ("3", keyed by idpick); nodok
                        // other than "New" means update ("2"); nodok "New" means create ("1"),
                        // with field 19 left unset.
                        if(!obj.has("nodok")){
                            aact = "3";
                            amvitem.SetData(19, obj.getString("idpick"));
                        }else{
                            if(!obj.getString("nodok").equals("New")){
                                aact = "2";
                                amvitem.SetData(19, obj.getString("nodok"));
                            }else{
                                aact = "1";
                            }
                        }

                        amvitem.SetData(12, obj.getString("nopo"));
                        amvitem.SetData(2, obj.getString("tglkirim"));
                        amvitem.SetData(16, currentDateandTime);
                        amvitem.SetData(18, config.cust.get_IdCust());
                        amvitem.SetData(28, obj.getString("tipebayar"));
                        amvitem.SetData(29, String.valueOf(config.cust.get_top()));

                        // With a non-zero status the caller already has prices, so the total is
                        // taken from the JSON and each line needs a harga key.
                        if(status != 0){
                            amvitem.SetData(36, obj.getString("totalharga"));
                        }

                        // Each line also needs a nama, which goes into field 51 and is stored
                        // locally with the record.
                        JSONArray prod = obj.getJSONArray("produks");
                        for(int idx=0; idx < prod.length(); idx++) {
                            JSONObject oprod = prod.getJSONObject(idx);
                            amvitem.SetData(41, idx + 1, oprod.getString("id"));
                            amvitem.SetData(44, idx + 1, oprod.getString("qty"));
                            amvitem.SetData(51, idx + 1, oprod.getString("nama"));
                            amvitem.SetData(46, idx + 1, oprod.getString("satuan"));
                            if(status != 0){
                                amvitem.SetData(57, idx + 1, oprod.getString("harga"));
                            }
                        }

                        amvitem.SetData(5, config.myDSR.get_IDSoff());
                        amvitem.SetData(6, config.myDSR.get_Personal());
                        amvitem.SetData(9, config.myDSR.get_noDSR());
                        amvitem.SetData(13, config.myDSR.get_TglDsR());


                        // Holds the pricing reply; it is only filled on the status 0 path.
                        final mvitem bmvitem = new mvitem();

                        // With status 0, prices come from the server first. If that lookup returns
                        // an error message, nothing is saved and the error is shown.
                        if(status == 0) {
                            Get_SP_MV aspget = new Get_SP_MV();
                            String amv = amvitem.Contents();
                            aspget.get_sp(config.serverdb, config.myuser.get_sID(),
                                    amvitem.GetData(19),
                                    amv, "SD.HargaDisc_Get", "SD", "SO");

                            String aErrmsg = aspget.getIErrMsg();
                            if (aErrmsg == null) {
                                String aHasil = aspget.getIHasil();

                                bmvitem.SetData(aHasil);

                                // Server prices overwrite the total in field 36 and each line's
                                // field 57, so the saved record and the local copy carry the
                                // server's figures.
                                amvitem.SetData(36, bmvitem.GetData(36));
                                int n = bmvitem.DCount(57);
                                for (int idx = 0; idx < n; idx++) {
                                    amvitem.SetData(57, idx + 1, bmvitem.GetData(57, idx + 1));
                                }
                            } else {
                                progressDialogsave.dismiss();
                                final String finalAErrmsg = aErrmsg;
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        myWebView.loadUrl("javascript:showNotification(" + JSONObject.quote(finalAErrmsg) + ",2);");
                                        fab.setVisibility(View.GONE);
                                        fabsave.setVisibility(View.VISIBLE);
                                    }
                                });
                                // This early return skips the status reset at the end, but this
                                // branch runs only when status is already 0.
                                return;
                            }
                        }

                        // Sends the full record with the action code; on success the reply's
                        // result text is used as the local key for the transaction.
                        Save_SP_MV aspget = new Save_SP_MV();
                        String amv = amvitem.Contents();
                        aspget.save_sp(config.serverdb, config.myuser.get_sID(),
                                amvitem.GetData(19),
                                amv, aact, "SD.SO_Save", "SD","SO");

                        final String aErrmsg = aspget.getIErrMsg();
                        // A null error message means the server accepted the action, and only then
                        // is the local database changed.
                        if (aErrmsg == null) {

                            String aHasil = aspget.getIHasil();
                            String aDispMsg = aspget.get_DispMsg();
                            String aStatusSO = "SOOK";

                            // Create inserts a new local transaction, update rewrites it, and
                            // delete removes the row matching the returned key. All three store
                            // the status text "SOOK".
                            if(aact.equals("1")){
                                config.transAdapter.createTrans(aStatusSO, config.cust.get_IdCust(),
                                            config.myDSR.get_noDSR(), "", aHasil,
                                            amvitem.GetData(36), "", "", "", amv, "");
                            }else{
                                if(aact.equals("2")){
                                    config.transAdapter.UpdateTrans(aStatusSO, config.cust.get_IdCust(),
                                            config.myDSR.get_noDSR(), "", aHasil,
                                            amvitem.GetData(36), "", "", "", amv, "");
                               }else{
                                    config.transAdapter.deleteByIdPick(aStatusSO,aHasil);
                                }
                            }

                            // Flags the current customer with "1" after any successful create,
                            // update or delete.
                            config.custAdapter.UpdateCustFlag(config.cust.get_IdCust(), "1");

                            progressDialogsave.dismiss();

                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    // Reloading the page returns it to its list view, so the
                                    // buttons go back to add mode.
                                    myWebView.loadUrl("file:///android_asset/Html/sales-order.html");
                                    fab.setVisibility(View.VISIBLE);
                                    fabsave.setVisibility(View.GONE);
                                }
                            });

                        }   else {
                            progressDialogsave.dismiss();

                            final String finalAErrmsg = aErrmsg;
                            final String finalAact = aact;
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    // message is quoted as a JS string literal so quotes in it cannot break the script
                                    myWebView.loadUrl("javascript:showNotification(" + JSONObject.quote(finalAErrmsg) + ",2);");
                                    // After a failed delete the page is still on the list, so add
                                    // mode is restored; after a failed create or update the user
                                    // stays in save mode to retry.
                                    if(!finalAact.equals("3")){
                                        fab.setVisibility(View.GONE);
                                        fabsave.setVisibility(View.VISIBLE);
                                    }else{
                                        fab.setVisibility(View.VISIBLE);
                                        fabsave.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }
                    } catch (final Exception e) {
                        // Any exception, including JSON errors in the incoming text, is reported
                        // on the page as the exception's text and leaves save mode on.
                        e.printStackTrace();
                        progressDialogsave.dismiss();
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                    myWebView.loadUrl("javascript:showNotification("+JSONObject.quote(e.toString())+",2);");
                                    fab.setVisibility(View.GONE);
                                    fabsave.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                    // Resets the flag that alert or a price preview may have set, so the next save
                    // button press fetches fresh server prices.
                    status = 0;
                }
            });
            background.start();
    }

    /**
     * Alert dialog
     **/
    public void alert(final String iPick, final String iIdcust)
    {
        // Confirmation dialog for deleting one order. On OK it rebuilds the order from the local
        // table and sends it through saveSO as a delete.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle("PERINGATAN");
        alertDialog.setMessage("Ingin menghapus SO ini " + iPick + " ?");
        alertDialog.setIcon(R.mipmap.ic_launcher);
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        JSONObject ObjOut = new JSONObject();
                        JSONObject ObjIn = new JSONObject();
                        JSONArray ArrayIn = new JSONArray();
                        // The database query expects the customer id before the pick id, the
                        // reverse of this method's parameters.
                        Cursor acur = config.transAdapter.getSOdetail(iIdcust, iPick);
                        if(acur!=null){
                            for(acur.moveToFirst(); !acur.isAfterLast(); acur.moveToNext()) {
                                if(acur.getColumnName(0) != null){
                                    try {
                                        ObjIn.put(acur.getColumnName(5), acur.getString(5));
                                        mvitem amvitem = new mvitem();
                                        amvitem.SetData(acur.getString(10));
                                        ObjIn.put("tglkirim",amvitem.GetData(2));
                                        ObjIn.put("nopo",amvitem.GetData(12));
                                        // Stored under tipebayar, the key saveSO reads. The object
                                        // gets no nodok key, so saveSO chooses action 3 and reads
                                        // idpick, which here can come only from the key named
                                        // after column 5.
                                        ObjIn.put("tipebayar",amvitem.GetData(28));
                                        ObjIn.put("top",amvitem.GetData(29));
                                        ObjIn.put("totalharga",amvitem.GetData(36));
                                        int n = amvitem.DCount(41);
                                        for (int idx = 0; idx < n; idx++) {
                                            JSONObject ObjDeepIn = new JSONObject();
                                            ObjDeepIn.put("index",idx);
                                            ObjDeepIn.put("id",amvitem.GetData(41,idx+1));
                                            ObjDeepIn.put("qty",amvitem.GetData(44,idx+1));
                                            ObjDeepIn.put("satuan",amvitem.GetData(46,idx+1));
                                            ObjDeepIn.put("nama",amvitem.GetData(51,idx+1));
                                            ObjDeepIn.put("harga",amvitem.GetData(57,idx+1));
                                            ArrayIn.put(ObjDeepIn);
                                        }
                                        ObjIn.put("produks", ArrayIn);
                                    }catch(Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            }
                            acur.close();
                        }
                        // Set before saveSO so the worker takes the stored total and per-line
                        // harga instead of calling the pricing procedure; the worker resets it to
                        // 0.
                        status = 1;
                        String adata = ObjIn.toString();
                        // Runs on the UI thread because this is a dialog click, so the progress
                        // dialog is shown from there.
                        saveSO(adata,"Proses Delete");
                    }
                });
        alertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel only closes the dialog; nothing is sent to the page or server.
                        dialog.dismiss();
                    }
        });
        alertDialog.show();
    }

    /**
     * Routes the hardware back key through the page, which decides whether to go back within its
     * own screens or leave the activity.
     */
    public void Backpress(){
        myWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN triggers navigation, so one back press is not handled twice on
                // key up. Back returns true on down and up; other keys reach the WebView's default
                // handling.
                if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            String api = "up19";
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                                // On API 19 and above, getNavigation's return value arrives in the
                                // callback on the UI thread and is handled by runBackpress
                                // directly.
                                myWebView.evaluateJavascript("(function() { return getNavigation('"+api+"'); })();",
                                        new ValueCallback<String>() {
                                            @Override
                                            public void onReceiveValue(String s) {
                                                runBackpress(s);
                                            }
                                        });

                            } else {
                                api = "down19";
                                // Before API 19 no value returns here; the page is given "down19"
                                // and reports back through receiveStringBackpress.
                                myWebView.loadUrl("javascript:getNavigation('"+api+"');");
                            }
                            // Consumes the key-down event so the activity's own back handling does
                            // not run.
                            return true;
                    }
                }
                // Consumes back key-up as well, and returns false for any other key so the WebView
                // processes it normally.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
    }

    /**
     * Interprets the page's navigation state: "0" closes the activity, "1" steps back to a screen
     * that needs the add button, and any other value steps back to a screen that needs the save
     * button.
     */
    public void runBackpress(String s){
        if (!s.equals("0")) {
            if(s.equals("1")){
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        myWebView.loadUrl("javascript:backNavigation()");
                        fab.setVisibility(View.VISIBLE);
                        fabsave.setVisibility(View.GONE);
                    }
                });
            }else{
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        myWebView.loadUrl("javascript:backNavigation()");
                        fab.setVisibility(View.GONE);
                        fabsave.setVisibility(View.VISIBLE);
                    }
                });
            }
        }else{
            // "0" means the page has no screen to go back to, so back leaves the whole activity
            // rather than just this fragment.
            getActivity().finish();
        }
    }

}
