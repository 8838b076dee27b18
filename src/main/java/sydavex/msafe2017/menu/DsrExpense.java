/*
 * Shows a daily sales report expense form from the app assets in a WebView and links it to the
 * local DSR record and the server through the JSIAndroid bridge. The page loads current values
 * with getAndro1, which reads the row for the current DSR number and returns it as JSON, and sends
 * edits back as JSON through receiveFromaAndro1. A non-empty submission goes to save, which shows
 * a blocking progress dialog and, on a worker thread, packs the fields into numbered mvitem slots
 * and calls the DSR_Pst procedure through Save_SP_MV. Results reach the page through its
 * showNotification function with a level code: 0 saved, 1 for an empty form, 2 error.
 */
package sydavex.msafe2017.menu;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

import sydavex.msafe2017.R;
import sydavex.msafe2017.clsumum.config;
import sydavex.msafe2017.clsumum.mvitem;
import sydavex.msafe2017.webservice.Save_SP_MV;

public class DsrExpense extends AppCompatActivity {
    /**
     * Held as a field so the worker thread started by save can dismiss it.
     */
    ProgressDialog progressDialog;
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
        myWebView.addJavascriptInterface(new DsrExpense.WebAppInterface(this), "JSIAndroid");
        myWebView.loadUrl("file:///android_asset/Html/dsr-expense.html");
    }

    public class WebAppInterface {
        Context mContext;

        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void vibrate() {
            // Vibrates for 100 milliseconds; the app needs the VIBRATE permission for this call.
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(100);
        }

        @JavascriptInterface
        public String getAndro1() {
            String adata = "";
            // Reads the row for the current DSR number and uses the same JSON keys that save reads
            // back. Travel comes from column 7, between parkir in 6 and servis in 8.
            Cursor acur = config.dsrAdapter.getDsr(config.myDSR.get_noDSR(), "");
            if (acur != null) {
                JSONObject ajsonSet = new JSONObject();
                try {
                    ajsonSet.put("jamawal",isnull(acur.getString(1))) ;
                    ajsonSet.put("jamakhir",isnull(acur.getString(2))) ;
                    // Kilometre and cost fields default to "0" when null, and text fields to "",
                    // so the page never receives a JSON null.
                    ajsonSet.put("kmawal",isnullto0(acur.getString(3))) ;
                    ajsonSet.put("kmakhir",isnullto0(acur.getString(4))) ;
                    ajsonSet.put("bbm",isnullto0(acur.getString(5))) ;
                    ajsonSet.put("parkir",isnullto0(acur.getString(6))) ;
                    ajsonSet.put("servis",isnullto0(acur.getString(8))) ;
                    ajsonSet.put("muat",isnullto0(acur.getString(9))) ;
                    ajsonSet.put("travel",isnullto0(acur.getString(7))) ;
                    ajsonSet.put("keterangan",isnull(acur.getString(10)));
                    // Any failure while reading columns or building the JSON leaves adata empty,
                    // so the page gets "" just as when the cursor is null.
                    adata = ajsonSet.toString();
                } catch (Exception e) {
                }
            }
            return adata;
        }
        String isnull(String idata){
            if (idata==null){
                return "";
            }else{
                return idata;
            }
        }
        String isnullto0(String idata){
            if (idata==null){
                return "0";
            }else{
                return idata;
            }
        }

        @JavascriptInterface
        public void receiveFromaAndro1(String value) {
            // An empty submission is not saved, and the page is told with level 1 instead. The
            // message is sent on the UI thread because WebView.loadUrl must be called there, while
            // bridge methods run on the JavaScript thread.
            if (!value.equals("")) {
                save(value);
            }else{
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        myWebView.loadUrl("javascript:showNotification('"+"Data Tidak Boleh Kosong !!! \nPastikan Anda Telah Mengisi Produk"+"',1);");
                    }
                });

            }
        }


    }


    void save(final String ival) {
        String psn = "Proses Simpan";
        // ProgressDialog.show already displays the dialog; making it impossible to cancel keeps
        // the user from resubmitting while the worker runs.
        progressDialog = ProgressDialog.show(this, psn, "Harap Tunggu...");
        progressDialog.show();
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        new Thread(new Runnable() {
            public void run() {
                try {
                    String aId ="";
                    String aAction ="";
                    mvitem amvitem =new mvitem();
                    if (!aId.equals("New")){
                        amvitem.SetData(1,aId);
                        aAction = "2";
                    }else{
                        aAction = "1";
                    }
                    String aId1=config.myDSR.get_noDSR();
                    // Parsing throws if the text is not a JSON object or a key below is missing,
                    // and the catch then reports it at level 2.
                    JSONObject ao = new JSONObject(ival);
                    // Slot numbers place each field in the mvitem content sent to the server: date
                    // 2, plate 17, times 18 and 19, keterangan 23, kilometres 24 and 25, costs 30
                    // to 34.
                    amvitem.SetData(2,config.myDSR.get_TglDsR());
                    amvitem.SetData(18,ao.getString("jamawal"));
                    amvitem.SetData(19,ao.getString("jamakhir"));
                    amvitem.SetData(24,ao.getString("kmawal"));
                    amvitem.SetData(25,ao.getString("kmakhir"));
                    amvitem.SetData(30,ao.getString("bbm"));
                    amvitem.SetData(31,ao.getString("parkir"));
                    amvitem.SetData(32,ao.getString("servis"));
                    amvitem.SetData(33,ao.getString("muat"));
                    amvitem.SetData(34,ao.getString("travel"));
                    amvitem.SetData(17,config.myDSR.get_NoPol());
                    amvitem.SetData(23,ao.getString("keterangan"));
                    Save_SP_MV  aspget =new Save_SP_MV();
                    String amv =  amvitem.Contents();
                    // Saves under the current user's id with the DSR number as key; "SD" and
                    // "expense" are passed as further arguments to Save_SP_MV.
                    aspget.save_sp(config.serverdb,config.myuser.get_sID(),aId1,amv,aAction ,"[SD].[DSR_Pst]","SD","expense");
                    String aErrmsg = aspget.getIErrMsg();
                    // Only a null error message counts as success.
                    if (aErrmsg == null) {
                        progressDialog.dismiss();
                        String aHasil=aspget.getIHasil();
                        String aDispmsg=aspget.get_DispMsg();
                        // The local DSR row is updated and success is reported only when the
                        // server result is "New"; for any other result the dialog closes with no
                        // page notification.
                        if (aHasil.equals("New")) {
                            aDispmsg.replace("Expense sudah di simpan ", "");
                            // The arguments pass travel before servis and muat, following the
                            // order of the adapter's parameters rather than the slot order above.
                            config.dsrAdapter.updateexpense(ao.getString("jamawal"),ao.getString("jamakhir"),ao.getString("kmawal"),ao.getString("kmakhir"),ao.getString("bbm"),ao.getString("parkir"),ao.getString("travel"),ao.getString("servis"),ao.getString("muat"),ao.getString("keterangan"), config.myDSR.get_noDSR());
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    myWebView.loadUrl("javascript:showNotification('"+"Data telah disimpan"+"',0);");
                                }
                            });
                        }
                    } else {
                        progressDialog.dismiss();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // JSONObject.quote wraps the message as a quoted string literal
                                // with quotes and backslashes escaped, so an error text containing
                                // an apostrophe does not break the injected script.
                                myWebView.loadUrl("javascript:showNotification("+JSONObject.quote(aErrmsg)+",2);");
                            }
                        });
                    }
                } catch (final Exception e) {
                    progressDialog.dismiss();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            myWebView.loadUrl("javascript:showNotification("+JSONObject.quote(e.toString())+",2);");
                        }
                    });
                }
            }
        }).start();

    }
}
