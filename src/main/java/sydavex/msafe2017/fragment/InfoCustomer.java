/*
 * Shows a customer info page in a WebView loaded from the app's assets and answers the page's
 * JavaScript calls through a bridge registered as JSIAndroid. Each bridge call works on the
 * customer in config.cust. Basic fields come from a local cursor, and sales history is built into
 * JSON from two local cursors and also kept in config.jsonSetO. Invoice history is fetched from a
 * stored-procedure web service and regrouped into nested JSON. The customer photo is read from
 * external storage, or fetched once over FTP and saved there.
 */
package sydavex.msafe2017.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sydavex.msafe2017.R;
import sydavex.msafe2017.clsumum.config;
import sydavex.msafe2017.clsumum.mvitem;
import sydavex.msafe2017.webservice.GET_SP_MV_DET;

public class InfoCustomer extends Fragment {
    WebView myWebView;
    /**
     * Created by one UI-thread runnable and dismissed by another in sendHistInvoiceData; it is a
     * field so the later dismiss runnables can reach the dialog the earlier runnable made.
     */
    ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates; finding and setting up the WebView waits until onActivityCreated, when
        // getView() returns this layout.
        return inflater.inflate(R.layout.webview_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        myWebView = (WebView) getView().findViewById(R.id.webview);

        myWebView.setOnLongClickListener(new View.OnLongClickListener() {

            // Returning true consumes every long press, so the WebView's own long-press handling
            // never starts.
            public boolean onLongClick(View v) {
                return true;
            }
        });
        // JavaScript must be on for the page to call the @JavascriptInterface methods exposed as
        // JSIAndroid.
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setLoadsImagesAutomatically(true);
        // Added before loadUrl so the bridge object exists when the page's scripts run; only
        // methods annotated @JavascriptInterface can be called from JavaScript.
        myWebView.addJavascriptInterface(new WebAppInterface(getActivity()), "JSIAndroid");

        myWebView.loadUrl("file:///android_asset/Html/info-customer.html");
    }

    /**
     * Returns the first three columns of the customer's row joined by tildes, e.g.
     * "C01~Name~Addr". The loop visits every row, so with several rows the last one wins. A null
     * or empty cursor leaves the default "~~", so the page can always split the result into three
     * fields.
     */
    public String custData()  {

        String cData1 = "~~";
        Cursor cr = config.custAdapter.getCustByID(config.cust.get_IdCust());
        if (cr!=null) {
            cr.moveToFirst();
            while (!cr.isAfterLast()) {
                if(cr.getColumnName(0) != null){
                    try {
                        // If a read throws, cData1 keeps its earlier value rather than a partial
                        // string.
                        cData1 = cr.getString(0)+"~"+cr.getString(1)+"~"+cr.getString(2);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                cr.moveToNext();
            }
            cr.close();

        }
        return cData1;
    }

    /**
     * Non-static inner class, so each bridge method can reach getActivity(), custData,
     * CursortoJSON and downloadAndSaveFile of the enclosing fragment.
     */
    public class WebAppInterface {
        Context mContext;

        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public String sendInfoCusttoHtml() {
            return custData();
        }
        @JavascriptInterface
        public String sendHistPenjualanData() {

           // The built history is also left in config.jsonSetO before its string form goes to the
           // page.
           config.jsonSetO = CursortoJSON();
           return config.jsonSetO.toString();
        }
        /**
         * Blocks the calling bridge thread on a web-service call while a non-cancelable dialog
         * covers the screen. It returns the grouped JSON array, a '*', then all references joined
         * by '~'. When the service reports an error the result is "[]*"; an exception part-way
         * returns the groups finished so far.
         */
        @JavascriptInterface
        public String sendHistInvoiceData() {
            JSONArray array = new JSONArray();
            JSONArray arraytrans;
            JSONObject objecttrans;
            JSONObject objectproduk;
            JSONObject object;
            JSONArray arrayobjproduk;
            String paramRefs = "";

            // Bridge methods run on a WebView background thread: the dialog is shown and
            // dismissed on the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // ProgressDialog.show already displays the dialog; the settings below make
                    // sure the user cannot dismiss it while the call runs.
                    progressDialog = ProgressDialog.show(getActivity(), "Proses...", "Harap Tunggu...");
                    progressDialog.show();
                    progressDialog.setIndeterminate(false);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                }
            });

            try {
                mvitem mv = new mvitem();
                // The customer id goes into slots 1 and 2 of the request item, which Contents()
                // then serializes for the call.
                mv.SetData(1, config.cust.get_IdCust());
                mv.SetData(2, config.cust.get_IdCust());

                GET_SP_MV_DET get_sp_mv = new GET_SP_MV_DET();
                String amv = mv.Contents();
                get_sp_mv.get_sp(config.serverdb, config.myuser.get_sID(), "", amv, "[SD].[MSAFE_Read]", "SD", "HISTINV");
                // A null error message means success; otherwise nothing is parsed and array and
                // paramRefs stay empty.
                if (get_sp_mv.getIErrMsg() == null) {
                    String tempGroup = get_sp_mv.get_at3();
                    // Each field is a list separated by config.VM. The arrays are read in
                    // parallel: index r gives one row's group, item, description, date and amount.
                    String [] mgroup = tempGroup.split(Character.toString(config.VM));
                    tempGroup = get_sp_mv.get_at4();
                    String [] mitem = tempGroup.split(Character.toString(config.VM));
                    tempGroup = get_sp_mv.get_at5();
                    String [] mketerangan = tempGroup.split(Character.toString(config.VM));
                    tempGroup = get_sp_mv.get_at6();
                    String [] mdate = tempGroup.split(Character.toString(config.VM));
                    tempGroup = get_sp_mv.get_at7();
                    String [] mjum = tempGroup.split(Character.toString(config.VM));
                    tempGroup = get_sp_mv.get_at8();
                    String [] mrefs = tempGroup.split(Character.toString(config.VM));
                    tempGroup = get_sp_mv.get_at9();
                    String [] mjumref = tempGroup.split(Character.toString(config.VM));
                    tempGroup = get_sp_mv.get_at11();
                    // mslheader holds one row count per group, and the length of mjumref sets how
                    // many groups are read. An index past the row arrays throws and ends parsing
                    // through the outer catch.
                    String [] mslheader = tempGroup.split(Character.toString(config.VM));

                    paramRefs = TextUtils.join("~", mrefs);
                    // each group i spans mslheader[i] consecutive rows, from j up to k;
                    // consecutive rows with the same item are collected into one product
                    int j = 0;
                    int k = 0;
                    for (int i = 0, jum = mjumref.length; i < jum; i++) {
                        try {
                            object = new JSONObject();
                            arrayobjproduk = new JSONArray();
                            arraytrans = new JSONArray();
                            // A non-numeric count throws NumberFormatException, which the inner
                            // catch does not handle, so it ends the whole loop through the outer
                            // catch.
                            int cnt = Integer.parseInt(mslheader[i]);
                            k = k + cnt;

                            // Each step compares row c with its predecessor d. A row whose item
                            // matches the next row only queues its trans entry, and a product is
                            // closed when the item changes or the group ends. Example: cnt 3, rows
                            // j..j+2 all item A. At c=j+1 row j is queued. At c=j+2, the last row,
                            // rows j+1 and j+2 are queued and one product A with three trans
                            // entries is written, with groupid taken from the last row.
                            if (cnt > 1) {
                                for (int c = j + 1; c < k; c++) {
                                    int d = c - 1;
                                    if (mitem[d].equals(mitem[c])) {
                                        if (c == k - 1) {
                                            objecttrans = new JSONObject();
                                            objecttrans.put("tgl", mdate[d]);
                                            objecttrans.put("jum", mjum[d]);
                                            arraytrans.put(objecttrans);

                                            objecttrans = new JSONObject();
                                            objecttrans.put("tgl", mdate[c]);
                                            objecttrans.put("jum", mjum[c]);
                                            arraytrans.put(objecttrans);
                                            objectproduk = new JSONObject();
                                            objectproduk.put("trans", arraytrans);
                                            arraytrans = new JSONArray();
                                            objectproduk.put("prodid", mitem[c]);
                                            objectproduk.put("namaid", mketerangan[c]);
                                            arrayobjproduk.put(objectproduk);
                                            object.put("produk", arrayobjproduk);
                                            object.put("groupid", mgroup[c]);
                                            arrayobjproduk = new JSONArray();
                                        } else {
                                            objecttrans = new JSONObject();
                                            objecttrans.put("tgl", mdate[d]);
                                            objecttrans.put("jum", mjum[d]);
                                            arraytrans.put(objecttrans);

                                        }
                                    } else {
                                        // At the group's end, product d is finished first. Row c
                                        // then becomes its own product with one trans entry in the
                                        // same arrayobjproduk, and object is replaced by a fresh
                                        // one holding that array and c's group id.
                                        if (c == k - 1) {
                                            objecttrans = new JSONObject();
                                            objecttrans.put("tgl", mdate[d]);
                                            objecttrans.put("jum", mjum[d]);
                                            arraytrans.put(objecttrans);

                                            objectproduk = new JSONObject();
                                            objectproduk.put("prodid", mitem[d]);
                                            objectproduk.put("namaid", mketerangan[d]);
                                            objectproduk.put("trans", arraytrans);
                                            arraytrans = new JSONArray();
                                            arrayobjproduk.put(objectproduk);
                                            object.put("produk", arrayobjproduk);
                                            object.put("groupid", mgroup[d]);


                                            objecttrans = new JSONObject();
                                            objecttrans.put("tgl", mdate[c]);
                                            objecttrans.put("jum", mjum[c]);
                                            arraytrans.put(objecttrans);
                                            objectproduk = new JSONObject();
                                            objectproduk.put("namaid", mketerangan[c]);
                                            objectproduk.put("prodid", mitem[c]);
                                            objectproduk.put("trans", arraytrans);
                                            arraytrans = new JSONArray();
                                            arrayobjproduk.put(objectproduk);

                                            object = new JSONObject();
                                            object.put("produk", arrayobjproduk);
                                            object.put("groupid", mgroup[c]);
                                            arrayobjproduk = new JSONArray();

                                        }
                                        else {
                                            // Mid-group change: product d is closed and appended,
                                            // and collection restarts empty for the following row.
                                            objecttrans = new JSONObject();
                                            objecttrans.put("tgl", mdate[d]);
                                            objecttrans.put("jum", mjum[d]);
                                            arraytrans.put(objecttrans);
                                            objectproduk = new JSONObject();
                                            objectproduk.put("trans", arraytrans);
                                            arraytrans = new JSONArray();
                                            objectproduk.put("prodid", mitem[d]);
                                            objectproduk.put("namaid", mketerangan[d]);
                                            arrayobjproduk.put(objectproduk);

                                        }
                                    }
                                }

                            }
                            else{
                                // A count of 1 makes one product with a single trans entry; a
                                // count of 0 or less runs no iteration and adds an empty object
                                // for the group.
                                for (int c = j; c < k; c++) {
                                    objecttrans = new JSONObject();
                                    objecttrans.put("tgl", mdate[c]);
                                    objecttrans.put("jum", mjum[c]);
                                    arraytrans.put(objecttrans);

                                    objectproduk = new JSONObject();
                                    objectproduk.put("trans", arraytrans);
                                    arraytrans = new JSONArray();
                                    objectproduk.put("prodid", mitem[c]);
                                    objectproduk.put("namaid", mketerangan[c]);
                                    arrayobjproduk.put(objectproduk);
                                    object.put("produk", arrayobjproduk);
                                    object.put("groupid", mgroup[c]);
                                }
                            }

                            // The next group starts at the row where this one ended.
                            j = k;
                            array.put(object);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Posted after the show runnable from the same thread, so the UI thread runs show
                // before dismiss.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        progressDialog.dismiss();
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        progressDialog.dismiss();
                    }
                });
            }

            return array.toString() + "*" + paramRefs;
        }
        @JavascriptInterface
        public String changeFotoCust() {

            // Relative fallback path, resolved by the page against its own location.
            String val = "img/cover.jpg";

            String filename = config.cust.get_IdCust() +".jpg";
            File extStore = Environment.getExternalStorageDirectory();
            File myFile = new File(extStore.getAbsolutePath() + "/mSafe2017/" + filename);
            // A previously downloaded photo is reused, so later calls need no network access.
            if (myFile.exists()){
                val = "file://" + myFile.toString();

            }
            else{
                try {
                    // The download runs on the bridge thread; if the file is missing on the server
                    // or the transfer fails, the cover image is kept.
                    if(downloadAndSaveFile(filename))
                        val = "file://" + myFile.toString();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return val;
        }

    }
    /**
     * Builds {"penjualan":[...]} with one object per row of the monthly history cursor, followed
     * by one per row of the latest-history cursor. Each object has "bulan" from column 1 and a key
     * named after column 2 holding that column's value. The second cursor is read only when the
     * first is non-null.
     */
    public JSONObject CursortoJSON() {

        Cursor crHist = config.histjualNblnAdapter.getHist(config.cust.get_IdCust());
        Cursor crlast = config.histjualAdapter.getHist(config.cust.get_IdCust());
        JSONArray jArrayCust = new JSONArray();
        JSONObject rowObject = new JSONObject();

        if (crHist != null) {
            crHist.moveToFirst();
            while (!crHist.isAfterLast()) {
                JSONObject rowObjectHist = new JSONObject();
                if (crHist.getColumnName(0) != null) {
                    try {
                        rowObjectHist.put("bulan", crHist.getString(1));
                        rowObjectHist.put(crHist.getColumnName(2), crHist.getString(2));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // The row object is added even when filling it failed, so the array keeps one
                // entry per cursor row.
                jArrayCust.put(rowObjectHist);
                crHist.moveToNext();
            }
            crHist.close();
            if (crlast!=null) {
                crlast.moveToFirst();
                while (!crlast.isAfterLast()) {
                    JSONObject rowObjectHistlast = new JSONObject();
                    if (crlast.getColumnName(0) != null) {
                        try {
                            String bulan;
                            // An empty month falls back to config.BulanTahun(). An empty total, or
                            // one matching config.VN used as a regex, becomes "0.00", so these
                            // rows never carry an empty month or total.
                            if (crlast.getString(1).equals("")){
                                bulan = config.BulanTahun();
                            }
                            else{
                                bulan = crlast.getString(1);
                            }

                            rowObjectHistlast.put("bulan", bulan);
                            String totpenj;
                            if (crlast.getString(2).equals("")) {
                                totpenj = "0.00";
                            } else if(crlast.getString(2).matches(Character.toString(config.VN))) {
                                totpenj = "0.00";
                            }
                            else {
                                totpenj = crlast.getString(2);
                            }
                            rowObjectHistlast.put(crlast.getColumnName(2), totpenj);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    jArrayCust.put(rowObjectHistlast);
                    crlast.moveToNext();
                }
                crlast.close();
            }


        }
        try {
            rowObject.put("penjualan", jArrayCust);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rowObject;
    }

    @NonNull
    private Boolean downloadAndSaveFile(String filename) throws IOException {
        String server = config.FtpInfo;
        int port = config.FtpPort;
        String user = "FTP_USER";
        String pass = "FTP_PASSWORD";
        boolean success = false;
        FTPClient ftpClient = new FTPClient();

            try {

                ftpClient.connect(server, port);
                ftpClient.login(user, pass);
                // Passive mode has the client open the data connection, and binary type keeps the
                // JPEG bytes unchanged.
                ftpClient.enterLocalPassiveMode();
                ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

                String remoteFile1 = "/msafe/"+filename;

                // Listing first means no local file is created when the photo does not exist on
                // the server.
                FTPFile[] ahasil = ftpClient.listFiles(remoteFile1);
                 if(ahasil.length > 0) {
                     File downloadFile1 = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/mSafe2017/"+filename);
                     // Creates the mSafe2017 folder when needed so FileOutputStream can open the
                     // target file.
                     downloadFile1.getParentFile().mkdirs();
                     OutputStream outputStream1 = new BufferedOutputStream(new FileOutputStream(downloadFile1));
                     try {
                         success = ftpClient.retrieveFile(remoteFile1, outputStream1);
                     } finally {
                         outputStream1.close();
                         // a failed transfer leaves no partial file to be taken as the photo
                         if (!success) downloadFile1.delete();
                     }
                 }
                if (success) {
                    System.out.println("File #1 has been downloaded successfully.");
                }


            } catch (IOException ex) {
                System.out.println("Error: " + ex.getMessage());
                ex.printStackTrace();
            } finally {
                try {
                    // Logout and disconnect run only on a live connection. Their own errors are
                    // printed and swallowed, so the method still returns the transfer result.
                    if (ftpClient.isConnected()) {
                        ftpClient.logout();
                        ftpClient.disconnect();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        return success;
    }

}
