/*
 * Runs a customer-return screen as the local page retur.html inside a WebView and connects that
 * page to local storage and the server. The page pulls lists and details through the JSIAndroid
 * bridge (WebAppInterface), which turns local cursors into JSON text. The two floating buttons
 * switch the page into entry mode and ask it for the entered data. Saving runs on a worker thread:
 * the page's JSON becomes an mvitem record, prices come from SD.HargaDisc_Get unless status says
 * stored prices are used, and SD.Trans_Save then runs before the local transaction table and
 * customer flag are updated. Back presses go through the page's getNavigation, which decides
 * between navigating inside the page and finishing the activity.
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
 * The visible UI is almost entirely the WebView page; the Java side owns the two buttons, the
 * worker threads and all storage and server access.
 */
public class CreateReturCust extends Fragment {

    /**
     * Used from the UI thread, the bridge thread and worker threads; the bridge and worker code
     * reach it only through runOnUiThread.
     */
    WebView myWebView;
    /**
     * Kept in a field so the worker thread in saveReturCust can dismiss it on each of its exit
     * paths.
     */
    ProgressDialog progressDialogsave;
    /**
     * fab opens a new entry and fabsave saves it; each place that changes them shows one and hides
     * the other.
     */
    FloatingActionButton fab, fabsave;
    /**
     * At 0, saveReturCust asks the server for prices before saving. alert sets 1 so the prices
     * read back from the stored record are sent as they are. Each saveReturCust thread sets it
     * back to 0 when it finishes.
     */
    int status=0;

    public CreateReturCust() {
        // Required empty public constructor
    }

    /**
     * The create_so layout must contain the webview, fab and fabsave ids that onActivityCreated
     * looks up.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.create_so, container, false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getView is usable here because onCreateView has already returned the inflated layout.
        myWebView = (WebView) getView().findViewById(R.id.webview);
        // Returning true consumes long presses, so the WebView's own long-press handling, such as
        // text selection, does not start.
        myWebView.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                return true;
            }
        });
        myWebView.getSettings().setJavaScriptEnabled(true);
        // Methods on this object run on the WebView's bridge thread, not the UI thread, which is
        // why their UI changes are posted with runOnUiThread.
        myWebView.addJavascriptInterface(new WebAppInterface(getActivity()), "JSIAndroid");
        myWebView.loadUrl("file:///android_asset/Html/retur.html");
        // Installs the back-key listener before the buttons are set up; it only needs myWebView.
        Backpress();

        fab = (FloatingActionButton)getView().findViewById(R.id.fab);
        fab.setVisibility(View.VISIBLE);
        fab.setImageResource(android.R.drawable.ic_menu_add);

        // This listener uses fabsave, which is assigned further down; that works because a click
        // can only arrive after this method has finished.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks the page to show its entry form, then swaps the add button for the save
                // button.
                myWebView.loadUrl("javascript:displayCreateRetur()");
                fab.setVisibility(View.GONE);
                fabsave.setVisibility(View.VISIBLE);
            }
        });

        fabsave = (FloatingActionButton)getView().findViewById(R.id.fabsave);
        fabsave.setVisibility(View.GONE);
        fabsave.setImageResource(android.R.drawable.ic_menu_save);

        fabsave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The page gets "up19" on this branch and "down19" on the older branch, where
                // loadUrl cannot hand back a return value.
                String api = "up19";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // In KitKat+ you should use the evaluateJavascript method
                    myWebView.evaluateJavascript("(function() { return saveRetur('"+api+"'); })();", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            // evaluateJavascript hands back the result as JSON text, so an empty
                            // JS string arrives as two quote characters and an empty Java string
                            // is also treated as no data.
                            if(s.equals("") || s.equals("\"\"") ){
                                myWebView.loadUrl("javascript:showNotification('Data Tidak Boleh Kosong !!! \n" +
                                        "pastikan Anda Telah Mengisi Produk',1);");
                            }else {
                                // Any other result is passed as the save payload; saveReturCust
                                // parses it as a JSON object and shows the parse error if it is
                                // not one.
                                saveReturCust(s, "Proses Simpan");
                            }
                        }
                    });
                } else{
                    api = "down19";
                    // No value comes back from loadUrl; receiveStringRC is the bridge method that
                    // makes the same empty check and starts the same save.
                    myWebView.loadUrl("javascript:saveRetur('"+api+"');");
                }
            }
        });

    }

    /**
     * Builds the list JSON the page asks for through sendListRetur ("retur") and listProd (any
     * other type, which reads the product table).
     */
    public JSONObject CursortoJSON(String type){
        JSONArray jArrayCust = new JSONArray();
        JSONObject oArrayCust = new JSONObject();
        Cursor acur;

        if(type.equals("retur")) {
            acur =  config.transAdapter.getListRetur();
            if (acur!= null) {
                // On an empty cursor moveToFirst fails and isAfterLast is already true, so the
                // loop is skipped and the array stays empty.
                acur.moveToFirst();
                while (acur.isAfterLast() == false) {
                    JSONObject rowObject = new JSONObject();
                    // A row is added to the array even when this check fails or a put throws, so
                    // the page can receive empty or partial objects.
                    if(acur.getColumnName(0)!=null){
                        try {
                            rowObject.put(acur.getColumnName(0),acur.getString( 0 ));
                            rowObject.put(acur.getColumnName(1),acur.getString( 1 ));
                            rowObject.put(acur.getColumnName(2),acur.getString( 2 ));
                            rowObject.put(acur.getColumnName(3),acur.getString( 3 ));
                            // Column 4 is not copied, and columns 5 and 6 are keyed by their own
                            // column names.
                            rowObject.put(acur.getColumnName(5),acur.getString( 5 ));
                            rowObject.put(acur.getColumnName(6),acur.getString( 6 ));

                            mvitem amvitem = new mvitem();
                            // Column 10 holds mvitem record text; its field 2 is exposed as
                            // tgltrans, the same field saveReturCust fills from the page's
                            // tgltrans.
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

        }else{
            // Products use columns 0, 1, 5 and 7 only, each keyed by its column name.
            acur = config.prodAdapter.fetchAllProduct();
            if (acur!= null) {
                acur.moveToFirst();
                while (acur.isAfterLast() == false) {
                    JSONObject rowObject = new JSONObject();
                    if(acur.getColumnName(0)!=null){
                        try {
                            // Any failure here is ignored without a log, and the row keeps
                            // whatever keys were put before it.
                            rowObject.put(acur.getColumnName(0),acur.getString( 0 ));
                            rowObject.put(acur.getColumnName(1),acur.getString( 1 ));
                            rowObject.put(acur.getColumnName(5),acur.getString( 5 ));
                            rowObject.put(acur.getColumnName(7),acur.getString( 7 ));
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
            // Wraps the rows under the type name, so listProd yields {"produks":[...]} and a null
            // cursor gives {"produks":[]}.
            oArrayCust.put(type, jArrayCust);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return oArrayCust;
    }

    /**
     * Turns the page's JSON into an mvitem record and, on a worker thread, optionally prices it,
     * saves it on the server, then mirrors the result locally. psn is only the dialog title.
     */
    public void saveReturCust(String iSOandProd, String psn){
        // Not cancelable and not closed by outside touches, so the user cannot leave it while the
        // worker thread is still running.
        progressDialogsave = ProgressDialog.show(getActivity(), psn, "Harap Tunggu...");
        progressDialogsave.show();
        progressDialogsave.setCancelable(false);
        progressDialogsave.setCanceledOnTouchOutside(false);

        new Thread(new Runnable() {
            public void run() {
                try {
                    Message msg = new Message();
                    // Today's date as yyyyMMdd, for example 20240105 style text, goes into field
                    // 16 below.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                    String currentDateandTime = sdf.format(new Date());

                    // A payload that is not a JSON object throws here; the catch below dismisses
                    // the dialog and shows the exception text on the page.
                    JSONObject obj = new JSONObject(iSOandProd);

                    mvitem amvitem = new mvitem();
                    String aact;

                    // Picks the server action: no nodok key gives "3" and uses idpick as field 19;
                    // a nodok other than "New" gives "2" with that nodok; exactly "New" gives "1"
                    // and leaves field 19 unset.
                    if (!obj.has("nodok")) {
                        aact = "3";
                        amvitem.SetData(19, obj.getString("idpick"));
                    }
                    else if (!obj.getString("nodok").equals("New")) {
                        aact = "2";
                        amvitem.SetData(19, obj.getString("nodok"));
                    }
                    else{
                        aact = "1";
                    }

                    // getString throws if any of these keys is missing, which ends the save
                    // through the catch below.
                    amvitem.SetData(12, obj.getString("dokreff"));
                    amvitem.SetData(2, obj.getString("tgltrans"));
                    amvitem.SetData(16, currentDateandTime);
                    amvitem.SetData(18, config.cust.get_IdCust());
                    amvitem.SetData(28, obj.getString("tipeharga"));
                    amvitem.SetData(70, obj.getString("alasan"));

                    // Only when status is not 0 (the delete path from alert) are the total and
                    // per-item prices taken from the payload; otherwise the pricing call fills
                    // them.
                    if(status!=0) {
                        amvitem.SetData(36, obj.getString("totalharga"));
                    }

                    JSONArray prod = obj.getJSONArray("produks");
                    // Item positions are 1-based: a produks array of two items fills positions 1
                    // and 2 of fields 41, 42, 51 and 46.
                    for(int idx=0; idx<prod.length(); idx++) {
                        JSONObject oprod =prod.getJSONObject(idx);
                        amvitem.SetData(41,idx+1,oprod.getString("id"));
                        amvitem.SetData(42,idx+1,oprod.getString("qty"));
                        amvitem.SetData(51,idx+1,oprod.getString("nama"));
                        amvitem.SetData(46,idx+1,oprod.getString("satuan"));
                        if(status!=0) {
                            amvitem.SetData(57, idx + 1, oprod.getString("harga"));
                        }
                    }

                    // Header fields from the current DSR session object, set after the items and
                    // before the record is serialized with Contents.
                    amvitem.SetData(5, config.myDSR.get_IDSoff());
                    amvitem.SetData(6, config.myDSR.get_Personal());
                    amvitem.SetData(9, config.myDSR.get_noDSR());
                    amvitem.SetData(13, config.myDSR.get_TglDsR());

                    // Pricing is asked for before saving so fields 36 and 57 hold server prices;
                    // if that call reports an error, nothing is saved and the error is shown.
                    if(status==0){
                        mvitem bmvitem = new mvitem();
                        Get_SP_MV aspget = new Get_SP_MV();

                        String amv = amvitem.Contents();
                        // Sends the serialized record and the field 19 value; the result text is
                        // parsed into a second mvitem so only fields 36 and 57 are copied back.
                        aspget.get_sp(config.serverdb, config.myuser.get_sID(), amvitem.GetData(19), amv, "SD.HargaDisc_Get", "SD", "RC");
                        String aErrmsg = aspget.getIErrMsg();

                        if (aErrmsg == null) {
                            String aHasil = aspget.getIHasil() ;
                            bmvitem.SetData(aHasil);
                            amvitem.SetData(36, bmvitem.GetData(36));

                            // Copies one price per returned position; for n of 3, positions 1 to 3
                            // of field 57 are overwritten and any further positions keep what the
                            // page sent.
                            int n = bmvitem.DCount(57);
                            for(int idx=0; idx<n; idx++){
                                amvitem.SetData(57,idx+1, bmvitem.GetData(57,idx+1));
                            }
                        }
                        else{
                            // On a pricing error nothing is saved; the page shows the message and
                            // the save button stays so the user can retry.
                            progressDialogsave.dismiss();
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    myWebView.loadUrl("javascript:showNotification("+jsString(aErrmsg)+",2);");
                                    fab.setVisibility(View.GONE);
                                    fabsave.setVisibility(View.VISIBLE);
                                }
                            });
                            // This return skips the status reset at the end, but it is only
                            // reachable when status is already 0.
                            return;
                        }
                    }

                    // The save call gets the same record text plus aact, so the server decides
                    // between create, update and delete from that action.
                    Save_SP_MV aspget = new Save_SP_MV();
                    String amv = amvitem.Contents();
                    aspget.save_sp(config.serverdb, config.myuser.get_sID(), amvitem.GetData(19), amv, aact, "SD.Trans_Save", "SD", "RC");
                    String aErrmsg = aspget.getIErrMsg();



                    if (aErrmsg == null) {
                        String aHasil = aspget.getIHasil() ;
                        aspget.get_DispMsg();
                        // Every successful action writes this same status value into the local
                        // transaction table.
                        String aStatusSO = "RTROK";

                        if (aact.equals("1")) {

                            // A new return is stored locally with the server result aHasil, the
                            // total from field 36 and the full record text amv.
                            config.transAdapter.createTrans(
                                    aStatusSO,
                                    config.cust.get_IdCust(),
                                    config.myDSR.get_noDSR(),
                                    "",
                                    aHasil,
                                    amvitem.GetData(36),
                                    "",
                                    "",
                                    "",
                                    amv,
                                    ""
                            );
                        }
                        else if(aact.equals("2")) {

                            // An edited return is rewritten with the same arguments as a new one,
                            // including the fresh record text.
                            config.transAdapter.UpdateTrans(
                                    aStatusSO,
                                    config.cust.get_IdCust(),
                                    config.myDSR.get_noDSR(),
                                    "",
                                    aHasil,
                                    amvitem.GetData(36),
                                    "",
                                    "",
                                    "",
                                    amv,
                                    ""
                            );
                        }
                        else{

                            // The delete action removes the local entry matched by the server
                            // result aHasil.
                            config.transAdapter.deleteByIdPick(
                                    aStatusSO,
                                    aHasil
                            );
                        }

                        // After any successful action the current customer's flag is set to "1".
                        config.custAdapter.UpdateCustFlag(
                                config.cust.get_IdCust(),
                                "1");

                        progressDialogsave.dismiss();
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                // Reloading retur.html resets the page to its starting view, so
                                // the add button is shown again and the save button hidden.
                                myWebView.loadUrl("file:///android_asset/Html/retur.html");
                                fab.setVisibility(View.VISIBLE);
                                fabsave.setVisibility(View.GONE);
                            }
                        });
                    }
                    else{
                        // On a save error the button shown depends on the action: create or edit
                        // keeps the save button, while a failed delete goes back to the add
                        // button.
                        progressDialogsave.dismiss();
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                myWebView.loadUrl("javascript:showNotification("+jsString(aErrmsg)+",2);");
                                if(!aact.equals("3")){
                                    fab.setVisibility(View.GONE);
                                    fabsave.setVisibility(View.VISIBLE);
                                }
                                else{
                                    fab.setVisibility(View.VISIBLE);
                                    fabsave.setVisibility(View.GONE);
                                }
                            }
                        });
                    }

                } catch (Exception e) {

                    // Any exception, including missing JSON keys, ends the save here with the
                    // exception text shown on the page and the save button visible.
                    e.printStackTrace();
                    progressDialogsave.dismiss();
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            myWebView.loadUrl("javascript:showNotification("+jsString(e.toString())+",2);");
                            fab.setVisibility(View.GONE);
                            fabsave.setVisibility(View.VISIBLE);
                        }
                    });
                }
                // Runs after every path except the early return on a pricing error.
                status=0;
            }
        }).start();
    }

    private static String jsString(String value) {
        return JSONObject.quote(value).replace("%", "\\u0025");
    }

    /**
     * Asks the server for prices for the page's current entry without saving, and passes the
     * result to the page's getHarga; the record is built as in saveReturCust but without names or
     * prices.
     */
    public void simulasiharga(String iSOandProd){
        final ProgressDialog progressDialogharga = ProgressDialog.show(getActivity(), "Proses Harga", "Harap Tunggu...");
        progressDialogharga.show();
        progressDialogharga.setCancelable(false);
        progressDialogharga.setCanceledOnTouchOutside(false);

        new Thread(new Runnable() {
            public void run() {
                try {
                    Message msg = new Message();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                    String currentDateandTime = sdf.format(new Date());

                    JSONObject obj = new JSONObject(iSOandProd);

                    mvitem amvitem = new mvitem();

                    // Unlike saveReturCust, a payload without nodok throws here; the catch only
                    // logs and closes the dialog.
                    if (!obj.getString("nodok").equals("New")) {
                        amvitem.SetData(19, obj.getString("nodok"));
                    }

                    amvitem.SetData(12, obj.getString("dokreff"));
                    amvitem.SetData(2, obj.getString("tgltrans"));
                    amvitem.SetData(16, currentDateandTime);
                    amvitem.SetData(18, config.cust.get_IdCust());
                    amvitem.SetData(28, obj.getString("tipeharga"));
                    amvitem.SetData(70, obj.getString("alasan"));

                    JSONArray prod = obj.getJSONArray("produks");
                    for(int idx=0; idx<prod.length(); idx++) {
                        JSONObject oprod =prod.getJSONObject(idx);
                        // Only id, quantity and unit go to the server here; fields 51 and 57 are
                        // left unset.
                        amvitem.SetData(41,idx+1,oprod.getString("id"));
                        amvitem.SetData(42,idx+1,oprod.getString("qty"));
                        amvitem.SetData(46,idx+1,oprod.getString("satuan"));
                    }

                    amvitem.SetData(5, config.myDSR.get_IDSoff());
                    amvitem.SetData(6, config.myDSR.get_Personal());
                    amvitem.SetData(9, config.myDSR.get_noDSR());
                    amvitem.SetData(13, config.myDSR.get_TglDsR());

                    Get_SP_MV aspget = new Get_SP_MV();
                    String amv = amvitem.Contents();
                    aspget.get_sp(config.serverdb, config.myuser.get_sID(), amvitem.GetData(19), amv, "SD.HargaDisc_Get", "SD", "RC");
                    String aErrmsg = aspget.getIErrMsg();

                    if (aErrmsg == null) {
                        String aHasil = aspget.getIHasil();
                        mvitem bmvitem = new mvitem();
                        bmvitem.SetData(aHasil);

                        final JSONObject ObjIn = new JSONObject();
                        // The page receives, for example,
                        // {"hrgtotal":"...","hrgdetail":["...","..."]}, with one detail entry per
                        // position of field 57 in order.
                        ObjIn.put("hrgtotal",bmvitem.GetData(36));

                        JSONArray ArrayIn = new JSONArray();
                        int n = bmvitem.DCount(57);
                        for(int idx=0; idx<n; idx++) {
                            ArrayIn.put(bmvitem.GetData(57, idx + 1));
                        }

                        ObjIn.put("hrgdetail",ArrayIn);

                        progressDialogharga.dismiss();
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                // The object is passed as a quoted JSON string, so getHarga
                                // receives text rather than an object.
                                myWebView.loadUrl("javascript:getHarga("+jsString(ObjIn.toString())+");");
                            }
                        });
                    }
                    else{
                        // On a server error only the dialog is closed; the page is not notified.
                        progressDialogharga.dismiss();
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    progressDialogharga.dismiss();
                }
            }
        }).start();
    }

    /**
     * Confirms deleting one return and, on OK, rebuilds its record from local storage and sends it
     * through saveReturCust.
     */
    public void alert(String iPick, final String iIdcust) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle("PERINGATAN");
        alertDialog.setMessage("Ingin menghapus Retur Customer ini "+iPick+" ?");
        alertDialog.setIcon(R.mipmap.ic_launcher);
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                JSONObject ObjOut = new JSONObject();
                final JSONObject ObjIn = new JSONObject();

                JSONArray ArrayIn = new JSONArray();

                Cursor acur;

                // Reads the same stored record as detailRetur and builds the same object shape,
                // without the outer "detail" wrapper.
                acur = config.transAdapter.getReturdetail(iIdcust, iPick);

                if (acur != null){
                    acur.moveToFirst();
                    while (acur.isAfterLast() == false) {
                        if(acur.getColumnName(0)!=null) {
                            try {
                                // Column 5 is keyed by its own column name, so whether
                                // saveReturCust takes its nodok or idpick path depends on that
                                // name.
                                ObjIn.put(acur.getColumnName(5), acur.getString(5));

                                mvitem amvitem = new mvitem();
                                amvitem.SetData(acur.getString(10));

                                ObjIn.put("tgltrans", amvitem.GetData(2));
                                ObjIn.put("dokreff",amvitem.GetData(12));
                                ObjIn.put("tipeharga", amvitem.GetData(28));
                                ObjIn.put("alasan", amvitem.GetData(70));
                                ObjIn.put("totalharga",amvitem.GetData(36));

                                // One produks entry per position of field 41; index is 0-based
                                // while the mvitem positions are 1-based.
                                int n = amvitem.DCount(41);
                                for(int idx=0; idx<n; idx++) {
                                    JSONObject ObjDeepIn = new JSONObject();

                                    ObjDeepIn.put("index",idx);
                                    ObjDeepIn.put("id",amvitem.GetData(41,idx + 1));
                                    ObjDeepIn.put("qty",amvitem.GetData(42,idx + 1));
                                    ObjDeepIn.put("satuan",amvitem.GetData(46,idx + 1));
                                    ObjDeepIn.put("nama",amvitem.GetData(51,idx + 1));
                                    ObjDeepIn.put("harga",amvitem.GetData(57,idx + 1));
                                    ArrayIn.put(ObjDeepIn);
                                }

                                // ArrayIn is shared across rows, so with several rows produks
                                // collects items from all of them while the other keys keep the
                                // last row's values.
                                ObjIn.put("produks",ArrayIn);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        acur.moveToNext();
                    }
                    acur.close();
                }

                // Set just before the save so that saveReturCust sends the stored prices and skips
                // the pricing call.
                status=1;
                String adata =  ObjIn.toString();
                saveReturCust(adata, "Proses Delete");
            }
        });

        alertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Routes the hardware back key to the page, whose answer is handled by runBackpress.
     */
    public void Backpress(){
        myWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event )
            {
                // Only the key-down event asks the page, so one back press triggers one
                // getNavigation call.
                if( event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    if( keyCode == KeyEvent.KEYCODE_BACK )
                    {

                        String api = "up19";
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            // The callback runs on the UI thread and gets the result as JSON text,
                            // so a numeric 1 arrives as the text 1.
                            myWebView.evaluateJavascript("(function() { return getNavigation('"+api+"'); })();", new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String s) {
                                    runBackpress(s);
                                }
                            });
                        }
                        else{
                            api = "down19";
                            // No value can come back from loadUrl; receiveStringBackpress is the
                            // bridge method that passes the same kind of answer to runBackpress.
                            myWebView.loadUrl("javascript:getNavigation('"+api+"');");
                        }
                    }
                }
                // Returns true for back, on key down and up, so only the page decides what back
                // does; every other key reaches the page.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }

        });
    }

    /**
     * Maps the page's answer: "0" finishes the activity, "1" navigates back inside the page and
     * shows the add button, and any other value navigates back and shows the save button.
     */
    public void runBackpress(String value){

        if(!value.equals("0")){

            if(value.equals("1")){

                // Called both from a WebView callback and from the JavaScript bridge thread, so
                // the page call and the button changes are put on the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        myWebView.loadUrl("javascript:backNavigation()");
                        fab.setVisibility(View.VISIBLE);
                        fabsave.setVisibility(View.GONE);
                    }
                });
            }
            else{

                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        myWebView.loadUrl("javascript:backNavigation()");
                        fab.setVisibility(View.GONE);
                        fabsave.setVisibility(View.VISIBLE);
                    }
                });
            }

            return;
        }
        // Only reached for "0"; finishing the host activity also ends this fragment.
        getActivity().finish();
    }

    public class WebAppInterface {
        Context mContext;

        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public String sendListRetur(){
            return CursortoJSON("retur").toString();
        }

        /**
         * Returns one stored return as {"detail":{...}}; with no matching row the detail object is
         * empty.
         */
        @JavascriptInterface
        public String detailRetur(String idcust, String idpick){
            JSONObject ObjOut = new JSONObject();
            final JSONObject ObjIn = new JSONObject();

            JSONArray ArrayIn = new JSONArray();

            Cursor acur;

            acur = config.transAdapter.getReturdetail(idcust, idpick);

            if (acur != null){
                acur.moveToFirst();
                while (acur.isAfterLast() == false) {
                    if(acur.getColumnName(0)!=null) {
                        try {
                            ObjIn.put(acur.getColumnName(5), acur.getString(5));

                            mvitem amvitem = new mvitem();
                            amvitem.SetData(acur.getString(10));

                            ObjIn.put("tgltrans", amvitem.GetData(2));
                            ObjIn.put("dokreff",amvitem.GetData(12));
                            ObjIn.put("tipeharga", amvitem.GetData(28));
                            ObjIn.put("alasan", amvitem.GetData(70));
                            ObjIn.put("totalharga",amvitem.GetData(36));

                            int n = amvitem.DCount(41);
                            for(int idx=0; idx<n; idx++) {
                                JSONObject ObjDeepIn = new JSONObject();

                                ObjDeepIn.put("index",idx);
                                ObjDeepIn.put("id",amvitem.GetData(41,idx + 1));
                                ObjDeepIn.put("qty",amvitem.GetData(42,idx + 1));
                                ObjDeepIn.put("satuan",amvitem.GetData(46,idx + 1));
                                ObjDeepIn.put("nama",amvitem.GetData(51,idx + 1));
                                ObjDeepIn.put("harga",amvitem.GetData(57,idx + 1));
                                ArrayIn.put(ObjDeepIn);
                            }

                            ObjIn.put("produks",ArrayIn);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    acur.moveToNext();
                }
                acur.close();
            }

            try {
                // A put with a non-null key and an object value is not expected to throw here; a
                // failure would only be logged and the object returned without detail.
                ObjOut.put("detail", ObjIn);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return ObjOut.toString();
        }

        @JavascriptInterface
        public void receiveStringRC(String value){

            if(!value.equals("")) {
                saveReturCust(value, "Proses Simpan");
            }else{
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        myWebView.loadUrl("javascript:showNotification('Data Tidak Boleh Kosong !!! \n" +
                                "Pastikan Anda Telah Mengisi Produk',1);");
                    }
                });
            }
        }

        @JavascriptInterface
        public void deleteRetur(String idpick, String idcust){
            alert(idpick, idcust);
        }

        @JavascriptInterface
        public void simulasiHarga(String aJson){
            status=1;
            simulasiharga(aJson);
            status=0;
        }

        @JavascriptInterface
        public String listProd(){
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
            // Vibrates for 100 ms, which needs the VIBRATE permission in the manifest.
            Vibrator v = (Vibrator) getActivity().getSystemService(getActivity().VIBRATOR_SERVICE);
            v.vibrate(100);
        }

    }
}
