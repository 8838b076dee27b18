/*
 * Hosts an invoice web page in a WebView and links it to local storage and server procedures
 * through a JavaScript bridge named JSIAndroid. The page pulls invoice lists, invoice details,
 * products and payment types as JSON text, and hands invoice data back. The floating add and save
 * buttons and the back key call page functions. Saving, deleting and price simulation build an
 * mvitem record from the page's JSON plus the global config customer and DSR. They call
 * SD.HargaDisc_Get and/or SD.Trans_Save on a worker thread, mirror a successful save in
 * transAdapter and reload the page. The shared status field decides whether saveCanvas takes
 * prices from the JSON or looks them up first.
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
 * Owns the WebView, the add and save floating buttons and the save progress dialog. All
 * page-driven work reaches the public methods below through WebAppInterface.
 */
public class CreateCanvas extends Fragment {
    WebView myWebView;
    FloatingActionButton fab, fabsave;
    /**
     * Kept in a field so the save worker thread can dismiss it on each of its outcomes.
     */
    ProgressDialog progressDialogsave;
    /**
     * When 0, saveCanvas fetches prices through SD.HargaDisc_Get before saving. Any other value
     * makes it take totalharga and each product's harga straight from the JSON. alert sets it to 1
     * for deletes, and the save thread sets it back to 0 when it finishes.
     */
    int status = 0;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            final ViewGroup container,
            Bundle savedInstanceState) {

        // The webview and both floating buttons in this layout are looked up later, in
        // onActivityCreated, once getView() is available.
        View rootView = inflater.inflate(R.layout.create_so, container, false);

        return rootView;
    }

    public class WebAppInterface {
        Context mContext;

        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public String sendListInvoice() {
            // Produces {"invoice":[...]}, one object per stored invoice row, as built by
            // CursortoJSON.
            return CursortoJSON("invoice").toString();
        }

        /**
         * Builds {"detail":{...}} for one stored invoice, looked up by customer id and pick id.
         * Scalar fields come from the serialized record in column 10, and products go in a
         * "produks" array.
         */
        @JavascriptInterface
        public String detailInvoice(String idcust, String idpick) {
            JSONObject ObjOut = new JSONObject();
            JSONObject ObjIn = new JSONObject();
            // Created once outside the row loop, so products from every matching row are appended
            // to the same array, while the scalar keys in ObjIn keep the last row's values.
            JSONArray ArrayIn = new JSONArray();
            Cursor acur = config.transAdapter.getINVdetail(idcust, idpick);

            if(acur != null) {
                acur.moveToFirst();

                while (!acur.isAfterLast()) {
                    // Rows whose first column name is null add nothing but still advance the
                    // cursor.
                    if (acur.getColumnName(0) != null) {
                        try {
                            ObjIn.put(acur.getColumnName(5), acur.getString(5));

                            mvitem amvitem = new mvitem();
                            // Column 10 holds a serialized mvitem record; its fields are then read
                            // back by number.
                            amvitem.SetData(acur.getString(10));

                            ObjIn.put("tgltrans", amvitem.GetData(2));
                            ObjIn.put("dokreff", amvitem.GetData(12));
                            ObjIn.put("tipetrans", amvitem.GetData(28));
                            ObjIn.put("top", amvitem.GetData(29));
                            ObjIn.put("nolpb", amvitem.GetData(34));
                            ObjIn.put("totalharga", amvitem.GetData(36));

                            // DCount gives how many values field 41 holds; values are read 1-based
                            // while "index" is 0-based, so two products give entries with index 0
                            // and 1 read from values 1 and 2.
                            int n = amvitem.DCount(41);
                            for (int idx = 0; idx < n; idx++) {
                                JSONObject ObjDeepIn = new JSONObject();

                                ObjDeepIn.put("index", idx);
                                ObjDeepIn.put("id", amvitem.GetData(41, (idx + 1)));
                                ObjDeepIn.put("qty", amvitem.GetData(42, (idx + 1)));
                                ObjDeepIn.put("satuan", amvitem.GetData(46, (idx + 1)));
                                ObjDeepIn.put("nama", amvitem.GetData(51, (idx + 1)));
                                ObjDeepIn.put("harga", amvitem.GetData(57, (idx + 1)));

                                ArrayIn.put(ObjDeepIn);
                            }

                            ObjIn.put("produks", ArrayIn);
                        } catch (Exception e) {
                            // A failing row is logged and skipped; whatever was already put into
                            // ObjIn stays.
                            e.printStackTrace();
                        }
                    }
                    acur.moveToNext();
                }
                acur.close();
            }

            try {
                // With no cursor or no rows, the page receives {"detail":{}}.
                ObjOut.put("detail", ObjIn);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return ObjOut.toString();
        }

        @JavascriptInterface
        public String listTipeBayar() {
            String adata = "", aTop, aBlhgiro;
            aTop = String.valueOf(config.cust.get_top());
            aBlhgiro = String.valueOf(config.cust.get_bolehgiro());

            // Both values are compared in their String.valueOf text form, so only an exact "0"
            // counts as not allowed.
            if (!aTop.equals("0") && !aBlhgiro.equals("0")) {
                adata = "Kredit (TOP="+String.valueOf(config.cust.get_top())+")-K~Tunai-T~Giro-G~Transfer-R";
            } else if (!aTop.equals("0") && aBlhgiro.equals("0")) {
                adata = "Kredit (TOP="+String.valueOf(config.cust.get_top())+")-K~Tunai-T~Transfer-R";
            } else if (aTop.equals("0") && !aBlhgiro.equals("0")) {
                adata = "Tunai-T~Giro-G";
            } else {
                adata = "Tunai-T";
            }

            return adata;
        }

        @JavascriptInterface
        public void receiveStringINV(String value){
            // An empty value only shows the page notification; anything else goes to saveCanvas,
            // which parses it as a JSON object.
            if (!value.equals("")) {
                saveCanvas(value, "Proses Simpan");
            } else {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        myWebView.loadUrl("javascript:showNotification('Data Tidak Boleh Kosong !!! \nPastikan Anda Telah Mengisi Produk',1);");
                    }
                });
            }
        }

        @JavascriptInterface
        public void deleteInvoice(String idpick, String idcust){
            // The page passes idpick first and idcust second; alert takes them in that same order.
            alert(idpick, idcust);
        }

        @JavascriptInterface
        public void simulasiHarga(String aJson){
            // simulasiharga does not read status and returns as soon as its worker thread starts,
            // so status is back to 0 right after this call.
            status = 1;
            simulasiharga(aJson);
            status = 0;
        }

        @JavascriptInterface
        public String listProd() {
            // Any argument other than "invoice" makes CursortoJSON read products, giving
            // {"produks":[...]}.
            return CursortoJSON("produks").toString();
        }

        @JavascriptInterface
        public void receiveStringBackpress(String value){
            // Lets the page hand a navigation value to runBackpress, which handles it exactly as
            // the back-key callback does.
            runBackpress(value);
        }

        @JavascriptInterface
        public void floatingBtn(){
            // Posted to the UI thread because bridge calls arrive on the WebView's background
            // thread.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    fab.setVisibility(View.GONE);
                    fabsave.setVisibility(View.VISIBLE);
                }
            });
        }

        @JavascriptInterface
        public void vibrate(){
            Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrates for 100 ms; Vibrator.vibrate needs the VIBRATE permission.
            v.vibrate(100);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        myWebView = (WebView) getView().findViewById(R.id.webview);
        // Returning true consumes every long press, so the WebView's own long-press handling does
        // not run.
        myWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        myWebView.getSettings().setJavaScriptEnabled(true);
        // The page reaches WebAppInterface under the name JSIAndroid; JavaScript must be enabled
        // first for it to be usable.
        myWebView.addJavascriptInterface(new WebAppInterface(getActivity()), "JSIAndroid");
        myWebView.loadUrl("file:///android_asset/Html/invoice.html");
        // Must run after myWebView is assigned, because it installs the key listener on it.
        Backpress();

        fab = (FloatingActionButton) getView().findViewById(R.id.fab);
        fab.setVisibility(View.VISIBLE);
        fab.setImageResource(android.R.drawable.ic_menu_add);
        // This listener reads fabsave, which is only assigned further down; that works because the
        // click can only happen after onActivityCreated has finished.
        fab.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                fab.setVisibility(View.GONE);
                // Switches the page to its entry form, and the save button replaces the add
                // button.
                myWebView.loadUrl("javascript:displayCreateInvoice()");
                fabsave.setVisibility(View.VISIBLE);
            }
        });

        fabsave = (FloatingActionButton) getView().findViewById(R.id.fabsave);
        fabsave.setVisibility(View.GONE);
        fabsave.setImageResource(android.R.drawable.ic_menu_save);
        fabsave.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Tells saveInvoice how its result is expected back: "up19" when the value is
                // returned to evaluateJavascript, "down19" otherwise.
                String iType = "up19";

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                    // evaluateJavascript needs API 19 or newer
                    myWebView.evaluateJavascript("(function() { return saveInvoice('" + iType + "'); })();", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            // evaluateJavascript hands back the JSON encoding of the script's
                            // result, so an empty JavaScript string arrives as two quote
                            // characters; both forms count as no data.
                            if (!s.equals("") && !s.equals("\"\"")) {
                                saveCanvas(s, "Proses Simpan");
                            } else {
                                myWebView.loadUrl("javascript:showNotification('Data Tidak Boleh Kosong !!! \nPastikan Anda Telah Mengisi Produk',1);");
                            }
                        }});

                } else {
                    // Below API 19 no return value can be read here; receiveStringINV accepts page
                    // data and applies the same empty check before saving.
                    iType = "down19";
                    myWebView.loadUrl("javascript:saveInvoice('" + iType + "');");
                }
            }
        });

    }

    /**
     * Turns a local table into {iStat:[rows]}: "invoice" reads transAdapter's invoice list, and
     * any other value reads all products from prodAdapterSJ. Each row becomes an object keyed by
     * the cursor's own column names.
     */
    public JSONObject CursortoJSON(String iStat) {
        JSONObject oArrayCust = new JSONObject();
        JSONArray jArrayCust = new JSONArray();
        Cursor acur;

        if(iStat.equals("invoice")) {
            acur = config.transAdapter.getListINV();

            if(acur != null) {
                acur.moveToFirst();
                while (!acur.isAfterLast()) {
                    JSONObject rowObject = new JSONObject();

                    // A row with a null first column name still adds an empty object, so the array
                    // length always matches the cursor's row count.
                    if (acur.getColumnName(0) != null) {
                        try {
                            rowObject.put(acur.getColumnName(0), acur.getString(0));
                            rowObject.put(acur.getColumnName(1), acur.getString(1));
                            rowObject.put(acur.getColumnName(2), acur.getString(2));
                            rowObject.put(acur.getColumnName(3), acur.getString(3));
                            // Column 4 is not copied; the invoice date comes from field 2 of the
                            // record in column 10 instead.
                            rowObject.put(acur.getColumnName(5), acur.getString(5));
                            rowObject.put(acur.getColumnName(6), acur.getString(6));

                            mvitem amvitem = new mvitem();
                            amvitem.SetData(acur.getString(10));

                            rowObject.put("tgltrans", amvitem.GetData(2));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    jArrayCust.put(rowObject);
                    acur.moveToNext();
                }
                acur.close();
            }
        } else{
            // Only columns 0, 1, 5 and 7 of each product row are sent to the page.
            acur = config.prodAdapterSJ.fetchAllProduct();

            if(acur != null) {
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
                    // Errors in this branch are swallowed, so a row that fails partway keeps only
                    // the columns put before the failure.
                    jArrayCust.put(rowObject);
                    acur.moveToNext();
                }
                acur.close();
            }
        }

        try {
            // Wrapping the array under iStat means the page gets the key it asked for, such as
            // "invoice" or "produks".
            oArrayCust.put(iStat, jArrayCust);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return oArrayCust;
    }

    /**
     * Saves, updates or deletes one invoice from the page's JSON text. It runs the price lookup,
     * the save procedure and the local database writes on a worker thread, then updates the page
     * and buttons on the UI thread. psn becomes the progress dialog title.
     */
    public void saveCanvas(final String iSOandProd, String psn) {
        progressDialogsave = ProgressDialog.show(getActivity(), psn, "Harap Tunggu...");
        progressDialogsave.show();
        // The dialog cannot be cancelled, so the user cannot start another action while the worker
        // thread runs.
        progressDialogsave.setCancelable(false);
        progressDialogsave.setCanceledOnTouchOutside(false);

        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    Message message = new Message();
                    // Field 16 gets today's date as eight digits, year then month then day.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                    String currentDateandTime = sdf.format(new Date());
                    JSONObject obj = new JSONObject(iSOandProd);
                    mvitem amvitem = new mvitem();
                    String aact;

                    // 1 = new, 2 = update, 3 = delete
                    if (!obj.has("nodok")) {
                        // Action choice: with no "nodok" key the JSON is a delete keyed by
                        // "idpick"; "nodok" equal to "New" is a create with field 19 left unset;
                        // any other nodok is an update of that document.
                        aact = "3";
                        amvitem.SetData(19, obj.getString("idpick"));
                    } else if (!obj.getString("nodok").equals("New")) {
                        aact = "2";
                        amvitem.SetData(19, obj.getString("nodok"));
                    } else {
                        aact = "1";
                    }

                    // getString throws JSONException when a key is missing, which lands in the
                    // outer catch and shows the exception text on the page.
                    amvitem.SetData(12, obj.getString("dokreff"));
                    amvitem.SetData(2, obj.getString("tgltrans"));
                    amvitem.SetData(16, currentDateandTime);
                    amvitem.SetData(18, config.cust.get_IdCust());
                    amvitem.SetData(28, obj.getString("tipebayar"));
                    amvitem.SetData(29, String.valueOf(config.cust.get_top()));
                    amvitem.SetData(34, obj.getString("nolpb"));

                    // A nonzero status means prices already present in the JSON are kept; with
                    // status 0 they are filled in by the lookup below.
                    if (status != 0)
                        amvitem.SetData(36, obj.getString("totalharga"));

                    JSONArray prod = obj.getJSONArray("produks");
                    for (int idx = 0; idx < prod.length(); idx++) {
                        JSONObject oprod = prod.getJSONObject(idx);

                        // Products go into repeated fields 41, 42, 51 and 46 at 1-based value
                        // positions, so the first product uses position 1.
                        amvitem.SetData(41, idx + 1, oprod.getString("id"));
                        amvitem.SetData(42, idx + 1, oprod.getString("qty"));
                        amvitem.SetData(51, idx + 1, oprod.getString("nama"));
                        amvitem.SetData(46, idx + 1, oprod.getString("satuan"));

                        if (status != 0)
                            amvitem.SetData(57, idx + 1, oprod.getString("harga"));
                    }


                    // Fields 5, 6, 9 and 13 come from the current DSR held in config, not from the
                    // page.
                    amvitem.SetData(5, config.myDSR.get_IDSoff());
                    amvitem.SetData(6, config.myDSR.get_Personal());
                    amvitem.SetData(9, config.myDSR.get_noDSR());
                    amvitem.SetData(13, config.myDSR.get_TglDsR());

                    mvitem bmvitem = new mvitem();

                    if (status == 0) {
                        Get_SP_MV aspget = new Get_SP_MV();
                        String amv = amvitem.Contents();

                        // The current record and its field 19 document id go to SD.HargaDisc_Get;
                        // the answer is parsed into bmvitem.
                        aspget.get_sp(config.serverdb, config.myuser.get_sID(), amvitem.GetData(19), amv, "SD.HargaDisc_Get", "SD", "IN");
                        String aErrmsg = aspget.getIErrMsg();
                        // A null error message means success. Field 36 and every value of field 57
                        // from the answer are copied into amvitem, so the saved record carries the
                        // looked-up prices.
                        if(aErrmsg==null) {
                            String aHasil = aspget.getIHasil();

                            bmvitem.SetData(aHasil);
                            amvitem.SetData(36, bmvitem.GetData(36));

                            int n = bmvitem.DCount(57);
                            for(int idx=0; idx<n; idx++) {
                                amvitem.SetData(57, (idx + 1), bmvitem.GetData(57, (idx + 1)));
                            }
                        } else {
                            // Without prices the invoice is not saved; the form stays open for
                            // another try.
                            progressDialogsave.dismiss();
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // JSONObject.quote wraps the message in double quotes and
                                    // escapes it, so it forms a valid JavaScript string argument.
                                    myWebView.loadUrl("javascript:showNotification(" + JSONObject.quote(aErrmsg) + ",2);");
                                    fab.setVisibility(View.GONE);
                                    fabsave.setVisibility(View.VISIBLE);
                                }
                            });
                            // Ends the thread without saving; status is already 0 in this branch,
                            // so skipping the reset below changes nothing.
                            return;
                        }
                    }


                    Save_SP_MV aspget = new Save_SP_MV();
                    String amv = amvitem.Contents();

                    // aact tells SD.Trans_Save whether to create, update or delete; the id passed
                    // is field 19, set only for updates and deletes.
                    aspget.save_sp(config.serverdb, config.myuser.get_sID(), amvitem.GetData(19), amv, aact, "SD.Trans_Save", "SD", "IN");
                    String aErrmsg = aspget.getIErrMsg();
                    if(aErrmsg==null) {
                        // On success the returned aHasil is used locally as the document id for
                        // the create, update or delete below.
                        String aHasil = aspget.getIHasil();

                        aspget.get_DispMsg();
                        String aStatusSO = "INVOK";
                        if(aact.equals("1")) {
                            // The local copy stores the status "INVOK", the total from field 36
                            // and the full serialized record, which CursortoJSON and detailInvoice
                            // later read back from column 10.
                            config.transAdapter.createTrans(aStatusSO, config.cust.get_IdCust(), config.myDSR.get_noDSR(), "", aHasil, amvitem.GetData(36), "", "", "", amv, "");
                        } else if(aact.equals("2")) {
                            config.transAdapter.UpdateTrans(aStatusSO, config.cust.get_IdCust(), config.myDSR.get_noDSR(), "", aHasil, amvitem.GetData(36), "", "", "", amv, "");
                        } else{
                            config.transAdapter.deleteByIdPick(aStatusSO, aHasil);
                        }
                        // Marks the current customer's flag as "1" after every successful action,
                        // including deletes.
                        config.custAdapter.UpdateCustFlag(config.cust.get_IdCust(), "1");
                        progressDialogsave.dismiss();

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Reloading the list page drops the form state and shows the
                                // updated invoice list.
                                myWebView.loadUrl("file:///android_asset/Html/invoice.html");
                                fab.setVisibility(View.VISIBLE);
                                fabsave.setVisibility(View.GONE);
                            }
                        });
                    } else{
                        progressDialogsave.dismiss();
                        final String finalAErrmsg = aErrmsg;
                        final String finalAact = aact;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                myWebView.loadUrl("javascript:showNotification(" + JSONObject.quote(finalAErrmsg) + ",2);");
                                // After a failed create or update, the form and save button stay
                                // so the user can retry; after a failed delete, the list buttons
                                // come back.
                                if (!finalAact.equals("3")) {
                                    fab.setVisibility(View.GONE);
                                    fabsave.setVisibility(View.VISIBLE);
                                } else {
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
                        @Override
                        public void run() {
                            myWebView.loadUrl("javascript:showNotification(" + JSONObject.quote(e.toString()) + ",2);");
                            fab.setVisibility(View.GONE);
                            fabsave.setVisibility(View.VISIBLE);
                        }
                    });
                }
                // Restores the default so the next save from the form fetches prices again.
                status = 0;
            }
        });

        thread.start();
    }

    /**
     * Asks SD.HargaDisc_Get for prices for the form's current products without saving anything. It
     * sends getHarga a JSON object with "hrgtotal" and a "hrgdetail" array holding one price
     * string per returned price value.
     */
    public void simulasiharga(final String iSOandProd) {
        final ProgressDialog progressDialogharga = ProgressDialog.show(getActivity(), "Proses Harga", "Harap Tunggu...");
        progressDialogharga.show();
        progressDialogharga.setCancelable(false);
        progressDialogharga.setCanceledOnTouchOutside(false);

        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    Message message = new Message();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                    String currentDateandTime = sdf.format(new Date());
                    JSONObject obj = new JSONObject(iSOandProd);
                    final JSONObject ObjIn = new JSONObject();
                    final JSONArray ArrayIn = new JSONArray();
                    mvitem amvitem = new mvitem();

                    // Unlike saveCanvas this does not check for the key, so JSON without "nodok"
                    // throws and ends in the silent catch below.
                    if (!obj.getString("nodok").equals("New"))
                        amvitem.SetData(19, obj.getString("nodok"));

                    String atgltrans = obj.getString("tgltrans");

                    amvitem.SetData(12, obj.getString("dokreff"));
                    amvitem.SetData(2, atgltrans);
                    amvitem.SetData(16, currentDateandTime);
                    amvitem.SetData(18, config.cust.get_IdCust());
                    amvitem.SetData(28, obj.getString("tipebayar"));
                    amvitem.SetData(29, String.valueOf(config.cust.get_top()));

                    // Only id, qty and satuan are sent per product; names and prices are left for
                    // the lookup to supply.
                    JSONArray prod = obj.getJSONArray("produks");
                    for (int idx = 0; idx < prod.length(); idx++) {
                        JSONObject oprod = prod.getJSONObject(idx);

                        amvitem.SetData(41, idx + 1, oprod.getString("id"));
                        amvitem.SetData(42, idx + 1, oprod.getString("qty"));
                        amvitem.SetData(46, idx + 1, oprod.getString("satuan"));
                    }
                    amvitem.SetData(5, config.myDSR.get_IDSoff());
                    amvitem.SetData(6, config.myDSR.get_Personal());
                    amvitem.SetData(9, config.myDSR.get_noDSR());
                    amvitem.SetData(13, config.myDSR.get_TglDsR());


                    Get_SP_MV aspget = new Get_SP_MV();
                    String amv = amvitem.Contents();

                    aspget.get_sp(config.serverdb, config.myuser.get_sID(), amvitem.GetData(19), amv, "SD.HargaDisc_Get", "SD", "IN");
                    String aErrmsg = aspget.getIErrMsg();
                    if(aErrmsg==null) {
                        String aHasil = aspget.getIHasil();
                        mvitem bmvitem = new mvitem();

                        bmvitem.SetData(aHasil);
                        // The total is passed through as returned, without the per-line adjustment
                        // applied below.
                        ObjIn.put("hrgtotal", bmvitem.GetData(36));

                        int n = bmvitem.DCount(57);
                        for(int idx=0; idx<n; idx++) {
                            try {
                                // Each line price is field 57 minus field 40 at the same position,
                                // times 1.1; for example "100" and "10" give (100 − 10) × 1.1,
                                // about 99, sent as String.valueOf text.
                                double atotharga = Float.parseFloat(bmvitem.GetData(57, (idx + 1)));
                                try {
                                    double atotdiskon = Float.parseFloat(bmvitem.GetData(40, (idx + 1)));
                                    double atotakhir = atotharga - atotdiskon;
                                    double atotharga1 = atotakhir * 1.1;
                                    ArrayIn.put(String.valueOf(atotharga1));
                                } catch (Exception e) {
                                    // If the field 40 value cannot be parsed, the raw field 57
                                    // text is sent for that line.
                                    ArrayIn.put(bmvitem.GetData(57, (idx + 1)));
                                }
                            } catch (Exception e) {
                                // If the field 57 value itself cannot be parsed, it is sent
                                // unchanged as text.
                                ArrayIn.put(bmvitem.GetData(57, (idx + 1)));
                            }
                        }

                        ObjIn.put("hrgdetail", ArrayIn);
                        progressDialogharga.dismiss();

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The JSON text is passed to getHarga as a single-quoted
                                // JavaScript string argument.
                                myWebView.loadUrl("javascript:getHarga('" + ObjIn.toString() + "');");
                            }
                        });
                    } else{
                        // On a lookup error only the dialog is closed; the page gets no
                        // notification.
                        progressDialogharga.dismiss();
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    // Any exception, including missing keys in the page JSON, likewise only closes
                    // the dialog.
                    progressDialogharga.dismiss();
                }
            }
        });

        thread.start();
    }

    /**
     * Asks for confirmation before deleting an invoice. On OK it rebuilds the stored invoice as
     * JSON from the local database and passes it to saveCanvas.
     */
    public void alert(final String iPick, final String iIdcust) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
 
        alertDialog.setTitle("PERINGATAN");
        alertDialog.setMessage("Ingin menghapus Invoice ini " + iPick + " ?");
        alertDialog.setIcon(R.mipmap.ic_launcher);
        alertDialog.setCancelable(false);

        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                JSONObject ObjOut = new JSONObject();
                JSONObject ObjIn = new JSONObject();
                JSONArray ArrayIn = new JSONArray();
                // Reads the stored invoice by customer id and pick id, the same query
                // detailInvoice uses.
                Cursor acur = config.transAdapter.getINVdetail(iIdcust, iPick);

                if(acur != null) {
                    acur.moveToFirst();

                    while (!acur.isAfterLast()) {
                        if (acur.getColumnName(0) != null) {
                            try {
                                ObjIn.put(acur.getColumnName(5), acur.getString(5));

                                mvitem amvitem = new mvitem();
                                amvitem.SetData(acur.getString(10));

                                ObjIn.put("tgltrans", amvitem.GetData(2));
                                ObjIn.put("dokreff", amvitem.GetData(12));
                                // Stored under "tipebayar", the key saveCanvas reads, whereas
                                // detailInvoice sends the same field to the page as "tipetrans".
                                ObjIn.put("tipebayar", amvitem.GetData(28));
                                ObjIn.put("top", amvitem.GetData(29));
                                ObjIn.put("nolpb", amvitem.GetData(34));
                                ObjIn.put("totalharga", amvitem.GetData(36));

                                int n = amvitem.DCount(41);
                                for (int idx = 0; idx < n; idx++) {
                                    JSONObject ObjDeepIn = new JSONObject();

                                    ObjDeepIn.put("index", idx);
                                    ObjDeepIn.put("id", amvitem.GetData(41, (idx + 1)));
                                    ObjDeepIn.put("qty", amvitem.GetData(42, (idx + 1)));
                                    ObjDeepIn.put("satuan", amvitem.GetData(46, (idx + 1)));
                                    ObjDeepIn.put("nama", amvitem.GetData(51, (idx + 1)));
                                    ObjDeepIn.put("harga", amvitem.GetData(57, (idx + 1)));

                                    ArrayIn.put(ObjDeepIn);
                                }

                                // ArrayIn is shared across rows here too, so every row's products
                                // end up in one array.
                                ObjIn.put("produks", ArrayIn);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        acur.moveToNext();
                    }
                    acur.close();
                }

                // With status 1, saveCanvas sends the stored total and prices and skips the price
                // lookup.
                status = 1;

                String adata = ObjIn.toString();
                // ObjIn gets a "nodok" key only if column 5 has that name, so saveCanvas otherwise
                // treats it as a delete and reads "idpick". A stored invoice with no rows yields
                // an object without that key, and the save thread reports the JSONException.
                saveCanvas(adata, "Proses Delete");
            }
        });
        alertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * The back key is consumed on key down and up; other keys reach the page. Back on key down asks
     * the page what navigation state it is in.
     */
    public void Backpress() {
        myWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Tells getNavigation how the answer comes back: returned to evaluateJavascript
                // for "up19", or through the bridge for "down19".
                String iType = "up19";

                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                                // The callback value is the JSON text of getNavigation's result
                                // and is passed unchanged to runBackpress.
                                myWebView.evaluateJavascript("(function() { return getNavigation('" + iType + "'); })();", new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String s) {runBackpress(s);
                                    }});

                            } else {
                                iType = "down19";
                                myWebView.loadUrl("javascript:getNavigation('" + iType + "');");
                            }
                    }
                }

                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });

    }

    /**
     * Acts on the page's navigation answer. "0" closes the hosting activity. "1" goes back in the
     * page and shows the add button, and any other value goes back in the page and keeps the save
     * button.
     */
    public void runBackpress(String nav) {
        if(!nav.equals("0")){

            if(nav.equals("1")) {
                // Needed because the bridge path calls this from WebView's background thread; from
                // the evaluateJavascript callback it is already on the UI thread, and
                // runOnUiThread then runs the code immediately.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        myWebView.loadUrl("javascript:backNavigation()");
                        fab.setVisibility(View.VISIBLE);
                        fabsave.setVisibility(View.GONE);
                    }
                });
            } else {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        myWebView.loadUrl("javascript:backNavigation()");
                        fab.setVisibility(View.GONE);
                        fabsave.setVisibility(View.VISIBLE);
                    }
                });
            }
        } else {
            // Finishing the activity leaves the screen, because the key listener has already
            // consumed the back key.
            getActivity().finish();
        }
    }
}
