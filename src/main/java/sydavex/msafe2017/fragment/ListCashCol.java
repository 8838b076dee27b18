/*
 * A fragment that hosts a local HTML page in a WebView and links it to the app's database and
 * server, so cash-collection records can be listed, created, updated and deleted. The page reads
 * its data through the JSIAndroid bridge: getAndro1 returns the local collection list and
 * getAndro2 returns the current customer's invoices. Saving starts from the save button, which
 * asks the page for a JSON payload and hands it to save. save runs on a worker thread, packs the
 * payload and config values into an mvitem, sends it through Save_SP_MV, mirrors the result into
 * the local trans table, then resets the page and buttons on the UI thread. The status field links
 * alert and save, and the back key asks the page for its navigation state, which runBackpress
 * turns into finishing the activity or stepping back.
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

public class ListCashCol extends Fragment {
    /**
     * Loadingdialog covers the first page load and is dismissed by getAndro1 or by a back answer
     * of "1"; progressDialog covers one run of save.
     */
    ProgressDialog progressDialog,Loadingdialog;
    /**
     * 0 selects create or update in save; alert sets 3 to select delete, and every completion path
     * of save puts it back to 0.
     */
    int status = 0;
    WebView myWebView;
    /**
     * Each handler below shows one of these buttons and hides the other: fab opens the create
     * form, fabsave submits it.
     */
    FloatingActionButton fab,fabsave;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The create_so layout must contain the webview, fab and fabsave ids that
        // onActivityCreated looks up.
        return inflater.inflate(R.layout.create_so,container,false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The dialog is shown before the page loads and cannot be cancelled by the user, so it
        // stays until the page first asks for list data.
        Loadingdialog = new ProgressDialog(getActivity());
        Loadingdialog.setIndeterminate(true);
        Loadingdialog.setMessage("Loading...");
        Loadingdialog.show();
        Loadingdialog.setCancelable(false);
        Loadingdialog.setCanceledOnTouchOutside(false);

        myWebView = (WebView) getView().findViewById(R.id.webview);
        // Returning true consumes the long press, so the WebView's own long-press handling does
        // not run.
        myWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        myWebView.getSettings().setJavaScriptEnabled(true);
        // The page calls the WebAppInterface methods through the name JSIAndroid, which works only
        // because JavaScript is enabled on the line above.
        myWebView.addJavascriptInterface(new WebAppInterface(getActivity()), "JSIAndroid");
        myWebView.loadUrl("file:///android_asset/Html/cash-collection.html");
        // Installs the back-key listener on the WebView.
        Backpress();

        fab = (FloatingActionButton)getView().findViewById(R.id.fab);
        fab.setVisibility(View.VISIBLE);
        fab.setImageResource(android.R.drawable.ic_menu_add);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switches the page to the create form and swaps the add button for the save
                // button.
                fab.setVisibility(View.GONE);
                myWebView.loadUrl("javascript:displayCreateCashCollection()");
                fabsave.setVisibility(View.VISIBLE);
            }
        });

        fabsave = (FloatingActionButton)getView().findViewById(R.id.fabsave);
        fabsave.setVisibility(View.GONE);
        fabsave.setImageResource(android.R.drawable.ic_menu_save);
        fabsave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The api tag tells the page how the result returns: on KitKat and above,
                // evaluateJavascript receives saveCashCollection's return value directly. Below
                // KitKat, loadUrl cannot return a value, so the result can only come back through
                // a bridge call such as receiveFromaAndro1.
                String api = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT?"up19":"down19";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    myWebView.evaluateJavascript("(function() { return saveCashCollection('"+api+"'); })();",
                            new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            // evaluateJavascript hands back the result JSON-encoded, so an empty
                            // JavaScript string arrives as two quote characters; that and a truly
                            // empty value both show a notification instead of saving.
                            if (s.equals("") || s.equals("\"\"")){
                                myWebView.loadUrl("javascript:showNotification('Data Alokasi belum di set !!!',1);");
                            } else {
                                save(s);
                            }
                        }
                    });
                } else {
                    myWebView.loadUrl("javascript:saveCashCollection('" + api + "');");
                }
            }
        });
    }

    /**
     * Builds {"cash":[...]} from transAdapter.getListCashCol, copying columns 2, 5, 6 and 11 under
     * their own column names; three rows give an array of three objects. A null cursor gives
     * {"cash":[]}, and a row whose put fails is still added, possibly partly filled.
     */
    public JSONObject CursortoJSON(){
        JSONObject oArrayCust = new JSONObject();
        JSONArray jArrayCust = new JSONArray();
        Cursor acur =  config.transAdapter.getListCashCol();
        if (acur != null) {
            // On an empty cursor moveToFirst leaves isAfterLast true, so the loop does not run and
            // the array stays empty.
            acur.moveToFirst();
            while (acur.isAfterLast() == false) {
                JSONObject rowObject = new JSONObject();
                if(acur.getColumnName(0) != null) {
                    try {
                        rowObject.put(acur.getColumnName(2), acur.getString(2));      //nopick
                        rowObject.put(acur.getColumnName(5), acur.getString(5));      //nosoe
                        rowObject.put(acur.getColumnName(6), acur.getString(6));      //totalbyr
                        rowObject.put(acur.getColumnName(11), acur.getString(11));      //nourut
                    } catch (Exception e) {}
                }
                jArrayCust.put(rowObject);
                acur.moveToNext();
            }
            acur.close();
        }
        try {
            oArrayCust.put("cash", jArrayCust);    //put data penagihan here
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return oArrayCust;
    }

    /**
     * Returns a JSON array string of the current customer's rows from arAdapter.getar, with keys
     * id, no, tgl and jumlah taken from a counter and columns 0, 1 and 5. A null or empty cursor
     * gives "[]".
     */
    public String GetListInvoice() {
        JSONArray jArrayCust = new JSONArray();
        Cursor bcur =  config.arAdapter.getar(config.cust.get_IdCust());
        if (bcur != null) {
            bcur.moveToFirst();
            int aidurutan=0;
            while (bcur.isAfterLast() == false) {
                JSONObject rowObject = new JSONObject();
                if(bcur.getColumnName(0) != null) {
                    // The counter starts at 1 and is converted to a string, so the third row gets
                    // id "3"; it advances only when the column-name check passes.
                    aidurutan++;
                    try {
                        rowObject.put("id",String.valueOf(aidurutan));//urutan
                        rowObject.put("no", bcur.getString(0));      //no doc
                        rowObject.put("tgl", bcur.getString(1));      //tgl
                        rowObject.put("jumlah",bcur.getString(5));
                    } catch (Exception e) {}
                }
                jArrayCust.put(rowObject);
                bcur.moveToNext();
            }
            bcur.close();
        }
        return jArrayCust.toString();
    }

    // Escapes text for use inside a single-quoted JavaScript string literal
    private static String escapeJs(String text) {
        if (text == null) return null;
        return text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Expects a JSON payload with nodok, total, keterangan and an invoice array whose items carry
     * id, tanggal, jmlinv, lunasi and alokasi. Shows a blocking dialog, then does all database and
     * server work on a new thread.
     */
    public void save(final String s){
        String psn="Proses Simpan";
        // The dialog title follows status, so a delete started by alert is labelled differently
        // from a save.
        if(status!=0) psn="Proses Delete";
        progressDialog = ProgressDialog.show(getActivity(), psn, "Harap Tunggu...");
        progressDialog.show();
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        new Thread(new Runnable() {
            public void run() {
                try {
                    String aErrmsg = null, aDispmsg = "", aHasil = "", atipelunas = "0";
                    String aAction="";
                    String aNoPick = "", aTotBayar = "", aNotes = "";
                    JSONObject jsonObj = null;
                    // If parsing fails, the three fields keep their empty defaults.
                    try {
                        jsonObj = new JSONObject(s);
                        aNoPick = jsonObj.getString("nodok");
                        aTotBayar = jsonObj.getString("total");
                        aNotes = jsonObj.getString("keterangan");
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    mvitem amvitem = new mvitem();
                    // "New" selects action 1 (create) and leaves slot 1 unset. Any other document
                    // number with status 0 selects action 2 (update), and otherwise action 3
                    // (delete); for example, alert sets status 3 with an existing number, which
                    // gives action 3.
                    if (aNoPick.equals("New")) {
                        aAction = "1";
                    } else if (status == 0) {
                        amvitem.SetData(1, aNoPick);
                        aAction = "2";
                    } else {
                        amvitem.SetData(1, aNoPick);
                        aAction = "3";
                    }
                    // The header fields come from the current DSR and customer in config and are
                    // set the same way for all three actions.
                    amvitem.SetData(5, config.myDSR.get_IDSoff());
                    amvitem.SetData(6, config.myDSR.get_Personal());
                    amvitem.SetData(8, config.myDSR.get_TglDsR()); //tgl bayar
                    amvitem.SetData(9, config.myDSR.get_noDSR());
                    amvitem.SetData(13, config.myDSR.get_TglDsR()); //tgl terima
                    amvitem.SetData(18, config.cust.get_IdCust());
                    amvitem.SetData(47,aTotBayar);
                    amvitem.SetData(27,aNotes);

                    try {
                        JSONArray aj =jsonObj.getJSONArray("invoice");
                        // Invoice fields go into indexed slots starting at 1, so two invoices fill
                        // indexes 1 and 2 of slots 19, 16, 63, 60 and 57.
                        for (int xid=0; xid<aj.length(); xid++) {
                            JSONObject ao =(JSONObject)aj.get(xid);
                            amvitem.SetData(19,xid+1,ao.getString("id"));
                            amvitem.SetData(16,xid+1,ao.getString("tanggal"));
                            amvitem.SetData(63,xid+1,ao.getString("jmlinv"));
                            // Only a lunasi value whose string form is exactly true gives "1";
                            // anything else gives "0".
                            atipelunas= ao.getString("lunasi").equals("true") ? "1":"0";
                            amvitem.SetData(60,xid+1,atipelunas);
                            amvitem.SetData(57,xid+1,ao.getString("alokasi"));
                        }
                    } catch (JSONException e) { e.printStackTrace(); }
                    // The server call runs synchronously on this worker thread and passes the
                    // payload to the SD.TransPay_Save procedure.
                    Save_SP_MV aspget = new Save_SP_MV();
                    String amv=amvitem.Contents();
                    aspget.save_sp(config.serverdb, config.myuser.get_sID(), aNoPick, amv,
                            aAction, "SD.TransPay_Save", "SD", "PC");
                    aErrmsg = aspget.getIErrMsg();
                    // A null error message from Save_SP_MV means the server accepted the call.
                    if (aErrmsg == null) {
                        aHasil = aspget.getIHasil();
                        aDispmsg = aspget.get_DispMsg();
                        // For a new document the server returns the number only inside the display
                        // message, so stripping the fixed prefix leaves it; a message ending in
                        // "Nomor 123" gives "123".
                        if (aHasil.equals("New")) {
                            aHasil = aDispmsg.replace("Dokumen Pembayaran di Simpan di Nomor ", "");
                        }
                        String aStatusSO="CASHCOLOK";
                        // The local trans table follows the same action as the server, under
                        // status CASHCOLOK and keyed by aHasil.
                        if (aAction.equals("1")) {
                            config.transAdapter.createTrans(aStatusSO,config.cust.get_IdCust(),config.myDSR.get_noDSR(),"",aHasil,aTotBayar,"","","",amv,aNotes);
                        } else if (aAction.equals("2")) {
                            config.transAdapter.UpdateTrans(aStatusSO,config.cust.get_IdCust(),config.myDSR.get_noDSR(),"",aHasil,aTotBayar,"","","",amv,aNotes);
                        } else {
                            config.transAdapter.deleteByIdPick(aStatusSO, aHasil);
                        }
                        // Marks the customer with flag "1" after any successful action, including
                        // a delete.
                        config.custAdapter.UpdateCustFlag(config.cust.get_IdCust(),"1");
                        progressDialog.dismiss();
                        // Views and the WebView may only be touched on the UI thread, so the
                        // result is posted there from the worker.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Clears the notification, returns the page to form 0 and shows
                                // the add button again.
                                myWebView.loadUrl("javascript:showNotification('',0);");
                                myWebView.loadUrl("javascript:displayForm(0);");
                                fab.setVisibility(View.VISIBLE);
                                fabsave.setVisibility(View.GONE);
                                status = 0;
                            }
                        });
                    } else {
                        progressDialog.dismiss();
                        // Copied into a final variable so the anonymous Runnable can read it.
                        final String finalAErrmsg = aErrmsg;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // escapeJs keeps quotes, backslashes or newlines in the server
                                // message from breaking the single-quoted JavaScript literal.
                                myWebView.loadUrl("javascript:showNotification('"+escapeJs(finalAErrmsg)+"',2);");
                                // After a failed save (status 0) the save button stays so the user
                                // can retry; after a failed delete the add button returns.
                                if(status==0) {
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
                    // Any other exception, such as one from the server or database calls, is
                    // reported the same way using the exception's text.
                    progressDialog.dismiss();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            myWebView.loadUrl("javascript:showNotification('"+escapeJs(e.toString())+"',2);");
                            if(status==0) {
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

    /**
     * Asks for confirmation before a delete, then rebuilds a payload from the local detail rows
     * for this customer and document. If there are several rows, the last row's values win,
     * because each put overwrites the key. The payload has no invoice array, so save's invoice
     * loop throws a JSONException, which it catches, and no invoice slots are filled.
     */
    public void alert(final String iPick, final String iIdcust) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle("PERINGATAN");
        alertDialog.setMessage("Ingin menghapus Cash Collection ini " + iPick + " ?");
        alertDialog.setIcon(R.mipmap.ic_launcher);
        // Not cancelable, so only OK or NO closes the dialog.
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                JSONObject ObjIn = new JSONObject();
                Cursor acur = config.transAdapter.getListCashColdetail(iIdcust,iPick);
                if(acur!=null){
                    acur.moveToFirst();
                    while (acur.isAfterLast() == false) {
                        if (acur.getColumnName(0) != null) {
                            try {
                                ObjIn.put("nodok", acur.getString(5));      //NoSOff
                                ObjIn.put("total", acur.getString(6));      //Totalbyr
                                ObjIn.put("keterangan", acur.getString(11));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        acur.moveToNext();
                    }
                    acur.close();
                }
                String aData = ObjIn.toString();
                // status is set before save so the worker sees the delete path; save resets it
                // to 0 once it is done.
                status=3;
                save(aData);
            }
        });
        // NO only closes the dialog and leaves status as it is.
        alertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Installs a key listener that asks the page where it is in its navigation whenever back is
     * pressed.
     */
    public void Backpress() {
        myWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                // Only key-down is handled, so one back press does not fire twice. Back is consumed
                // on down and up; every other key goes on to the page.
                if (keyEvent.getAction()==KeyEvent.ACTION_DOWN) {
                    if (i==KeyEvent.KEYCODE_BACK) {
                        // The same api tag as in save: below KitKat the answer must come back
                        // through receiveStringBackpress instead of the callback.
                        String api = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT?"up19":"down19";
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            myWebView.evaluateJavascript("(function() { return getNavigation('"+api+"'); })();",
                                    new ValueCallback<String>() {
                                        @Override
                                        public void onReceiveValue(String s) {
                                            runBackpress(s);
                                        }
                                    });
                        } else {
                            myWebView.loadUrl("javascript:getNavigation('"+api+"');");
                        }
                    }
                }
            return i == KeyEvent.KEYCODE_BACK;
            }
        });
    }

    /**
     * Maps the page's navigation answer: "0" finishes the activity, "1" steps back and shows the
     * add button, and any other value steps back and shows the save button.
     */
    public void runBackpress(String s){
        if(s.equals("0")) {
            getActivity().finish();
        } else if (s.equals("1")){
            myWebView.loadUrl("javascript:backNavigation()");
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fab.setVisibility(View.VISIBLE);
                    // The initial loading dialog is dismissed here too, so it closes if back is
                    // pressed before the page has asked for its list data.
                    Loadingdialog.dismiss();
                    fabsave.setVisibility(View.GONE);
                }
            });
        } else {
            myWebView.loadUrl("javascript:backNavigation()");
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fab.setVisibility(View.GONE);
                    fabsave.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    public class WebAppInterface
    {
        Context mContext;
        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public String getAndro1() {
            String adata = CursortoJSON().toString();
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Loadingdialog.dismiss();
                }
            });
            return adata;
        }

        @JavascriptInterface
        public String getAndro2() {
            // Returns the invoice rows for the customer currently set in config.
            return GetListInvoice();
        }

        @JavascriptInterface
        public void receiveFromaAndro1(final String value){
            if(!value.equals("")) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        save(value);
                    }
                });
            } else {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        myWebView.loadUrl("javascript:showNotification('Data Tidak Boleh Kosong !!! \nPastikan Anda Telah Mengisi Produk',1);");
                    }
                });
            }
        }

        @JavascriptInterface
        public void deleteCash(final String idpick, final String idcust){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    alert(idpick,idcust);
                }
            });
        }

        @JavascriptInterface
        public void receiveStringBackpress(final String value) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    runBackpress(value);
                }
            });
        }

        @JavascriptInterface
        public void floatingBtn() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fab.setVisibility(View.GONE);
                    fabsave.setVisibility(View.VISIBLE);
                }
            });
        }

        @JavascriptInterface
        public void vibrate() {
            // Vibrates for 100 milliseconds, which needs the VIBRATE permission.
            Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(100);
        }
    }
}
