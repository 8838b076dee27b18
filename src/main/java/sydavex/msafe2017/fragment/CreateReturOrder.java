/*
 * Shows a local HTML page for return orders in a WebView and links it to the local database and to
 * remote stored procedures. The page calls Java through the object registered as "JSIAndroid" to
 * fetch lists and details as JSON, to ask for price simulation and to ask for deletion. Java
 * answers the page with loadUrl("javascript:...") and evaluateJavascript. Two floating buttons
 * switch between list mode (fab) and edit mode (fabsave). Saving and pricing run on worker threads
 * that pack the page JSON into an mvitem, call the server, update local tables, then return to the
 * UI thread to reload the page or show a notification.
 */
package sydavex.msafe2017.fragment;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Vibrator;
import android.support.annotation.RequiresApi;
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

public class CreateReturOrder extends Fragment {

    /**
     * Host for the page. Every bridge method and every worker result goes through it, and it is
     * only set once onActivityCreated has run.
     */
    WebView myWebView;
    /**
     * Each handler sets these two to opposite states: fab shown with fabsave gone for list mode,
     * or the reverse for edit mode.
     */
    FloatingActionButton fab, fabsave;
    /**
     * Kept as a field so the worker thread started by saveReturOrder can dismiss it.
     */
    ProgressDialog progressDialogsave;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only inflates the layout. Views are looked up later in onActivityCreated through
        // getView(), which needs the view returned here.
        return inflater.inflate(R.layout.create_so, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Wiring happens here rather than in onCreateView because it uses both getView() and
        // getActivity().
        myWebView = (WebView) getView().findViewById(R.id.webview);
        // Consuming long clicks stops the WebView's default long-press handling, such as text
        // selection.
        myWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        // JavaScript must be on before the page loads, so the page can call the bridge and answer
        // evaluateJavascript.
        myWebView.getSettings().setJavaScriptEnabled(true);
        // Registered before loadUrl so the interface is present when the page's scripts first run.
        myWebView.addJavascriptInterface(new WebAppInterface(getActivity()), "JSIAndroid");
        myWebView.loadUrl("file:///android_asset/Html/retur-order.html");

        myWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            @TargetApi(Build.VERSION_CODES.KITKAT)
            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down event queries the page, so one Back press runs the logic once
                // even though the key-up event also arrives.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {

                        // The page's answer arrives later as JSON text, so a page returning the
                        // number 0 yields the string "0".
                        myWebView.evaluateJavascript("(function() { return getNavigation(); })();",
                                new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String value) {
                                        // Any answer other than "0", including a quoted string or
                                        // null, is treated as a nested view: the page is told to
                                        // go back and the buttons return to list mode. "0" closes
                                        // the host activity.
                                        if (!value.equals("0")) {
                                            myWebView.loadUrl("javascript:backNavigation()");
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    fab.setVisibility(View.VISIBLE);
                                                    fabsave.setVisibility(View.GONE);

                                                }
                                            });
                                        } else {
                                            // Finishes the whole host activity, not just this
                                            // fragment.
                                            getActivity().finish();
                                        }
                                    }
                                });

                    }
                }
                // Returning true for Back (down and up) keeps the activity from handling Back
                // itself, so only the page logic above decides what it does; other keys reach the
                // page.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });

        fab = (FloatingActionButton) getView().findViewById(R.id.fab);
        // Starts in list mode. fabsave is hidden further down, once it has been looked up.
        fab.setVisibility(View.VISIBLE);
        fab.setImageResource(android.R.drawable.ic_menu_add);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tells the page to show an empty create form, then switches the buttons to edit
                // mode.
                myWebView.loadUrl("javascript:displayCreateReturOrder()");
                fab.setVisibility(View.GONE);
                fabsave.setVisibility(View.VISIBLE);
            }
        });


        // Looked up after fab's listener is attached. That listener only reads fabsave when
        // clicked, and by then the field is set.
        fabsave = (FloatingActionButton) getView().findViewById(R.id.fabsave);
        fabsave.setVisibility(View.GONE);

        fabsave.setImageResource(android.R.drawable.ic_menu_save);
        fabsave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // evaluateJavascript exists from KITKAT (API 19). Older devices fall back to
                // calling sendDataJSF on the page, and nothing comes back to this listener.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    myWebView.evaluateJavascript("(function() { return saveReturOrder(); })();",
                            new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String result) {
                                    // The callback gets the JSON encoding of the page's return
                                    // value, so an empty JS string arrives as "\"\"" with its
                                    // quotes. Both that and a bare empty string count as nothing
                                    // to save. Any other result goes to saveReturOrder, which
                                    // parses it with new JSONObject, so it must be JSON object
                                    // text.
                                    if (!result.equals("") && !result.equals("\"\"")) {
                                        saveReturOrder(result, "Proses Simpan");
                                    } else {
                                        myWebView.loadUrl("javascript:showNotification('Data Tidak Boleh Kosong !!!',2);");
                                    }
                                }
                            });
                } else {
                    myWebView.loadUrl("javascript:sendDataJSF()");
                }
            }
        });
    }

    /**
     * Page JavaScript calls these methods on the WebView's bridge thread, not the UI thread. That
     * is why every view change here goes through runOnUiThread.
     */
    public class WebAppInterface {
        Context mContext;

        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public String sendListReturOrder() {
            // Returns {"returorder":[...]} built by CursortoJSON.
            return CursortoJSON("returorder").toString();
        }

        @JavascriptInterface
        public void vibrate() {
            // Vibrates for 100 ms.
            Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(100);
        }

        @JavascriptInterface
        public void floatingBtn() {
            // Lets the page put the buttons into edit mode, posted to the UI thread because bridge
            // calls arrive off it.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fab.setVisibility(View.GONE);
                    fabsave.setVisibility(View.VISIBLE);

                }
            });
        }

        @JavascriptInterface
        public void simulasiHarga(String aJson, String tipe) {

            // Returns at once. The result reaches the page later through getHarga and, for types
            // other than TR, getSelisih.
            simulasiharga(aJson, tipe);
        }

        /**
         * Builds {"detail":{...}} for one customer and pick id. Column 5 of each row is copied
         * under its own column name. The packed record in column 10 is unpacked into header keys
         * and two item arrays, prodretur and prodganti, each item carrying an index from 0 while
         * its values are read from position idx+1.
         */
        @JavascriptInterface
        public String detailReturOrder(String idcust, String idpick) {
            JSONObject ObjOut = new JSONObject();
            JSONObject ObjIn = new JSONObject();
            JSONArray ArrayIn = new JSONArray();

            // If several rows match, later rows put their values over the same keys in ObjIn.
            Cursor acur = config.transAdapter.getReturOrderDetail(idcust, idpick);
            if (acur != null) {
                for (acur.moveToFirst(); !acur.isAfterLast(); acur.moveToNext()) {
                    if (acur.getColumnName(0) != null) {
                        try {
                            ObjIn.put(acur.getColumnName(5), acur.getString(5));
                            mvitem amvitem = new mvitem();
                            amvitem.SetData(acur.getString(10));
                            ObjIn.put("tglretur", amvitem.GetData(2));
                            ObjIn.put("dokreff", amvitem.GetData(12));
                            ObjIn.put("note", amvitem.GetData(27));
                            ObjIn.put("alasan", amvitem.GetData(70));
                            ObjIn.put("totalretur", amvitem.GetData(74));
                            ObjIn.put("totalganti", amvitem.GetData(76));
                            ObjIn.put("selisih", amvitem.GetData(47));
                            // DCount gives how many values a field holds, and GetData positions
                            // are 1-based. Example: DCount(41) of 2 reads positions 1 and 2 and
                            // writes items with index 0 and 1.
                            for (int idx = 0; idx < amvitem.DCount(41); idx++) {
                                JSONObject ObjDeepIn = new JSONObject();
                                ObjDeepIn.put("index", idx);
                                ObjDeepIn.put("id", amvitem.GetData(41, idx + 1));
                                ObjDeepIn.put("qty", amvitem.GetData(42, idx + 1));
                                ObjDeepIn.put("satuan", amvitem.GetData(46, idx + 1));
                                ObjDeepIn.put("nama", amvitem.GetData(51, idx + 1));
                                ObjDeepIn.put("harga", amvitem.GetData(57, idx + 1));
                                ArrayIn.put(ObjDeepIn);
                            }
                            ObjIn.put("prodretur", ArrayIn);
                            // A fresh array is needed here. Reusing the filled one would put the
                            // prodretur items into prodganti as well.
                            ArrayIn = new JSONArray();
                            for (int idx = 0; idx < amvitem.DCount(52); idx++) {
                                JSONObject ObjDeepIn = new JSONObject();
                                ObjDeepIn.put("index", idx);
                                ObjDeepIn.put("id", amvitem.GetData(52, idx + 1));
                                ObjDeepIn.put("qty", amvitem.GetData(44, idx + 1));
                                ObjDeepIn.put("satuan", amvitem.GetData(55, idx + 1));
                                ObjDeepIn.put("nama", amvitem.GetData(53, idx + 1));
                                ObjDeepIn.put("harga", amvitem.GetData(64, idx + 1));

                                ArrayIn.put(ObjDeepIn);
                            }
                            ObjIn.put("prodganti", ArrayIn);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                acur.close();
            }
            try {
                // With a null cursor or no rows, the result is {"detail":{}}.
                ObjOut.put("detail", ObjIn);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return ObjOut.toString();
        }

        @JavascriptInterface
        public void deleteReturOrder(String idpick, String idcust) {
            // Deletion first goes through a confirmation dialog. alert takes the pick id first,
            // then the customer.
            alert(idpick, idcust);
        }

        @JavascriptInterface
        public String listProd() {
            // Returns {"produks":[...]}. CursortoJSON reads products for any table name other than
            // "returorder".
            return CursortoJSON("produks").toString();
        }

    }


    /**
     * Wraps one array of row objects under the table name passed in. Example: "produks" with two
     * rows gives {"produks":[{...},{...}]}, and a null cursor gives an empty array.
     */
    public JSONObject CursortoJSON(String table) {
        JSONObject oArrayCust = new JSONObject();
        JSONArray jArrayCust = new JSONArray();
        // Only the exact string "returorder" reads transactions. Any other string falls through to
        // the product branch.
        if (table.equals("returorder")) {
            Cursor acur = config.transAdapter.getListReturOrder();
            if (acur != null) {
                for (acur.moveToFirst(); !acur.isAfterLast(); acur.moveToNext()) {
                    JSONObject rowObject = new JSONObject();
                    if (acur.getColumnName(0) != null) {
                        try {
                            // Columns 0 to 3, 5 and 6 are copied under their own names, and column
                            // 4 is skipped. Column 10 holds a packed mvitem, of which only field 2
                            // is exposed, as tglretur.
                            rowObject.put(acur.getColumnName(0), acur.getString(0));
                            rowObject.put(acur.getColumnName(1), acur.getString(1));
                            rowObject.put(acur.getColumnName(2), acur.getString(2));
                            rowObject.put(acur.getColumnName(3), acur.getString(3));
                            rowObject.put(acur.getColumnName(5), acur.getString(5));
                            rowObject.put(acur.getColumnName(6), acur.getString(6));
                            mvitem amvitem = new mvitem();
                            amvitem.SetData(acur.getString(10));
                            rowObject.put("tglretur", amvitem.GetData(2));
                        } catch (Exception cError) {
                            cError.printStackTrace();
                        }
                    }
                    // Appended outside both the try and the column check, so each cursor row
                    // yields one array element, even an empty one.
                    jArrayCust.put(rowObject);
                }
                acur.close();
            }
        } else {
            Cursor acur = config.prodAdapter.fetchAllProduct();
            if (acur != null) {
                for (acur.moveToFirst(); !acur.isAfterLast(); acur.moveToNext()) {
                    JSONObject rowObject = new JSONObject();
                    // Product rows copy columns 0, 1, 5 and 7. Exceptions are dropped without a
                    // trace, leaving a partial or empty object.
                    if (acur.getColumnName(0) != null) {
                        try {
                            rowObject.put(acur.getColumnName(0), acur.getString(0));
                            rowObject.put(acur.getColumnName(1), acur.getString(1));
                            rowObject.put(acur.getColumnName(5), acur.getString(5));
                            rowObject.put(acur.getColumnName(7), acur.getString(7));

                        } catch (Exception cError) {
                        }
                    }
                    jArrayCust.put(rowObject);
                }
                acur.close();
            }
        }
        try {
            oArrayCust.put(table, jArrayCust);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return oArrayCust;
    }

    /**
     * Handles create, update and delete through one server procedure. It parses the page JSON,
     * chooses the action, packs fields into an mvitem, calls Save_SP_MV on a worker thread,
     * mirrors the result into the local transaction table, then returns to the UI thread.
     */
    public void saveReturOrder(String iSOandProd, String psn) {
        final String adata = iSOandProd;
        // Shown on the calling thread. Both callers, the evaluateJavascript callback and the alert
        // OK button, run on the UI thread.
        progressDialogsave = ProgressDialog.show(getActivity(), psn, "Harap Tunggu...");
        progressDialogsave.show();
        // Not cancelable, so the user cannot leave mid-save. The worker dismisses it on each of
        // its three exit paths: success, server error and exception.
        progressDialogsave.setCancelable(false);
        progressDialogsave.setCanceledOnTouchOutside(false);

        // Network work runs off the UI thread. All view changes inside are posted back with
        // runOnUiThread.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Message msg = new Message();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                    // Today's date in yyyyMMdd form, stamped into field 16 below.
                    String currentDateandTime = sdf.format(new Date());

                    JSONObject obj = new JSONObject(adata);
                    // action: 1 = new, 2 = update, 3 = delete
                    String aact = "1";
                    mvitem amvitem = new mvitem();
                    // With no nodok key, the action becomes 3 and idpick becomes the key in field
                    // 19. A nodok of "New" keeps action 1 and leaves field 19 unset. Any other
                    // nodok gives action 2 and becomes the key.
                    if (!obj.has("nodok")) {
                        aact = "3";
                        amvitem.SetData(19, obj.getString("idpick"));
                    } else if (!obj.getString("nodok").equals("New")) {
                        aact = "2";
                        amvitem.SetData(19, obj.getString("nodok"));
                    }
                    // getString throws when a key is missing, which jumps to the catch block and
                    // its notification. A delete payload therefore also needs every key read
                    // below.
                    amvitem.SetData(12, obj.getString("dokreff"));
                    amvitem.SetData(2, obj.getString("tglretur"));
                    amvitem.SetData(16, currentDateandTime);
                    // The customer here, and the values in fields 5, 6, 9 and 13, come from the
                    // shared config.cust and config.myDSR, so both must be set before any save.
                    amvitem.SetData(18, config.cust.get_IdCust());
                    amvitem.SetData(70, obj.getString("alasan"));
                    amvitem.SetData(27, obj.getString("note"));
                    amvitem.SetData(47, obj.getString("selisih"));

                    JSONArray prodretur = obj.getJSONArray("prodretur");
                    // Items go to positions idx+1 within each field, the same positions
                    // detailReturOrder and alert read back.
                    for (int idx = 0; idx < prodretur.length(); idx++) {
                        JSONObject oprod = prodretur.getJSONObject(idx);
                        amvitem.SetData(41, idx + 1, oprod.getString("id"));
                        amvitem.SetData(51, idx + 1, oprod.getString("nama"));
                        amvitem.SetData(42, idx + 1, oprod.getString("qty"));
                        amvitem.SetData(46, idx + 1, oprod.getString("satuan"));
                        amvitem.SetData(57, idx + 1, oprod.getString("harga"));

                    }

                    JSONArray prodganti = obj.getJSONArray("prodganti");
                    for (int idx = 0; idx < prodganti.length(); idx++) {
                        JSONObject oprod = prodganti.getJSONObject(idx);
                        amvitem.SetData(52, idx + 1, oprod.getString("id"));
                        amvitem.SetData(53, idx + 1, oprod.getString("nama"));
                        amvitem.SetData(44, idx + 1, oprod.getString("qty"));
                        amvitem.SetData(55, idx + 1, oprod.getString("satuan"));
                        amvitem.SetData(64, idx + 1, oprod.getString("harga"));
                    }

                    // Totals are stored as the page sent them. Nothing is recomputed from the item
                    // prices.
                    amvitem.SetData(74, obj.getString("totalretur"));
                    amvitem.SetData(76, obj.getString("totalganti"));

                    amvitem.SetData(5, config.myDSR.get_IDSoff());
                    amvitem.SetData(6, config.myDSR.get_Personal());
                    amvitem.SetData(9, config.myDSR.get_noDSR());
                    amvitem.SetData(13, config.myDSR.get_TglDsR());

                    Save_SP_MV aspget = new Save_SP_MV();
                    // Contents() serializes the whole record. The same string is both sent to the
                    // server and stored locally below.
                    String amv = amvitem.Contents();

                    // Blocks this worker thread until the server answers. Field 19 carries the key
                    // chosen by the action logic above.
                    aspget.save_sp(config.serverdb, config.myuser.get_sID(), amvitem.GetData(19), amv, aact, "SD.RO_TG_Save", "SD", "RO");
                    String aErrmsg = aspget.getIErrMsg();
                    // A null error message means success. aHasil, the server's result, becomes the
                    // local pick id for create and update and selects the row to delete.
                    if (aErrmsg == null) {
                        String aHasil = aspget.getIHasil();
                        String aDispMsg = aspget.get_DispMsg();
                        // Local rows carry the status ROOK for all three actions.
                        String aStatusSO = "ROOK";
                        if (aact.equals("1")) {
                            config.transAdapter.createTrans(aStatusSO, config.cust.get_IdCust(), config.myDSR.get_noDSR(), "", aHasil, "", "", "", "", amv, "");
                        } else if (aact.equals("2")) {
                            config.transAdapter.UpdateTrans(aStatusSO, config.cust.get_IdCust(), config.myDSR.get_noDSR(), "", aHasil, "", "", "", "", amv, "");
                        } else {
                            config.transAdapter.deleteByIdPick(aStatusSO, aHasil);
                        }

                        // The customer flag is set to "1" after any successful action, delete
                        // included.
                        config.custAdapter.UpdateCustFlag(config.cust.get_IdCust(), "1");
                        progressDialogsave.dismiss();
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // Reloading the page shows the refreshed list and resets the page
                                // state, and the buttons return to list mode.
                                myWebView.loadUrl("file:///android_asset/Html/retur-order.html");
                                fab.setVisibility(View.VISIBLE);
                                fabsave.setVisibility(View.GONE);

                            }
                        });
                    } else {
                        progressDialogsave.dismiss();
                        // Copied into final locals so the anonymous Runnable can capture them.
                        final String finalAErrmsg = aErrmsg;
                        final String finalAact = aact;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // JSONObject.quote turns the message into a valid JS string
                                // literal, so quotes or newlines in the server text keep the
                                // script intact.
                                myWebView.loadUrl("javascript:showNotification(" + JSONObject.quote(finalAErrmsg) + ",2);");
                                // A failed delete returns to list mode because no form is open. A
                                // failed create or update stays in edit mode so the user can
                                // retry.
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
                } catch (Exception e) {
                    // Parse errors, missing keys and network exceptions all end up here, and the
                    // buttons stay in edit mode.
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
            }
        });
        t.start();

    }

    /**
     * Asks the server to price the current form without saving. tipe "TR" sends only the prodretur
     * items. Any other tipe sends the prodganti items, plus prodretur when the page has no
     * hrgtotal yet. No prices are sent, because the server supplies them.
     */
    public void simulasiharga(String iSOandProd, String tipe) {
        final String adata = iSOandProd;
        final String atipe = tipe;
        final ProgressDialog progressDialogharga = ProgressDialog.show(getActivity(), "Proses Harga", "Harap Tunggu...");
        progressDialogharga.show();
        progressDialogharga.setCancelable(false);
        progressDialogharga.setCanceledOnTouchOutside(false);

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                // Final so the UI Runnable can read it. It is filled only on success.
                final JSONObject ObjIn = new JSONObject();
                double selisih = 0;

                try {
                    Message msg = new Message();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                    String currentDateandTime = sdf.format(new Date());

                    JSONObject obj = new JSONObject(adata);
                    mvitem amvitem = new mvitem();
                    // Unlike in saveReturOrder, nodok is required here: a missing key throws into
                    // the catch block.
                    if (!obj.getString("nodok").equals("New")) {
                        amvitem.SetData(19, obj.getString("nodok"));
                    }
                    amvitem.SetData(12, obj.getString("dokreff"));
                    amvitem.SetData(2, obj.getString("tglretur"));
                    amvitem.SetData(16, currentDateandTime);
                    amvitem.SetData(18, config.cust.get_IdCust());
                    amvitem.SetData(70, obj.getString("alasan"));
                    amvitem.SetData(27, obj.getString("note"));

                    amvitem.SetData(5, config.myDSR.get_IDSoff());
                    amvitem.SetData(6, config.myDSR.get_Personal());
                    amvitem.SetData(9, config.myDSR.get_noDSR());
                    amvitem.SetData(13, config.myDSR.get_TglDsR());

                    if (atipe.equals("TR")) {
                        JSONArray prodretur = obj.getJSONArray("prodretur");
                        for (int idx = 0; idx < prodretur.length(); idx++) {
                            JSONObject oprod = prodretur.getJSONObject(idx);
                            amvitem.SetData(41, idx + 1, oprod.getString("id"));
                            amvitem.SetData(51, idx + 1, oprod.getString("nama"));
                            amvitem.SetData(42, idx + 1, oprod.getString("qty"));
                            amvitem.SetData(46, idx + 1, oprod.getString("satuan"));
                        }
                    }else{
                        JSONArray prodretur = obj.getJSONArray("prodretur");
                        // prodretur is read even when its items are skipped, so the key must exist
                        // in both branches.
                        if(!obj.has("hrgtotal")) {
                            for (int idx = 0; idx < prodretur.length(); idx++) {
                                JSONObject oprod = prodretur.getJSONObject(idx);
                                amvitem.SetData(41, idx + 1, oprod.getString("id"));
                                amvitem.SetData(51, idx + 1, oprod.getString("nama"));
                                amvitem.SetData(42, idx + 1, oprod.getString("qty"));
                                amvitem.SetData(46, idx + 1, oprod.getString("satuan"));

                            }
                        }
                        JSONArray prodganti = obj.getJSONArray("prodganti");
                        for (int idx = 0; idx < prodganti.length(); idx++) {
                            JSONObject oprod = prodganti.getJSONObject(idx);
                            amvitem.SetData(52, idx + 1, oprod.getString("id"));
                            amvitem.SetData(53, idx + 1, oprod.getString("nama"));
                            amvitem.SetData(44, idx + 1, oprod.getString("qty"));
                            amvitem.SetData(55, idx + 1, oprod.getString("satuan"));
                        }
                    }
                    Get_SP_MV aspget = new Get_SP_MV();
                    String amv = amvitem.Contents();
                    // tipe goes to the server as the last argument, either "TR" or whatever the
                    // page sent.
                    aspget.get_sp(config.serverdb, config.myuser.get_sID(), amvitem.GetData(19) , amv ,
                            "SD.HargaDisc_Get" , "SD",atipe);
                    String aErrmsg = aspget.getIErrMsg();
                    // On a server error, as on an exception, the dialog closes and the page gets
                    // no callback.
                    if (aErrmsg == null) {
                        String aHasil = aspget.getIHasil();
                        mvitem bmvitem = new mvitem();
                        bmvitem.SetData(aHasil);

                        if (atipe.equals("TR")) {
                            // For TR, the total comes from field 74 and one price per item from
                            // field 57, in item order.
                            ObjIn.put("hrgtotal", bmvitem.GetData(74));
                            JSONArray ArrayIn = new JSONArray();
                            for (int idx = 0; idx < bmvitem.DCount(57); idx++) {
                                ArrayIn.put(bmvitem.GetData(57, idx + 1));
                            }
                            ObjIn.put("hrgdetail", ArrayIn);
                        } else {
                            // For other types, the total comes from field 76 and per-item prices
                            // from field 64, and selisih is field 74 minus field 76. Example:
                            // 150000 and 120000 give 30000.0. A non-numeric value throws
                            // NumberFormatException into the catch block.
                            ObjIn.put("hrgtotal", bmvitem.GetData(76));
                            JSONArray ArrayIn = new JSONArray();
                            for (int idx = 0; idx < bmvitem.DCount(64); idx++) {
                                ArrayIn.put(bmvitem.GetData(64, idx + 1));
                            }
                            ObjIn.put("hrgdetail", ArrayIn);

                            selisih = (Double.parseDouble(bmvitem.GetData(74)) - Double.parseDouble(bmvitem.GetData(76)));
                        }
                        progressDialogharga.dismiss();
                        // Final copy for the Runnable. For TR it stays 0.
                        final double finalSelisih = selisih;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Where the difference is computed (not TR), getSelisih and the
                                // two-argument getHarga pass it on. TR gets the one-argument
                                // getHarga.
                                if (!atipe.equals("TR")) {
                                    myWebView.loadUrl("javascript:getSelisih('" + finalSelisih + "');");
                                    // ObjIn is passed as a single-quoted string literal, so
                                    // getHarga receives JSON text, not an object. finalSelisih
                                    // appears in Java double form, such as 30000.0.
                                    myWebView.loadUrl("javascript:getHarga('" + ObjIn.toString() + "','" + finalSelisih + "');");
                                } else {
                                    myWebView.loadUrl("javascript:getHarga('" + ObjIn.toString() +"');");
                                }
                            }
                        });
                    } else {
                        progressDialogharga.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    progressDialogharga.dismiss();
                }
            }
        });
        t.start();

    }

    /**
     * Confirms deletion, then rebuilds the stored order as JSON, the same way detailReturOrder
     * does, and passes it to saveReturOrder as "Proses Delete". saveReturOrder chooses the delete
     * action when the object has no nodok key.
     */
    public void alert(String iPick, String iIdcust) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        alertDialog.setTitle("PERINGATAN");

        alertDialog.setMessage("Ingin menghapus Retur Order ini " + iPick + " ?");
        alertDialog.setIcon(R.mipmap.ic_launcher);
        // Not cancelable, so only OK or NO closes it.
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                JSONObject ObjAllOut = new JSONObject();
                JSONObject ObjIn = new JSONObject();
                JSONArray ArrayIn = new JSONArray();
                // Takes the customer first, then the pick id: the reverse of alert's own parameter
                // order.
                Cursor acur = config.transAdapter.getReturOrderDetail(iIdcust, iPick);
                if (acur != null) {
                    for (acur.moveToFirst(); !acur.isAfterLast(); acur.moveToNext()) {
                        if (acur.getColumnName(0) != null) {
                            try {
                                ObjIn.put(acur.getColumnName(5), acur.getString(5));
                                mvitem amvitem = new mvitem();
                                amvitem.SetData(acur.getString(10));
                                ObjIn.put("tglretur", amvitem.GetData(2));
                                ObjIn.put("dokreff", amvitem.GetData(12));
                                ObjIn.put("note", amvitem.GetData(27));
                                ObjIn.put("alasan", amvitem.GetData(70));
                                ObjIn.put("totalretur", amvitem.GetData(74));
                                ObjIn.put("totalganti", amvitem.GetData(76));
                                ObjIn.put("selisih", amvitem.GetData(47));
                                for (int idx = 0; idx < amvitem.DCount(41); idx++) {
                                    JSONObject ObjDeepIn = new JSONObject();
                                    ObjDeepIn.put("index", idx);
                                    ObjDeepIn.put("id", amvitem.GetData(41, idx + 1));
                                    ObjDeepIn.put("qty", amvitem.GetData(42, idx + 1));
                                    ObjDeepIn.put("satuan", amvitem.GetData(46, idx + 1));
                                    ObjDeepIn.put("nama", amvitem.GetData(51, idx + 1));
                                    ObjDeepIn.put("harga", amvitem.GetData(57, idx + 1));
                                    ArrayIn.put(ObjDeepIn);
                                }
                                ObjIn.put("prodretur", ArrayIn);
                                ArrayIn = new JSONArray();
                                for (int idx = 0; idx < amvitem.DCount(52); idx++) {
                                    JSONObject ObjDeepIn = new JSONObject();
                                    ObjDeepIn.put("index", idx);
                                    ObjDeepIn.put("id", amvitem.GetData(52, idx + 1));
                                    ObjDeepIn.put("qty", amvitem.GetData(44, idx + 1));
                                    ObjDeepIn.put("satuan", amvitem.GetData(55, idx + 1));
                                    ObjDeepIn.put("nama", amvitem.GetData(53, idx + 1));
                                    ObjDeepIn.put("harga", amvitem.GetData(64, idx + 1));
                                    ArrayIn.put(ObjDeepIn);
                                }
                                ObjIn.put("prodganti", ArrayIn);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    acur.close();
                }
                // With no matching rows this is "{}". saveReturOrder then fails on
                // getString("idpick") and shows the exception notification.
                String adata = ObjIn.toString();
                // Runs on the UI thread from the dialog click. saveReturOrder starts its own
                // worker thread.
                saveReturOrder(adata, "Proses Delete");

            }
        });

        alertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }


}
