/*
 * Hosts a bundled HTML page in a WebView and backs it with Java. The page calls the JSIAndroid
 * bridge to read lists and details from local database adapters, to ask for prices and to start a
 * delete. Java calls named page functions to navigate, show notices and deliver prices. Two
 * floating buttons switch between a list state, where the add button shows, and a form state,
 * where the save button shows; each place that changes them shows one and hides the other. Saving
 * reads the form as JSON from the page, packs it into an mvitem and sends it through Save_SP_MV on
 * a worker thread, then mirrors the result into the local transaction table, while pricing follows
 * the same pattern through Get_SP_MV.
 */
package sydavex.msafe2017.fragment;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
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

/**
 * Fragment whose views are looked up in onActivityCreated, so its fields stay null until that
 * callback has run.
 */
public class CreateTukarGuling extends Fragment {
    WebView myWebView;
    FloatingActionButton fab, fabsave;
    /**
     * Shared between saveTukarGuling and its worker thread, which dismisses it on success, on a
     * server error and on an exception.
     */
    ProgressDialog progressDialogsave;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The inflated layout must contain R.id.webview, R.id.fab and R.id.fabsave, because
        // onActivityCreated looks all three up by id.
        View rootView = inflater.inflate(R.layout.create_so, container, false);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getView() returns the view only after onCreateView has returned, which is why the setup
        // is done here and not in onCreateView.
        myWebView = (WebView) getView().findViewById(R.id.webview);
        myWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // disable text select
                return true;
            }
        });
        myWebView.getSettings().setJavaScriptEnabled(true);
        // The page reaches the bridge as the global JSIAndroid. Only methods annotated with
        // @JavascriptInterface are callable from script, and those calls run on a WebView
        // background thread, not the UI thread.
        myWebView.addJavascriptInterface(new WebAppInterface(getActivity()), "JSIAndroid");
        // The page must define every function that Java calls by name in this class:
        // getNavigation, backNavigation, displayCreateTukarGuling, saveTukarGuling, sendDataJSF,
        // showNotification, getSelisih and getHarga.
        myWebView.loadUrl("file:///android_asset/Html/retur.html");

        myWebView.setOnKeyListener(new View.OnKeyListener() {
            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            @TargetApi(Build.VERSION_CODES.KITKAT)
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // evaluateJavascript is asynchronous, so the back press is resolved later
                        // in onReceiveValue. The value arrives on the UI thread as JSON text, so a
                        // numeric 0 comes back as the two characters "0" unquoted.
                        myWebView.evaluateJavascript("(function() { return getNavigation(); })();", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                                // "0" means the page reports no view to step back from. Any other
                                // result, including "null" when getNavigation returns nothing,
                                // makes the page step back and returns the buttons to the list
                                // state.
                                if(!s.equals("0")) {
                                    myWebView.loadUrl("javascript:backNavigation()");
                                    // The callback already runs on the UI thread, so this Runnable
                                    // runs at once rather than being queued.
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            fab.setVisibility(View.VISIBLE);
                                            fabsave.setVisibility(View.GONE);
                                        }
                                    });

                                } else {
                                    // Closes the host activity, which is the only way the back key
                                    // leaves this screen.
                                    getActivity().finish();
                                }
                            }
                        });
                    }
                }
                // Returning true for the back key, on ACTION_DOWN and ACTION_UP, keeps the activity
                // from seeing a back press, so it closes only through finish() above. Other keys
                // reach the page.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });

        fab = (FloatingActionButton) getView().findViewById(R.id.fab);
        fab.setVisibility(View.VISIBLE);
        fab.setImageResource(android.R.drawable.ic_menu_add);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks the page to open an empty form and switches the buttons to the form state,
                // so save becomes reachable.
                myWebView.loadUrl("javascript:displayCreateTukarGuling()");
                fab.setVisibility(View.GONE);
                fabsave.setVisibility(View.VISIBLE);
            }
        });

        fabsave = (FloatingActionButton) getView().findViewById(R.id.fabsave);
        fabsave.setVisibility(View.GONE);
        fabsave.setImageResource(android.R.drawable.ic_menu_save);
        fabsave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // evaluateJavascript only exists from API 19. On older versions the page is told
                // to run sendDataJSF instead, and no result comes back to this handler.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    myWebView.evaluateJavascript("(function() { return saveTukarGuling(); })();",
                            new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String s) {
                                    // A script returning an empty string arrives JSON-encoded as a
                                    // pair of quotes. The bare empty check covers an empty
                                    // callback value. Either way nothing is sent, and the page
                                    // shows the notice with type 2.
                                    if(s.equals("") || s.equals("\"\"")) {
                                        myWebView.loadUrl("javascript:showNotification('Data Tidak Boleh Kosong !!!',2);");
                                    } else {
                                        // Hands the returned text to saveTukarGuling, which parses
                                        // it with new JSONObject. Anything that is not object text
                                        // fails there and is reported by its catch block.
                                        saveTukarGuling(s, "Proses Simpan");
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
     * Inner (non-static) class so bridge methods can reach the fragment's WebView, buttons and
     * helper methods.
     */
    public class WebAppInterface {
        Context mContext;

        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public String sendListTukarGuling() {
            // Result has the form {"tukarguling":[...]} with one object per stored transaction
            // row; see CursortoJSON.
            return CursortoJSON("tukarguling").toString();
        }

        @JavascriptInterface
        public void vibrate() {
            // Needs the VIBRATE permission; the pulse lasts 100 milliseconds.
            Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(100);
        }

        @JavascriptInterface
        public void floatingBtn() {
            // Bridge calls arrive off the UI thread, so the visibility change is posted to it; the
            // page uses this to enter the form state itself, for example when it opens an existing
            // record.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    fab.setVisibility(View.GONE);
                    fabsave.setVisibility(View.VISIBLE);
                }
            });
        }

        @JavascriptInterface
        public void simulasiHarga(String aJson, String tipe){
            // Returns at once; the prices reach the page later through getHarga once the worker
            // thread in simulasiharga finishes.
            simulasiharga(aJson, tipe);
        }

        /**
         * Returns {"detail":{...}} for one stored record; when the cursor is null or empty the
         * detail object is {}.
         */
        @JavascriptInterface
        public String detailTukarGuling(String idcust, String idpick) {
            JSONObject ObjOut = new JSONObject();
            JSONObject ObjIn = new JSONObject();
            JSONArray ArrayIn = new JSONArray();
            // Arguments go in customer-then-pick order, the reverse of this method's parameter
            // list.
            Cursor acur = config.transAdapter.getTukarGulingDetail(idcust, idpick);
            int i;
            if (acur != null) {
                acur.moveToFirst();
                while (!acur.isAfterLast()) {
                    // Rows are read only while column 0 has a name; the cursor still advances
                    // either way, so the loop always ends.
                    if (acur.getColumnName(0) != null) {
                        try {
                            JSONObject ObjDeepIn;
                            // Key is whatever column 5 is named in the query, and column 10 holds
                            // the text that mvitem.SetData parses.
                            ObjIn.put(acur.getColumnName(5), acur.getString(5));
                            mvitem amvitem = new mvitem();
                            amvitem.SetData(acur.getString(10));
                            // mvitem fields map to page keys by number: 2 tglretur, 12 dokreff, 27
                            // note, 70 alasan, 74 totalretur, 76 totalganti, 47 selisih, the same
                            // numbers saveTukarGuling writes.
                            ObjIn.put("tglretur",amvitem.GetData(2));
                            ObjIn.put("dokreff",amvitem.GetData(12));
                            ObjIn.put("note",amvitem.GetData(27));
                            ObjIn.put("alasan",amvitem.GetData(70));
                            ObjIn.put("totalretur",amvitem.GetData(74));
                            ObjIn.put("totalganti",amvitem.GetData(76));
                            ObjIn.put("selisih",amvitem.GetData(47));

                            // DCount gives how many values field 41 holds. Values are read 1-based
                            // while "index" is 0-based, so with n = 2 the entry index 0 reads
                            // GetData(41, 1) and index 1 reads GetData(41, 2).
                            int n = amvitem.DCount(41);

                            for (i = 0; i < n; i++) {
                                ObjDeepIn = new JSONObject();
                                ObjDeepIn.put("index", i);
                                ObjDeepIn.put("id", amvitem.GetData(41, i + 1));
                                ObjDeepIn.put("qty", amvitem.GetData(42, i + 1));
                                ObjDeepIn.put("satuan", amvitem.GetData(46, i + 1));
                                ObjDeepIn.put("nama", amvitem.GetData(51, i + 1));
                                ObjDeepIn.put("harga", amvitem.GetData(57, i + 1));
                                ArrayIn.put(ObjDeepIn);
                            }

                            ObjIn.put("prodretur", ArrayIn);

                            // A fresh array keeps the replacement lines apart from the return
                            // lines just stored under prodretur.
                            ArrayIn = new JSONArray();
                            // Replacement lines use fields 52 id, 44 qty, 55 satuan, 53 nama and
                            // 64 harga, matching the second loop in saveTukarGuling.
                            int m = amvitem.DCount(52);
                            for (i = 0; i < m; i++) {
                                ObjDeepIn = new JSONObject();
                                ObjDeepIn.put("index", i);
                                ObjDeepIn.put("id", amvitem.GetData(52, i + 1));
                                ObjDeepIn.put("qty", amvitem.GetData(44, i + 1));
                                ObjDeepIn.put("satuan", amvitem.GetData(55, i + 1));
                                ObjDeepIn.put("nama", amvitem.GetData(53, i + 1));
                                ObjDeepIn.put("harga", amvitem.GetData(64, i + 1));
                                ArrayIn.put(ObjDeepIn);
                            }

                            ObjIn.put("prodganti", ArrayIn);

                        } catch (Exception e) {
                            // A failure leaves the keys already written in ObjIn and moves on to
                            // the next row.
                            e.printStackTrace();
                        }
                    }
                    acur.moveToNext();
                }
                acur.close();
            }
            try {
                ObjOut.put("detail", ObjIn);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return ObjOut.toString();
        }

        @JavascriptInterface
        public void deleteTukarGuling(String idpick, String idcust) {
            // Shows a confirmation dialog; nothing is deleted unless the user presses OK.
            alert(idpick, idcust);
        }

        @JavascriptInterface
        public String listProd(){
            // Result has the form {"produks":[...]}, one object per product row.
            return CursortoJSON("produks").toString();
        }
    }

    /**
     * Builds {acat: [rows]}. "tukarguling" reads the transaction list, and any other value reads
     * all products, so the caller's string picks both the source and the top-level key.
     */
    public JSONObject CursortoJSON(final String acat) {
        JSONObject oArrayCust = new JSONObject();
        JSONArray jArrayCust = new JSONArray();
        Cursor acur;

        if(acat.equals("tukarguling")){
            acur = config.transAdapter.getListTukarGuling();

            if (acur!= null) {
                acur.moveToFirst();
                while (acur.isAfterLast() == false) {
                    JSONObject rowObject = new JSONObject();
                    // An object is appended for every cursor row even when this check fails or a
                    // put throws, so the array length always equals the row count, with {} or
                    // partly filled objects for such rows.
                    if (acur.getColumnName(0)!= null) {
                        try {
                            // Columns 0 to 3, 5 and 6 are copied under their column names, and
                            // column 4 is left out. The date comes from field 2 of the mvitem text
                            // in column 10.
                            rowObject.put(acur.getColumnName(0), acur.getString(0));
                            rowObject.put(acur.getColumnName(1), acur.getString(1));
                            rowObject.put(acur.getColumnName(2), acur.getString(2));
                            rowObject.put(acur.getColumnName(3), acur.getString(3));
                            rowObject.put(acur.getColumnName(5), acur.getString(5));
                            rowObject.put(acur.getColumnName(6), acur.getString(6));
                            mvitem amvitem = new mvitem();
                            amvitem.SetData(acur.getString(10));
                            rowObject.put("tglretur",amvitem.GetData(2));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    jArrayCust.put(rowObject);
                    acur.moveToNext();
                }
                acur.close();
            }
        } else {
            acur = config.prodAdapter.fetchAllProduct();
            if (acur!= null) {
                acur.moveToFirst();
                while (acur.isAfterLast() == false) {
                    JSONObject rowObject = new JSONObject();
                    if (acur.getColumnName(0)!= null) {
                        try {
                            // Product rows carry columns 0, 1, 5 and 7 under their column names;
                            // failures here are dropped without any log.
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
                acur.close();
            }
        }

        try {
            oArrayCust.put(acat, jArrayCust);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return oArrayCust;
    }

    /**
     * Must be called on the UI thread because it creates a ProgressDialog; both callers, the save
     * button callback and the OK button in alert, run there. psn becomes the dialog title.
     */
    public void saveTukarGuling(final String iSOandProd, final String psn) {
        progressDialogsave = ProgressDialog.show(getActivity(), psn, "Harap Tunggu...");
        progressDialogsave.show();
        // The dialog cannot be dismissed by the user, so the screen stays blocked until the worker
        // thread dismisses it.
        progressDialogsave.setCancelable(false);
        progressDialogsave.setCanceledOnTouchOutside(false);
        // The server call and the database writes run on this worker thread, and every view change
        // goes back through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Eight digits, year then month then day, stored in field 8 as the save date.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                    String currentDateandTime = sdf.format(new Date());

                    JSONObject obj = new JSONObject(iSOandProd);

                    mvitem amvitem = new mvitem();
                    JSONObject oprod;
                    // action: 1 = new, 2 = update, 3 = delete
                    String aact;
                    // Chooses the action from nodok: a missing key gives 3 with field 1 taken from
                    // idpick, any value other than "New" gives 2 with field 1 set to that value,
                    // and "New" gives 1 with field 1 left unset.
                    if(!obj.has("nodok")){
                        aact = "3";
                        // getString throws JSONException when idpick is missing; the catch block
                        // below then shows the message and leaves the buttons in the form state.
                        amvitem.SetData(1,obj.getString("idpick"));
                    } else if(!obj.getString("nodok").equals("New")){
                        aact = "2";
                        amvitem.SetData(1,obj.getString("nodok"));
                    } else {
                        aact = "1";
                    }

                    // Every action, delete included, needs dokreff, tglretur, alasan, note,
                    // selisih, both product arrays and both totals; any missing key throws here
                    // and ends in the catch block.
                    amvitem.SetData(12,obj.getString("dokreff"));
                    amvitem.SetData(2,obj.getString("tglretur"));
                    amvitem.SetData(8,currentDateandTime);
                    amvitem.SetData(18,config.cust.get_IdCust());
                    amvitem.SetData(70,obj.getString("alasan"));
                    amvitem.SetData(27,obj.getString("note"));
                    amvitem.SetData(47,obj.getString("selisih"));

                    JSONArray prodretur = obj.getJSONArray("prodretur");
                    int i = 0;
                    for (i = 0; i < prodretur.length(); i++) {
                        oprod = prodretur.getJSONObject(i);
                        // Lines are stored 1-based, so the second return product (i = 1) lands at
                        // position 2 of fields 41, 51, 42, 46 and 57.
                        amvitem.SetData(41, i + 1, oprod.getString("id"));
                        amvitem.SetData(51, i + 1, oprod.getString("nama"));
                        amvitem.SetData(42, i + 1, oprod.getString("qty"));
                        amvitem.SetData(46, i + 1, oprod.getString("satuan"));
                        amvitem.SetData(57, i + 1, oprod.getString("harga"));
                    }

                    JSONArray prodganti = obj.getJSONArray("prodganti");
                    for (i = 0; i < prodganti.length(); i++) {
                        oprod = prodganti.getJSONObject(i);
                        amvitem.SetData(52, i + 1, oprod.getString("id"));
                        amvitem.SetData(53, i + 1, oprod.getString("nama"));
                        amvitem.SetData(44, i + 1, oprod.getString("qty"));
                        amvitem.SetData(55, i + 1, oprod.getString("satuan"));
                        amvitem.SetData(64, i + 1, oprod.getString("harga"));
                    }

                    amvitem.SetData(74,obj.getString("totalretur"));
                    amvitem.SetData(76,obj.getString("totalganti"));

                    // Fields 5, 6, 9 and 13 come from config.myDSR, not from the page.
                    amvitem.SetData(5, config.myDSR.get_IDSoff());
                    amvitem.SetData(6, config.myDSR.get_Personal());
                    amvitem.SetData(9, config.myDSR.get_noDSR());
                    amvitem.SetData(13, config.myDSR.get_TglDsR());

                    Save_SP_MV aspget = new Save_SP_MV();
                    String amv = amvitem.Contents();
                    // aact travels with the packed text so the same procedure name serves create,
                    // update and delete.
                    aspget.save_sp(config.serverdb, config.myuser.get_sID(), amvitem.GetData(1),
                            amv, aact, "SD.TransTG_Save", "SD", "TG");
                    String aErrmsg = aspget.getIErrMsg();
                    // A null error message is treated as success; any non-null message takes the
                    // else branch.
                    if (aErrmsg == null) {
                        // The returned value is stored with the local record on create and update,
                        // and is used as the id on delete.
                        String aHasil = aspget.getIHasil();
                        aspget.get_DispMsg();
                        String aStatusSO = "TGOK";
                        // Mirrors the server action in the local table: 1 creates, 2 updates and 3
                        // deletes, all under status "TGOK" and with the full packed text amv.
                        if(aact.equals("1")){
                            config.transAdapter.createTrans(aStatusSO, config.cust.get_IdCust(),
                                    config.myDSR.get_noDSR(), "", aHasil,"","", "","", amv, "");
                        } else if(aact.equals("2")){
                            config.transAdapter.UpdateTrans(aStatusSO, config.cust.get_IdCust(),
                                    config.myDSR.get_noDSR(), "", aHasil,"","", "","", amv, "");
                        } else {
                            config.transAdapter.deleteByIdPick(aStatusSO, aHasil);
                        }
                        // Any successful action flags the current customer with "1".
                        config.custAdapter.UpdateCustFlag(config.cust.get_IdCust(), "1");
                        progressDialogsave.dismiss();
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                // Reloading the page returns it to its list view, which matches
                                // the list-state buttons set next.
                                myWebView.loadUrl("file:///android_asset/Html/retur.html");
                                fab.setVisibility(View.VISIBLE);
                                fabsave.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        progressDialogsave.dismiss();
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                // Backslashes are escaped before quotes so the backslash added for
                                // each quote is not doubled. For example can't becomes can\'t and
                                // stays inside the single-quoted JavaScript literal.
                                myWebView.loadUrl("javascript:showNotification('"
                                        + aErrmsg.replace("\\", "\\\\").replace("'", "\\'") + "',2);");
                                // After a failed create or update the form stays open with save
                                // shown so the user can retry; a failed delete returns to the list
                                // state.
                                if (!aact.equals("3")) {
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
                    // Covers JSON parse errors, missing keys and failures thrown by the save call;
                    // e.toString() is escaped the same way as the server message.
                    e.printStackTrace();
                    progressDialogsave.dismiss();
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            myWebView.loadUrl("javascript:showNotification('"
                                    + e.toString().replace("\\", "\\\\").replace("'", "\\'") + "',2);");
                            fab.setVisibility(View.GONE);
                            fabsave.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Requests prices for one product list: tipe "TR" prices the return lines, and any other value
     * prices the replacement lines. The dialog is local, so it does not touch progressDialogsave.
     */
    public void simulasiharga(final String iSOandProd, final String tipe) {
        final ProgressDialog progressDialogharga = ProgressDialog.show(getActivity(), "Proses Harga", "Harap Tunggu...");
        progressDialogharga.show();
        progressDialogharga.setCancelable(false);
        progressDialogharga.setCanceledOnTouchOutside(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                    String currentDateandTime = sdf.format(new Date());
                    JSONObject obj = new JSONObject(iSOandProd);

                    mvitem amvitem = new mvitem();
                    // Unlike saveTukarGuling, an existing document number goes to field 19 and
                    // today's date to field 16, and field 1 is never set. getString throws if
                    // nodok is missing, and the catch block then only dismisses the dialog.
                    if(!obj.getString("nodok").equals("New")){
                        amvitem.SetData(19, obj.getString("nodok"));
                    }
                    amvitem.SetData(12,obj.getString("dokreff"));
                    amvitem.SetData(2,obj.getString("tglretur"));
                    amvitem.SetData(16,currentDateandTime);
                    amvitem.SetData(18,config.cust.get_IdCust());
                    amvitem.SetData(70,obj.getString("alasan"));
                    amvitem.SetData(27,obj.getString("note"));

                    amvitem.SetData(5, config.myDSR.get_IDSoff());
                    amvitem.SetData(6, config.myDSR.get_Personal());
                    amvitem.SetData(9, config.myDSR.get_noDSR());
                    amvitem.SetData(13, config.myDSR.get_TglDsR());

                    // Only one list is packed, and without harga, since prices are what the server
                    // returns.
                    if(tipe.equals("TR")){
                        JSONArray prodretur = obj.getJSONArray("prodretur");
                        int i = 0;
                        for (i = 0; i < prodretur.length(); i++) {
                            JSONObject oprod = prodretur.getJSONObject(i);
                            amvitem.SetData(41, i + 1, oprod.getString("id"));
                            amvitem.SetData(51, i + 1, oprod.getString("nama"));
                            amvitem.SetData(42, i + 1, oprod.getString("qty"));
                            amvitem.SetData(46, i + 1, oprod.getString("satuan"));
                        }
                    } else {
                        JSONArray prodganti = obj.getJSONArray("prodganti");
                        for (int i = 0; i < prodganti.length(); i++) {
                            JSONObject oprod = prodganti.getJSONObject(i);
                            amvitem.SetData(52, i + 1, oprod.getString("id"));
                            amvitem.SetData(53, i + 1, oprod.getString("nama"));
                            amvitem.SetData(44, i + 1, oprod.getString("qty"));
                            amvitem.SetData(55, i + 1, oprod.getString("satuan"));
                        }
                    }

                    Get_SP_MV aspget = new Get_SP_MV();
                    String amv = amvitem.Contents();
                    aspget.get_sp(config.serverdb, config.myuser.get_sID(), amvitem.GetData(1),
                            amv, "SD.HargaDisc_Get", "SD", tipe);
                    String aErrmsg = aspget.getIErrMsg();
                    // On a server error only the dialog is closed; the page gets no getHarga call.
                    if (aErrmsg == null) {
                        String aHasil = aspget.getIHasil();
                        mvitem bmvitem = new mvitem();
                        bmvitem.SetData(aHasil);
                        double selisih = 0;
                        JSONObject ObjIn = new JSONObject();
                        if(tipe.equals("TR")){
                            JSONArray ArrayIn = new JSONArray();
                            // For "TR" the total comes from field 74 and the per-line prices from
                            // field 57, one array entry per line, in line order.
                            ObjIn.put("hrgtotal", bmvitem.GetData(74));
                            int n = bmvitem.DCount(57);
                            for(int i = 0; i < n; i++) {
                                ArrayIn.put(bmvitem.GetData(57, i+1));
                            }
                            ObjIn.put("hrgdetail", ArrayIn);
                        }
                        else{
                            JSONArray ArrayIn = new JSONArray();
                            // For other types the total comes from field 76 and the line prices
                            // from field 64.
                            ObjIn.put("hrgtotal", bmvitem.GetData(76));
                            int n = bmvitem.DCount(64);
                            for(int i = 0; i < n; i++) {
                                ArrayIn.put(bmvitem.GetData(64, i+1));
                            }
                            ObjIn.put("hrgdetail", ArrayIn);
                            // Difference of the two totals from the result text. For example
                            // 150000 and 120000 give 30000.0, and a non-numeric total throws
                            // NumberFormatException, which the catch block handles.
                            selisih = Double.parseDouble(bmvitem.GetData(74)) - Double.parseDouble(bmvitem.GetData(76));
                        }
                        progressDialogharga.dismiss();
                        // Copied into a final local so the Runnable below can read it.
                        final double finalSelisih = selisih;
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                if(!tipe.equals("TR")){
                                    // Replacement pricing calls getSelisih first and then getHarga
                                    // with the difference as a second argument; return pricing
                                    // calls getHarga with the price object only. The object's JSON
                                    // is placed inside single quotes as is.
                                    myWebView.loadUrl("javascript:getSelisih('"+ finalSelisih +"');");
                                    myWebView.loadUrl("javascript:getHarga('"+ ObjIn.toString()+"','"+ finalSelisih +"');");
                                } else {
                                    myWebView.loadUrl("javascript:getHarga('"+ ObjIn.toString()+"');");
                                }
                            }
                        });
                    } else {
                        progressDialogharga.dismiss();
                    }

                } catch (final Exception e) {
                    e.printStackTrace();
                    progressDialogharga.dismiss();
                }
            }
        }).start();
    }

    /**
     * Confirmation dialog for deleting one stored record; it cannot be cancelled, so only OK or NO
     * closes it.
     */
    public void alert(final String iPick, final String iIdcust) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle("PERINGATAN");
        alertDialog.setMessage("Ingin menghapus Tukar Guling ini " + iPick + " ?");
        alertDialog.setIcon(R.mipmap.ic_launcher);
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK rebuilds the record's detail JSON from the local database exactly as
                // detailTukarGuling does, so the server receives the stored values rather than
                // anything from the page.
                JSONObject ObjOut = new JSONObject();
                JSONObject ObjIn = new JSONObject();
                JSONArray ArrayIn = new JSONArray();
                // Arguments go in customer-then-pick order, matching detailTukarGuling.
                Cursor acur = config.transAdapter.getTukarGulingDetail(iIdcust, iPick);
                int i;
                if (acur != null) {
                    acur.moveToFirst();
                    while (!acur.isAfterLast()) {
                        if (acur.getColumnName(0) != null) {
                            try {
                                JSONObject ObjDeepIn;
                                ObjIn.put(acur.getColumnName(5), acur.getString(5));
                                mvitem amvitem = new mvitem();
                                amvitem.SetData(acur.getString(10));
                                ObjIn.put("tglretur",amvitem.GetData(2));
                                ObjIn.put("dokreff",amvitem.GetData(12));
                                ObjIn.put("note",amvitem.GetData(27));
                                ObjIn.put("alasan",amvitem.GetData(70));
                                ObjIn.put("totalretur",amvitem.GetData(74));
                                ObjIn.put("totalganti",amvitem.GetData(76));
                                ObjIn.put("selisih",amvitem.GetData(47));

                                int n = amvitem.DCount(41);

                                for (i = 0; i < n; i++) {
                                    ObjDeepIn = new JSONObject();
                                    ObjDeepIn.put("index", i);
                                    ObjDeepIn.put("id", amvitem.GetData(41, i + 1));
                                    ObjDeepIn.put("qty", amvitem.GetData(42, i + 1));
                                    ObjDeepIn.put("satuan", amvitem.GetData(46, i + 1));
                                    ObjDeepIn.put("nama", amvitem.GetData(51, i + 1));
                                    ObjDeepIn.put("harga", amvitem.GetData(57, i + 1));
                                    ArrayIn.put(ObjDeepIn);
                                }

                                ObjIn.put("prodretur",ArrayIn);

                                ArrayIn = new JSONArray();
                                int m = amvitem.DCount(52);
                                for (i = 0; i < m; i++) {
                                    ObjDeepIn = new JSONObject();
                                    ObjDeepIn.put("index", i);
                                    ObjDeepIn.put("id", amvitem.GetData(52, i + 1));
                                    ObjDeepIn.put("qty", amvitem.GetData(44, i + 1));
                                    ObjDeepIn.put("satuan", amvitem.GetData(55, i + 1));
                                    ObjDeepIn.put("nama", amvitem.GetData(53, i + 1));
                                    ObjDeepIn.put("harga", amvitem.GetData(64, i + 1));
                                    ArrayIn.put(ObjDeepIn);
                                }
                                ObjIn.put("prodganti", ArrayIn);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        acur.moveToNext();
                    }
                    acur.close();
                }

                // If the cursor was null or empty this is {}. saveTukarGuling then finds no nodok,
                // picks action 3, fails on the missing idpick key and shows that error.
                String adata = ObjIn.toString();

                // Runs the normal save path; the action is decided there from the JSON keys, and
                // "Proses Delete" only sets the dialog title.
                saveTukarGuling(adata, "Proses Delete");
            }
        });
        alertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Closes the dialog without touching the page or the buttons.
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }
}
