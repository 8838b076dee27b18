/*
 * Shows a list of giro collections for the current customer in a WebView page and lets the user
 * add, edit or delete them. The page pulls rows through the JSIAndroid bridge as JSON built from
 * the local transaction table. It hands a filled form back either as the evaluateJavascript result
 * or, below KitKat, through receiveStringGIRO. save sends that form to the server on a worker
 * thread, mirrors the outcome in the local table and returns the page to its list. The status
 * field is set non-zero only by the delete confirmation, which turns the same save path into a
 * delete, and every attempt resets it to 0.
 */
package sydavex.msafe2017.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sydavex.msafe2017.R;
import sydavex.msafe2017.clsumum.config;
import sydavex.msafe2017.clsumum.mvitem;
import sydavex.msafe2017.webservice.Save_SP_MV;

public class ListGiroCol extends Fragment {

    WebView myWebView;
    FloatingActionButton fab,fabsave;
    ProgressDialog progressDialog;
    // 0 = save/update, non-zero = delete
    int status=0;


    /**
     * Inflates a shared layout that supplies the WebView and both floating buttons looked up in
     * onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.create_so, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        myWebView = (WebView) getView().findViewById(R.id.webview);
        // Consumes every long press so the WebView never starts its own long-press handling.
        myWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        myWebView.getSettings().setJavaScriptEnabled(true);
        // Page scripts reach WebAppInterface under the name JSIAndroid; its methods are called off
        // the UI thread, which is why most of them post their work back with runOnUiThread.
        myWebView.addJavascriptInterface(new WebAppInterface(getActivity()), "JSIAndroid");

        myWebView.loadUrl("file:///android_asset/Html/giro-collection.html");
        Backpress();

        fab = (FloatingActionButton) getView().findViewById(R.id.fab);
        fab.setVisibility(View.VISIBLE);
        fab.setImageResource(android.R.drawable.ic_menu_add);
        // Opens the empty create form in the page and swaps the add button for the save button;
        // runBackpress and save swap them back.
        fab.setOnClickListener(new  View.OnClickListener(){
            public void onClick(View view) {
                myWebView.loadUrl("javascript:displayCreateGiroCollection()");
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
                String api="up19";
                // Below KitKat evaluateJavascript does not exist, so the page only receives
                // 'down19', and receiveStringGIRO is the bridge method that accepts a form and
                // saves it; from KitKat on, 'up19' is sent and the return value is used directly.
                if(Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT)
                {
                    api="down19";
                    myWebView.loadUrl("javascript:saveGiroCollection('"+api+"');");
                }else
                {
                    myWebView.evaluateJavascript("(function() { return saveGiroCollection('"+api+"'); })();", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {

                            // evaluateJavascript hands back the JSON encoding of the returned
                            // value, so an empty JavaScript string arrives as the two characters
                            // "" and is rejected here like an empty result; anything else is
                            // passed to save as the form JSON.
                            if (!s.equals("") && !s.equals("\"\"")){
                                save(s);
                            }else{
                                myWebView.loadUrl("javascript:showNotification('Data Tidak Boleh Kosong !!!',1);");
                            }
                        }
                    });
                }

            }
        });
    }

    /**
     * Builds {"giro": [...]} from config.transAdapter.getListGiroCol(), one object per row.
     * Columns 2, 5 and 6 go in under their own column names, and the packed record in column 10 is
     * unpacked with mvitem so that its slots 12, 26, 15, 34, 47 and 27 become nogiro, tgl, tgldue,
     * bank, jumlah and ket. These are the same slots save writes those fields into.
     */
    public JSONObject CursortoJSON(){

        JSONObject oArrayCust = new JSONObject();
        JSONArray jArrayCust=new JSONArray();
        Cursor acur= config.transAdapter.getListGiroCol();
        acur.getCount();
        if (acur!= null) {
            // On an empty cursor moveToFirst leaves it after the last row, so the loop does not
            // run and the result is {"giro": []}.
            acur.moveToFirst();
            while (acur.isAfterLast() == false) {
                JSONObject rowObject = new JSONObject();
                if(acur.getColumnName(0)!=null)
                {
                    // A failure partway through a row is swallowed, and the row is still added
                    // with whichever keys were put before it.
                    try {
                        rowObject.put(acur.getColumnName(2),acur.getString(2));
                        rowObject.put(acur.getColumnName(5),acur.getString(5));
                        rowObject.put(acur.getColumnName(6),acur.getString(6));

                        mvitem amvitem=new mvitem();
                        amvitem.SetData(acur.getString(10));
                        rowObject.put("nogiro",amvitem.GetData(12));
                        rowObject.put("tgl",amvitem.GetData(26));
                        rowObject.put("tgldue",amvitem.GetData(15));
                        rowObject.put("bank",amvitem.GetData(34));
                        rowObject.put("jumlah",amvitem.GetData(47));
                        rowObject.put("ket",amvitem.GetData(27));
                    }catch (Exception ex ){}
                }
                jArrayCust.put(rowObject);
                acur.moveToNext();
            }
            acur.close();
        }
        try {
            oArrayCust.put("giro",jArrayCust);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return oArrayCust;
    }

    /**
     * Shows a blocking progress dialog on the calling thread, which must be the UI thread (every
     * caller here is on it), then does the server call and local table update on a new thread. s
     * must be a JSON object with nodok, jumlah, bank, nogiro, ket, tgldue and tgl; a missing key
     * throws inside the thread and ends in the error notification.
     */
    public void save(final String s){
        String psn="Proses Simpan";
        if(status!=0){ psn="Proses Delete";}
        progressDialog = ProgressDialog.show(getActivity(), psn, "Harap Tunggu...");
        progressDialog.show();
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        new Thread(new Runnable() {
            public void run() {
            try {
                JSONObject obj = new JSONObject(s);
                String aId = obj.getString("nodok");
                String aJml = obj.getString("jumlah");
                String aNamabank = obj.getString("bank");
                String aNoGiro = obj.getString("nogiro");
                String aNote = (obj.getString("ket") != null) ? obj.getString("ket") : "";
                String aDue = obj.getString("tgldue");
                String atglgiro = obj.getString("tgl");

                mvitem amvitem = new mvitem();
                String aAction = "";
                // Picks the action from nodok and status: "New" gives 1 with no id in slot 1, an
                // existing id with status 0 gives 2, and an existing id with non-zero status gives
                // 3. For example nodok "A12" after the delete confirmation set status to 3 yields
                // action 3 with slot 1 = "A12".
                if (!aId.equals("New") && status != 0) {
                    amvitem.SetData(1, aId);
                    aAction = "3";
                } else if (!aId.equals("New") && status == 0) {
                    amvitem.SetData(1, aId);
                    aAction = "2";
                } else {
                    aAction = "1";
                }
                // Slots 5, 6, 8, 9, 13 and 18 come from the current visit and customer held in
                // config, not from the form; slot 13 repeats the date put in slot 8.
                amvitem.SetData(5, config.myDSR.get_IDSoff());
                amvitem.SetData(6, config.myDSR.get_Personal());
                amvitem.SetData(8, config.myDSR.get_TglDsR());

                amvitem.SetData(9, config.myDSR.get_noDSR());
                amvitem.SetData(13, config.myDSR.get_TglDsR());
                amvitem.SetData(18, config.cust.get_IdCust());

                amvitem.SetData(12, aNoGiro);
                amvitem.SetData(15, aDue);
                amvitem.SetData(26, atglgiro);
                amvitem.SetData(34, aNamabank);
                amvitem.SetData(47, aJml);
                amvitem.SetData(27, aNote);

                Save_SP_MV aspget = new Save_SP_MV();
                String amv = amvitem.Contents();
                aspget.save_sp(config.serverdb, config.myuser.get_sID(), aId,
                        amv, aAction, "SD.TransPay_Save", "SD", "PG");
                // A null error message is the only success signal; any non-null message, even an
                // empty one, goes to the error branch.
                String aErrmsg = aspget.getIErrMsg();
                if (aErrmsg == null){
                    String aHasil = aspget.getIHasil();
                    String aDispmsg = aspget.get_DispMsg();
                    // For a new document the server answers "New", so the display message with its
                    // fixed prefix removed is taken as the number, e.g. the prefix followed by
                    // "0045" leaves "0045".
                    if(aHasil.equals("New")){
                        aHasil = aDispmsg.replace("Dokumen Pembayaran di Simpan di Nomor ", "");
                    }

                    String aStatusSO = "GIROCOLOK";


                    // The local transaction table follows the action under status GIROCOLOK: 1
                    // creates and 2 updates a row keyed by the resolved document number with the
                    // same packed record sent to the server, and 3 deletes it.
                    if (aAction.equals("1")){
                        config.transAdapter.createTrans(aStatusSO,config.cust.get_IdCust(), config.myDSR.get_noDSR(),"",aHasil,aJml,""
                                ,"","",amv,aNote);
                    }else if(aAction.equals("2")){
                        config.transAdapter.UpdateTrans(aStatusSO,config.cust.get_IdCust(), config.myDSR.get_noDSR(),"",aHasil,aJml,""
                                ,"","",amv,aNote);
                    }else{
                        config.transAdapter.deleteByIdPick(aStatusSO, aHasil);
                    }

                    // The customer is flagged "1" after any successful create, update or delete.
                    config.custAdapter.UpdateCustFlag(config.cust.get_IdCust(), "1");

                    progressDialog.dismiss();
                    // WebView and button changes must run on the UI thread: the page goes back to
                    // its list, the add button returns, and status is cleared for the next
                    // attempt.
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            myWebView.loadUrl("javascript:showNotification(" + jsString(aDispmsg) + ",0);");
                            myWebView.loadUrl("javascript:displayForm(0);");
                            fab.setVisibility(View.VISIBLE);
                            fabsave.setVisibility(View.GONE);
                            status = 0;
                        }
                    });
                }else{
                    progressDialog.dismiss();
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            myWebView.loadUrl("javascript:showNotification(" + jsString(aErrmsg) + ",2);");
                            // After a failed create or update the form stays open with the save
                            // button so the user can retry; a failed delete returns to the add
                            // button.
                            if (status == 0) {
                                fab.setVisibility(View.GONE);
                                fabsave.setVisibility(View.VISIBLE);
                            } else {
                                fab.setVisibility(View.VISIBLE);
                                fabsave.setVisibility(View.GONE);
                            }
                            status = 0;
                        }
                    });
                }
            } catch (final Exception e) {
                // Parsing and network exceptions end the same way as a server error, with the
                // exception text shown.
                progressDialog.dismiss();
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        myWebView.loadUrl("javascript:showNotification(" + jsString(e.toString()) + ",2);");
                        if (status == 0) {
                            fab.setVisibility(View.GONE);
                            fabsave.setVisibility(View.VISIBLE);
                        } else {
                            fab.setVisibility(View.VISIBLE);
                            fabsave.setVisibility(View.GONE);
                        }
                        status = 0;
                    }
                });
            }
            }
        }).start();
    }

    private static String jsString(String s) {
        return JSONObject.quote(s).replace("%", "\\u0025");
    }

    /**
     * Asks for confirmation before a delete. On OK it rebuilds the form JSON for document iPick of
     * customer iIdcust from the local detail rows, sets status to 3 and runs it through save,
     * which then sends action 3.
     */
    public void alert(final String iPick, final String iIdcust){

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle("PERINGATAN");
        alertDialog.setMessage("Ingin menghapus Giro Collection ini " + (iPick) + " ?");
        alertDialog.setIcon(R.mipmap.ic_launcher);
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                JSONObject ObjIn=new JSONObject();
                Cursor acur= config.transAdapter.getListGiroColdetail(iIdcust, iPick);
                if (acur!= null) {
                    acur.moveToFirst();
                    // Each row overwrites the same keys, so with several rows the last one wins;
                    // with no rows ObjIn stays empty and save fails on the missing nodok.
                    while (acur.isAfterLast() == false) {
                        if(acur.getColumnName(0)!=null) {
                            try {
                                ObjIn.put("nodok", acur.getString(5));
                                ObjIn.put("jumlah", acur.getString(6));
                                ObjIn.put("ket", acur.getString(11));
                                mvitem amvitem=new mvitem();
                                amvitem.SetData(acur.getString(10));

                                ObjIn.put("nogiro",amvitem.GetData(12));
                                ObjIn.put("tgldue",amvitem.GetData(15));
                                ObjIn.put("tgl",amvitem.GetData(26));
                                ObjIn.put("bank",amvitem.GetData(34));
                            }catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        acur.moveToNext();
                    }
                    acur.close();
                }
                // Must be set before save, which reads status for both the dialog title and the
                // action.
                status=3;
                String aData = ObjIn.toString();
                save(aData);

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
     * Bridge methods the page calls as JSIAndroid; those touching views or dialogs post to the UI
     * thread first.
     */
    public class WebAppInterface {
        Context mContext;
        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public String sendListGiro(){
            return CursortoJSON().toString();
        }


        @JavascriptInterface
        public void receiveStringGIRO(final String value){
            // Receives the page's form JSON; an empty value only shows a notification.
            if(!value.equals("")) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        save(value);
                    }
                });
            }else{
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        myWebView.loadUrl("javascript:showNotification('Data Tidak Boleh Kosong !!! \nPastikan Anda Telah Mengisi Produk',1);");
                    }
                });
            }
        }

        @JavascriptInterface
        public void deleteGiro(final String  idpick, final String idcust){
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    alert(idpick,idcust);
                }
            });
        }

        @JavascriptInterface
        public void receiveStringBackpress(final String value){
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    runBackpress(value);
                }
            });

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
            Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(100);
        }

    }

    /**
     * Installs the key listener that hands the back key to the page's getNavigation and, from
     * KitKat on, feeds its answer straight to runBackpress.
     */
    public void Backpress(){
        // Back is consumed on down and up and passed to the page, which decides whether to step
        // back inside it or leave; every other key goes on to the page.
        myWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down acts, so one press asks the page once even though the up event
                // is also consumed.
                if((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)){
                    String api="up19";

                    if(Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT)
                    {
                        api="down19";
                        myWebView.loadUrl("javascript:getNavigation('"+api+"');");
                    }else
                    {
                        myWebView.evaluateJavascript("(function() { return getNavigation('"+api+"'); })();", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {

                                runBackpress(s);
                            }

                        });
                    }

                }
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
    }


    /**
     * Interprets the page's navigation code: "0" closes the hosting activity, "1" steps back in
     * the page and restores the add button, and any other value steps back and shows the save
     * button. Both callers reach it on the UI thread, so the loadUrl calls here run on the right
     * thread.
     */
    public void runBackpress(String s){
        if(!s.equals("0")) {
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
        }
        else
            getActivity().finish();
    }
}
