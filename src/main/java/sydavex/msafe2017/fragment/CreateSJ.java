/*
 * Hosts an HTML sales-order screen in a WebView and links it to local storage and to server
 * procedures. The page calls into the fragment through the JSIAndroid bridge to get order lists,
 * products, order details and payment options. The fragment calls back into the page through
 * javascript: URLs and evaluateJavascript. Pricing, saving and deleting run on worker threads that
 * pack the page's JSON into an mvitem, call Get_SP_MV and Save_SP_MV, update the config adapters
 * and post the results back to the UI thread. Every toggle shows exactly one of fab and fabsave,
 * and the shared status field decides whether saveSO asks the server for prices.
 */
package sydavex.msafe2017.fragment;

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

public class CreateSJ extends Fragment {

    /**
     * Created in onActivityCreated; Backpress and every bridge callback depend on it, so it must
     * be assigned before Backpress is called.
     */
    WebView myWebView;
    /**
     * Both buttons belong to the activity layout, not to this fragment's view, so their visibility
     * and click listeners stay set on the activity after this fragment changes them.
     */
    FloatingActionButton fab,fabsave;
    /**
     * Kept as a field so the worker thread started by saveSO can dismiss the dialog that its
     * caller showed.
     */
    ProgressDialog progressDialogsave;
    /**
     * Pricing mode for saveSO. At 0, saveSO fetches the total and per-line prices from
     * SD.HargaDisc_Get. At any other value, it takes totalharga and each product's harga from its
     * input JSON. saveSO's worker thread sets it back to 0 when it finishes.
     */
    int status = 0;

    /**
     * Only inflates the layout; all wiring waits for onActivityCreated, where getView() and the
     * activity's buttons are available.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.create_so,container,false);
        return v;
    }

    /**
     * Wires the WebView and both buttons. The add button starts visible and the save button
     * hidden. fabsave is looked up after fab's listener is set, which works because that listener
     * only reads fabsave when clicked.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        myWebView = (WebView) getView().findViewById(R.id.webview);
        // Returning true consumes long presses, so the WebView's default long-press handling (such
        // as text selection) never starts.
        myWebView.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v){
                return true;
            }
        });

        myWebView.getSettings().setJavaScriptEnabled(true);
        // Bridge methods run on a WebView background thread, not the UI thread, so WebAppInterface
        // posts any view changes through runOnUiThread.
        myWebView.addJavascriptInterface(new WebAppInterface(getActivity()), "JSIAndroid");
        myWebView.loadUrl("file:///android_asset/Html/konfirmasi-dropper.html");
        // Allows the page to be inspected with remote WebView debugging on API 19 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            WebView.setWebContentsDebuggingEnabled(true);

        Backpress();

        fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        fab.setVisibility(View.VISIBLE);
        fab.setImageResource(android.R.drawable.ic_menu_add);
        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Asks the page to open its order form, then swaps the add button for the save
                // button.
                myWebView.loadUrl("javascript:displayCreateSO()");
                fab.setVisibility(View.GONE);
                fabsave.setVisibility(View.VISIBLE);
            }

        });

        fabsave = (FloatingActionButton) getActivity().findViewById(R.id.fabsave);
        fabsave.setVisibility(View.GONE);
        fabsave.setImageResource(android.R.drawable.ic_menu_save);
        fabsave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The token passed to saveSalesOrder tells the page which path called it: up19
                // when the result comes back as a return value, down19 when it must come back
                // through the bridge.
                String api = "up19";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // evaluateJavascript hands the result over as JSON text. An empty JS string
                    // therefore arrives as two quote characters, which is why both "" and "\"\""
                    // count as empty below. Any other value goes unchanged to saveSO, which parses
                    // it as a JSON object.
                    myWebView.evaluateJavascript("(function() { return saveSalesOrder('" + api + "'); })();", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            if (s.equals("") || s.equals("\"\"")) {
                                myWebView.loadUrl("javascript:showNotification('Data Tidak Boleh Kosong !!! \nPastikan Anda Telah Mengisi Produk',1);");
                            } else {
                                saveSO(s,"Proses Simpan");
                            }
                        }
                    });
                } else {
                    // Before API 19 loadUrl returns nothing, so the page has to send the order
                    // back by calling receiveStringSO.
                    api = "down19";
                    myWebView.loadUrl("javascript:saveSalesOrder('" + api + "');");
                }
                Log.d("endfungsi", "end");
            }

        });
    }

    public class WebAppInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public String sendListSO(){
            // Returns {"sj":[...]} built from the local transaction list; see CursortoJSON.
            return CursortoJSON("sj").toString();
        }

        @JavascriptInterface
        public String detailSO(String idcust,String idpick){

            JSONObject ObjOut = new JSONObject();
            // ObjIn and ArrayIn are created once, outside the row loop. With several rows, later
            // rows overwrite the header keys while the products of every row collect in the same
            // array.
            JSONObject ObjIn = new JSONObject();
            JSONArray ArrayIn = new JSONArray();

            Cursor acur  = config.transAdapter.getSOdetail(idcust,idpick);
            if (acur != null) {
                acur.moveToFirst();
                while (!acur.isAfterLast()) {
                    if (acur.getColumnName(0) != null) {
                        try {
                            ObjIn.put(acur.getColumnName(5) , acur.getString(5));

                            mvitem amvitem = new mvitem();
                            // Loads the stored mvitem text from column 10 so that single fields
                            // and multi-value fields can be read back by position.
                            amvitem.SetData(acur.getString(10));

                            ObjIn.put("tglkirim",amvitem.GetData(2));

                            ObjIn.put("nopo",amvitem.GetData(12));
                            // Stored as tipetrans here; alert builds the same shape under
                            // tipebayar, the key that saveSO reads.
                            ObjIn.put("tipetrans",amvitem.GetData(28));
                            ObjIn.put("top",amvitem.GetData(29));
                            ObjIn.put("totalharga",amvitem.GetData(36));

                            // DCount(41) gives the number of product lines. The code reads each
                            // line at position i+1, so positions start at 1 while the JSON index
                            // starts at 0.
                            int n = amvitem.DCount(41);
                            for (int i = 0; i < n; i++) {
                                JSONObject ObjDeepIn = new JSONObject();
                                ObjDeepIn.put("index",i);
                                ObjDeepIn.put("id",amvitem.GetData(41,i+1));
                                ObjDeepIn.put("qty",amvitem.GetData(44,i+1));
                                ObjDeepIn.put("satuan",amvitem.GetData(46,i+1));
                                ObjDeepIn.put("nama",amvitem.GetData(51,i+1));
                                ObjDeepIn.put("harga",amvitem.GetData(57,i+1));
                                ArrayIn.put(ObjDeepIn);
                            }
                            ObjIn.put("produks",ArrayIn);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    acur.moveToNext();
                }
            }

            try {
                ObjOut.put("detail", ObjIn);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return ObjOut.toString();
        }

        @JavascriptInterface
        public String listTipeBayar(){

            String adata = "";
            String aTop = String.valueOf(config.cust.get_top());
            String aBlhgiro = String.valueOf(config.cust.get_bolehgiro());

            if(!aTop.equals("0") && !aBlhgiro.equals("0")){
                adata = "Kredit (TOP="+String.valueOf(config.cust.get_top())+")-K~Tunai-T~Giro-G~Transfer-R";
            }else if(!aTop.equals("0") && aBlhgiro.equals("0")){
                adata = "Kredit (TOP="+String.valueOf(config.cust.get_top())+")-K~Tunai-T~Transfer-R";
            }else if(aTop.equals("0") && !aBlhgiro.equals("0")){
                adata = "Tunai-T~Giro-G~Transfer-R";
            }else{
                adata = "Tunai-T~Transfer-R";
            }

            return adata;
        }

        @JavascriptInterface
        public void receiveStringSO(String value){
            if (value.equals("")){
                // Bridge calls run off the UI thread, so the WebView is touched only from a posted
                // Runnable.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        myWebView.loadUrl("javascript:showNotification('Data Tidak Boleh Kosong !!! \nPastikan Anda Telah Mengisi Produk',1);");
                    }
                });
            }else{
                saveSO(value,"Proses Simpan");
            }


        }

        @JavascriptInterface
        public void deleteSO(String idpick,String idcust){
            alert(idpick,idcust);
        }

        @JavascriptInterface
        public void simulasiHarga(String aJson){
            status = 1;
            simulasiharga(aJson);
            status = 0;
        }

        @JavascriptInterface
        public String listProd(){
            // Returns {"produks":[...]} from the local product table; see CursortoJSON.
            return CursortoJSON("produks").toString();
        }

        @JavascriptInterface
        public void receiveStringBackpress(String value){
            runBackpress(value);
        }

        @JavascriptInterface
        public void floatingBtn(){
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    fab.setVisibility(View.GONE);
                    fabsave.setVisibility(View.VISIBLE);
                }
            });
        }

        @JavascriptInterface
        public void vibrate(){
            Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(100);
        }

    }

    /**
     * Turns a local table into {s:[rows]}. For "sj" it reads the transaction list; for any other
     * value it reads all products. Every row is added, so a row whose put fails partly still
     * appears with the keys written before the failure. An empty or null cursor gives an empty
     * array.
     */
    public JSONObject CursortoJSON(String s){
        JSONObject oArrayCust = new JSONObject();
        JSONArray jArrayCust = new JSONArray();
        Cursor acur;

        if (s.equals("sj")) {
            // Columns 0 to 3, 5 and 6 are copied under their own column names, while column 4 is
            // skipped. "nilai" is field 5 of the mvitem text stored in column 10.
            acur = config.transAdapter.getListSJ();

            if (acur != null) {
                // looping through all rows and adding to list
                acur.moveToFirst();
                while (!acur.isAfterLast()) {
                    JSONObject rowObject = new JSONObject();
                    if (acur.getColumnName(0) != null) {
                        try {
                            rowObject.put(acur.getColumnName(0), acur.getString(0));
                            rowObject.put(acur.getColumnName(1), acur.getString(1));
                            rowObject.put(acur.getColumnName(2), acur.getString(2));
                            rowObject.put(acur.getColumnName(3), acur.getString(3));
                            rowObject.put(acur.getColumnName(5), acur.getString(5));
                            rowObject.put(acur.getColumnName(6), acur.getString(6));


                            mvitem amvitem = new mvitem();
                            amvitem.SetData(acur.getString(10));
                            rowObject.put("nilai", amvitem.GetData(5));

                        } catch (Exception e) {

                        }
                    }
                    jArrayCust.put(rowObject);
                    acur.moveToNext();
                }
            }
        }else{
            // Product rows copy columns 0, 1, 5 and 7 under their column names.
            acur = config.prodAdapter.fetchAllProduct();

            if (acur != null) {
                // looping through all rows and adding to list
                acur.moveToFirst();
                while (!acur.isAfterLast()) {
                    JSONObject rowObject = new JSONObject();
                    if (acur.getColumnName(0) != null) {
                        try {
                            rowObject.put(acur.getColumnName(0), acur.getString(0));
                            rowObject.put(acur.getColumnName(1), acur.getString(1));
                            rowObject.put(acur.getColumnName(5), acur.getString(5));
                            rowObject.put(acur.getColumnName(7), acur.getString(7));
                        } catch (Exception e) {

                        }
                    }
                    jArrayCust.put(rowObject);
                    acur.moveToNext();
                }
            }
        }

        try {
            // The key of the result is the argument itself, so the page reads the array under "sj"
            // or "produks".
            oArrayCust.put(s, jArrayCust);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return oArrayCust;
    }

    /**
     * Asks the server for prices on the current form without saving anything. It sends the same
     * header, product and DSR fields that saveSO sends, minus nama, to SD.HargaDisc_Get. It then
     * calls the page's getHarga with {hrgtotal, hrgdetail[]}. A server error only closes the
     * progress dialog, and the page is not called.
     */
    public void simulasiharga(final String iSOandProd){

        // A non-cancelable dialog stops the user from changing the form while the worker thread
        // runs.
        final ProgressDialog progressDialogharga = ProgressDialog.show(getActivity(), "Proses Harga", "Harap Tunggu...");
        progressDialogharga.show();
        progressDialogharga.setCancelable(false);
        progressDialogharga.setCanceledOnTouchOutside(false);

        new Thread(new Runnable() {
            public void run() {
                try {
                    Message message = new Message();

                    // Today's date as yyyyMMdd, sent in field 16 together with the order.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                    String currentDateandTime = sdf.format(new Date());

                    JSONObject obj = new JSONObject(iSOandProd);
                    mvitem amvitem = new mvitem();

                    // Field 19 carries the document number only for an existing order. For "New"
                    // it is never set, and GetData(19) is still passed as the key argument of
                    // get_sp.
                    if(!obj.getString("nodok").equals("New")){
                        amvitem.SetData(19,obj.getString("nodok"));
                    }

                    amvitem.SetData(12,obj.getString("nopo"));
                    amvitem.SetData(2,obj.getString("tglkirim"));
                    amvitem.SetData(16,currentDateandTime);
                    amvitem.SetData(18,config.cust.get_IdCust());
                    amvitem.SetData(28,obj.getString("tipebayar"));
                    amvitem.SetData(29,String.valueOf(config.cust.get_top()));

                    //set amvitem detail all
                    JSONArray prod = obj.getJSONArray("produks");
                    // Product lines go to positions i+1 of fields 41, 44 and 46, so line positions
                    // start at 1.
                    for(int i = 0; i < prod.length(); i++){
                        JSONObject oprod = prod.getJSONObject(i);
                        amvitem.SetData(41,(i+1),oprod.getString("id"));
                        amvitem.SetData(44,(i+1),oprod.getString("qty"));
                        amvitem.SetData(46,(i+1),oprod.getString("satuan"));
                    }


                    // Fields 5, 6, 9 and 13 come from the current DSR held in config, not from the
                    // page.
                    amvitem.SetData(5,config.myDSR.get_IDSoff());
                    amvitem.SetData(6,config.myDSR.get_Personal());
                    amvitem.SetData(9,config.myDSR.get_noDSR());
                    amvitem.SetData(13,config.myDSR.get_TglDsR());

                    Get_SP_MV aspget = new Get_SP_MV();
                    String amv = amvitem.Contents();
                    aspget.get_sp(config.serverdb,config.myuser.get_sID(),amvitem.GetData(19)
                                    ,amv,"SD.HargaDisc_Get","SD","SO");
                    String aErrmsg = aspget.getIErrMsg();

                    if(aErrmsg != null){
                        progressDialogharga.dismiss();
                    }else{
                        String aHasil = aspget.getIHasil();
                        mvitem bmvitem = new mvitem();
                        bmvitem.SetData(aHasil);

                        final JSONObject ObjIn = new JSONObject();
                        ObjIn.put("hrgtotal",bmvitem.GetData(36));

                        JSONArray ArrayIn = new JSONArray();
                        // One output entry per value in field 57, in the same order.
                        int n = bmvitem.DCount(57);
                        for (int i = 0; i < n; i++) {
                            try{
                                // Line price is (price minus discount) times 1.1, where price
                                // comes from field 57 and discount from field 40. For example,
                                // price 100000 and discount 10000 give 90000 times 1.1, about
                                // 99000. If either value cannot be parsed, execution reaches the
                                // fallback below, which puts the raw field 57 text instead.
                                double atotharga = Float.parseFloat(bmvitem.GetData(57,i+1));
                                try {
                                    double atotdiskon = Float.parseFloat(bmvitem.GetData(40,i + 1));
                                    double atotakhir = atotharga - atotdiskon;
                                    double atotharga1 = atotakhir * 1.1;

                                    ArrayIn.put(String.valueOf(atotharga1));
                                    // Skips the fallback once the computed price has been added.
                                    continue;
                                } catch (Exception e) {}
                            } catch (Exception e) {}
                            // fall back to the raw price when it cannot be computed
                            ArrayIn.put(bmvitem.GetData(57,i+1));
                        }

                        ObjIn.put("hrgdetail",ArrayIn);

                        progressDialogharga.dismiss();
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                // JSONObject.quote turns the JSON into an escaped JS string
                                // literal, so getHarga receives the result as one string argument.
                                myWebView.loadUrl("javascript:getHarga("+JSONObject.quote(ObjIn.toString())+");");
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    progressDialogharga.dismiss();
                }
            }
        }).start();
    }

    /**
     * Saves, updates or deletes an order on the server and mirrors the change into local storage.
     * The action code depends on the JSON: with no nodok key it is "3" (delete, keyed by idpick);
     * with nodok other than "New" it is "2" (update); with "New" it is "1" (create). psn is used
     * as the title of the progress dialog.
     */
    public void saveSO(final String iSOandProd,final String psn){
        progressDialogsave = ProgressDialog.show(getActivity(), psn, "Harap Tunggu...");
        progressDialogsave.show();
        progressDialogsave.setCancelable(false);
        progressDialogsave.setCanceledOnTouchOutside(false);

        new Thread(new Runnable() {
            public void run() {
                try {
                    Message message = new Message();
                    String aact;

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                    String currentDateandTime = sdf.format(new Date());

                    JSONObject obj = new JSONObject(iSOandProd);
                    mvitem amvitem = new mvitem();

                    // alert builds its JSON from stored details with no nodok key, so confirmed
                    // deletions always take this branch.
                    if(!obj.has("nodok")) {
                        aact = "3";
                        amvitem.SetData(19,obj.getString("idpick"));
                    }else if(!obj.getString("nodok").equals("New")){
                        aact = "2";
                        amvitem.SetData(19,obj.getString("nodok"));
                    }else{
                        aact = "1";
                    }


                    amvitem.SetData(12,obj.getString("nopo"));
                    amvitem.SetData(2,obj.getString("tglkirim"));
                    amvitem.SetData(16,currentDateandTime);
                    amvitem.SetData(18,config.cust.get_IdCust());
                    amvitem.SetData(28,obj.getString("tipebayar"));
                    amvitem.SetData(29,String.valueOf(config.cust.get_top()));
                    // Unless status is non-zero, total and line prices are not taken from the
                    // input; they are filled in from the server below.
                    if(status != 0){
                        amvitem.SetData(36,obj.getString("totalharga"));
                    }

                    //set amvitem detail all
                    JSONArray prod = obj.getJSONArray("produks");
                    for(int i = 0; i < prod.length(); i++){
                        JSONObject oprod = prod.getJSONObject(i);
                        amvitem.SetData(41,(i+1),oprod.getString("id")); // id
                        amvitem.SetData(44,(i+1),oprod.getString("qty")); //qty
                        amvitem.SetData(51,(i+1),oprod.getString("nama")); //nama
                        amvitem.SetData(46,(i+1),oprod.getString("satuan")); //satuan
                        if(status != 0){
                            amvitem.SetData(57,(i+1),oprod.getString("harga")); //harga
                        }
                    }


                    amvitem.SetData(5,config.myDSR.get_IDSoff());
                    amvitem.SetData(6,config.myDSR.get_Personal());
                    amvitem.SetData(9,config.myDSR.get_noDSR());
                    amvitem.SetData(13,config.myDSR.get_TglDsR());

                    mvitem bmvitem = new mvitem();
                    // With status 0 the server prices are copied into fields 36 and 57 before
                    // saving. If that lookup reports an error, the save still goes ahead without
                    // them.
                    if(status == 0) {
                        Get_SP_MV aspget = new Get_SP_MV();
                        String amv = amvitem.Contents();
                        aspget.get_sp(config.serverdb,config.myuser.get_sID(),amvitem.GetData(19)
                                ,amv,"SD.HargaDisc_Get","SD","SO");
                        String aErrmsg = aspget.getIErrMsg();

                        if(aErrmsg == null){
                            String aHasil = aspget.getIHasil();

                            bmvitem.SetData(aHasil);

                            amvitem.SetData(36, bmvitem.GetData(36));

                            int n = bmvitem.DCount(57);
                            for (int i = 0; i < n; i++) {
                                amvitem.SetData(57, i + 1, bmvitem.GetData(57, i + 1));
                            }
                        }
                    }


                    Save_SP_MV aspget = new Save_SP_MV();
                    String amv = amvitem.Contents();
                    // The action code chooses between create, update and delete on the server.
                    // aHasil, the result text, is what the local adapter receives for each of the
                    // three actions.
                    aspget.save_sp(config.serverdb, config.myuser.get_sID(), amvitem.GetData(19)
                            , amv, aact, "SD.SO_Save", "SD", "SO");

                    String aErrmsg = aspget.getIErrMsg();
                    if (aErrmsg == null) {
                        String aHasil = aspget.getIHasil();
                        String aDispMsg = aspget.get_DispMsg();

                        String aStatusSO = "SOOK";

                        // Local storage follows the same action code: a row is created for "1",
                        // updated for "2" and deleted by pick id for "3". Each stores the full
                        // mvitem text and the total from field 36.
                        if(aact.equals("1")){
                            config.transAdapter.createTrans(aStatusSO, config.cust.get_IdCust(), config.myDSR.get_noDSR(),
                                    "", aHasil, amvitem.GetData(36), "", "",
                                    "", amv, "");
                        }else if(aact.equals("2")){
                            config.transAdapter.UpdateTrans(aStatusSO, config.cust.get_IdCust(), config.myDSR.get_noDSR(),
                                    "", aHasil, amvitem.GetData(36), "", "",
                                    "", amv, "");
                        }else{
                            config.transAdapter.deleteByIdPick(aStatusSO, aHasil);
                        }

                        // Marks the current customer in the local customer table after any
                        // successful save or delete.
                        config.custAdapter.UpdateCustFlag(config.cust.get_IdCust(), "1");

                        progressDialogsave.dismiss();
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                // Reloading the page returns it to its starting state, so the add
                                // button is shown again.
                                myWebView.loadUrl("file:///android_asset/Html/konfirmasi-dropper.html");
                                fab.setVisibility(View.VISIBLE);
                                fabsave.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        progressDialogsave.dismiss();
                        final String finalAErrmsg = aErrmsg;
                        final String finalAact = aact;
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                myWebView.loadUrl("javascript:showNotification("+JSONObject.quote(finalAErrmsg)+",2);");
                                // After a failed create or update the save button stays visible so
                                // the form can be sent again. A failed delete goes back to the add
                                // button.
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
                    e.printStackTrace();
                    progressDialogsave.dismiss();
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            // Exceptions such as a missing JSON key end up here; their text is
                            // shown in the page and the save button is kept.
                            myWebView.loadUrl("javascript:showNotification("+JSONObject.quote(e.toString())+",2);");
                            fab.setVisibility(View.GONE);
                            fabsave.setVisibility(View.VISIBLE);
                        }
                    });
                }
                // Runs after both the success and the failure branches, so status never stays
                // above 0 once a save thread finishes.
                status = 0;
            }
        }).start();

    }

    /**
     * Confirmation dialog before a delete; it cannot be closed by tapping outside. On OK it
     * rebuilds the stored order like detailSO does, but under tipebayar. It sets status to 1 so
     * the stored prices are reused and no price lookup happens, then hands the JSON to saveSO,
     * which deletes because there is no nodok key.
     */
    public void alert(final String iPick,final String iIdcust){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        alertDialog.setTitle("PERINGATAN");

        alertDialog.setMessage("Ingin menghapus SO ini " + iPick + " ?");

        alertDialog.setIcon(R.mipmap.ic_launcher);

        alertDialog.setCancelable(false);

        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                JSONObject ObjOut = new JSONObject();
                JSONObject ObjIn = new JSONObject();
                JSONArray ArrayIn = new JSONArray();

                Cursor acur  = config.transAdapter.getSOdetail(iIdcust,iPick);
                if (acur != null) {
                    acur.moveToFirst();
                    while (!acur.isAfterLast()) {
                        if (acur.getColumnName(0) != null) {
                            try {
                                ObjIn.put(acur.getColumnName(5) , acur.getString(5));

                                mvitem amvitem = new mvitem();
                                amvitem.SetData(acur.getString(10));

                                ObjIn.put("tglkirim",amvitem.GetData(2));

                                ObjIn.put("nopo",amvitem.GetData(12));
                                ObjIn.put("tipebayar",amvitem.GetData(28));
                                ObjIn.put("top",amvitem.GetData(29));
                                ObjIn.put("totalharga",amvitem.GetData(36));

                                int n = amvitem.DCount(41);
                                for (int i = 0; i < n; i++) {
                                    JSONObject ObjDeepIn = new JSONObject();
                                    ObjDeepIn.put("index",i);
                                    ObjDeepIn.put("id",amvitem.GetData(41,i+1));
                                    ObjDeepIn.put("qty",amvitem.GetData(44,i+1));
                                    ObjDeepIn.put("satuan",amvitem.GetData(46,i+1));
                                    ObjDeepIn.put("nama",amvitem.GetData(51,i+1));
                                    ObjDeepIn.put("harga",amvitem.GetData(57,i+1));
                                    ArrayIn.put(ObjDeepIn);
                                }
                                ObjIn.put("produks",ArrayIn);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        acur.moveToNext();
                    }
                }
                status = 1;
                String adata = ObjIn.toString();
                saveSO(adata,"Proses Delete");
            }
        });

        alertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }

    public void Backpress(){
        // Only key-down events are checked, so one Back press triggers one navigation. The
        // listener returns true for every key it sees, consuming the key event and not only Back.
        myWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        String api = "up19";
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                            // Asks the page where Back should lead and passes the returned value
                            // to runBackpress. Before API 19 the page must report back through
                            // receiveStringBackpress.
                            myWebView.evaluateJavascript("(function() { return getNavigation('"+api+"'); })();", new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String s) {
                                    runBackpress(s);
                                }
                            });
                        }else{
                            api = "down19";
                            myWebView.loadUrl("javascript:getNavigation('"+api+"');");
                        }


                    }
                }
                return true;
            }
        });
    }

    /**
     * Acts on the page's navigation answer: "0" finishes the activity; "1" goes back a level in
     * the page and shows the add button; any other value goes back and shows the save button.
     */
    public void runBackpress(String s){
        if(!s.equals("0")){
            if (s.equals("1")) {
                myWebView.loadUrl("javascript:backNavigation()");
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        fab.setVisibility(View.VISIBLE);
                        fabsave.setVisibility(View.GONE);
                    }
                });
            } else {
                myWebView.loadUrl("javascript:backNavigation()");
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        fab.setVisibility(View.GONE);
                        fabsave.setVisibility(View.VISIBLE);
                    }
                });
            }
        }else{
            getActivity().finish();
        }
    }

}
