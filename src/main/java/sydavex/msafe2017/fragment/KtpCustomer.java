/*
 * Hosts a local HTML page in a WebView where the user captures a customer's ID card photo and
 * enters its number and name. Native code and the page talk both ways: native code runs page
 * functions through javascript: URLs, and the page calls back through the JSIAndroid bridge. Three
 * floating buttons drive the flow: add opens the page's form, camera starts the capture inherited
 * from CameraTaken, and save asks the page for its data. Saving runs on a worker thread that posts
 * the record to a stored-procedure web service, uploads the photo by FTP, then writes a local
 * "FKTP" transaction and flags the customer. Back presses are routed through the page's navigation
 * state, which sets button visibility or closes the activity.
 */
package sydavex.msafe2017.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;


import java.io.File;

import org.jibble.simpleftp.SimpleFTP;
import org.json.JSONObject;

import sydavex.msafe2017.R;
import sydavex.msafe2017.clsumum.config;
import sydavex.msafe2017.clsumum.mvitem;
import sydavex.msafe2017.webservice.Save_SP_MV;

public class KtpCustomer extends CameraTaken {
    private WebView myWebView;
    FloatingActionButton fab,fabcam,fabsave;
    /**
     * onActivityResult accepts a photo only when the result carries this request code and
     * RESULT_OK.
     */
    static final int REQUEST_TAKE_PHOTO = 11111;
    ProgressDialog progressDialogsave;
    private String bitmap;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fotocust, container, false);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        myWebView = (WebView) getView().findViewById(R.id.webview);
        // Returning true consumes the long press, so the WebView's default long-press handling
        // never runs.
        myWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        // JavaScript and the bridge are set up before loadUrl, so the page's scripts can reach
        // JSIAndroid from its first load.
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.addJavascriptInterface(new WebAppInterface(getActivity()), "JSIAndroid");
        myWebView.loadUrl("file:///android_asset/Html/ktp-customer.html");
        Backpress();
        fab = (FloatingActionButton) getView().findViewById(R.id.fab);
        fabcam = (FloatingActionButton) getView().findViewById(R.id.fabcam);
        fabsave = (FloatingActionButton) getView().findViewById(R.id.fabsave);
        // All buttons start hidden; the page shows the add button through floatingBtn, or back
        // navigation does.
        fab.setVisibility(View.GONE);
        fabcam.setVisibility(View.GONE);
        fabsave.setVisibility(View.GONE);
        fab.setImageResource(android.R.drawable.ic_menu_add);
        fabcam.setImageResource(android.R.drawable.ic_menu_camera);
        fabsave.setImageResource(android.R.drawable.ic_menu_save);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getar();
                myWebView.loadUrl("javascript:displayCreateFotoCust();");
                fab.setVisibility(View.GONE);
                fabcam.setVisibility(View.VISIBLE);
            }
        });
        fabcam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getar();
                // The camera button stays visible after capture so the user can retake the photo.
                dispatchTakePictureIntent();
                fabcam.setVisibility(View.VISIBLE);
                fab.setVisibility(View.GONE);
            }
        });
        fabsave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getar();
                // This only asks the page for its data; the save itself happens when the page
                // calls onSaveKtpCustomer with a JSON string.
                myWebView.loadUrl("javascript:GetDataSave();");
            }
        });
    }

    public void getar(){
        // Gives a 100 ms vibration as touch feedback; it is also reachable from the page through
        // the bridge.
        Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(100);
    }
    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data){
        // A cancelled capture and a result with any other request code both end in the plain
        // failure toast.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            try{
                addPhotoToGallery();
                bitmap = "file://" + config.myPhotoPath.get_path();
                myWebView.loadUrl("javascript:setPathImage('" +bitmap + "');");
                fabsave.setVisibility(View.VISIBLE);
                fabcam.setVisibility(View.VISIBLE);
            }
            catch(Exception ex)
            {
                Toast.makeText(getActivity(), "Image Capture Failed " + ex.getMessage(), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getActivity(), "Image Capture Failed", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Builds the JSON the page shows for the current customer from local "FKTP" rows, whose column
     * 10 holds a serialized mvitem with the ID number, name and photo path in slots 2 to 4. Every
     * row writes the same three keys, so the last row wins, and with no rows the result is "{}". A
     * row that fails to parse is logged and skipped.
     */
    public String ktpData() {
        mvitem amvitem;
        JSONObject aJsonObj  = new JSONObject();
        Cursor acur = config.transAdapter.getListFotocust("FKTP",config.cust.get_IdCust());
        if (acur!= null) {
            // On an empty cursor, moveToFirst leaves isAfterLast true, so the loop body never
            // runs.
            acur.moveToFirst();
            while (!acur.isAfterLast()) {
                if (acur.getColumnName(10)!= null) {
                    try {
                        amvitem = new mvitem();
                        amvitem.SetData(acur.getString(10));
                        aJsonObj.put("ktp",amvitem.GetData(2));
                        aJsonObj.put("nama",amvitem.GetData(3));
                        aJsonObj.put("foto", "file://"+amvitem.GetData(4));
                   } catch (Exception e) {
                        Log.d("msafe2017", e.getMessage());
                    }
                }
                acur.moveToNext();
            }
            acur.close();
        }
        return aJsonObj.toString();
    }

    public void SaveKtpCustomer(final String idata) {
        progressDialogsave = ProgressDialog.show(getActivity(), "Proses Simpan" , "Harap Tunggu...");
        progressDialogsave.show();
        progressDialogsave.setCancelable(false);
        progressDialogsave.setCanceledOnTouchOutside(false);
        new Thread(new Runnable() { public void run() { try

        {
            mvitem amvitem = new mvitem();
            // Slots 1 to 4 hold customer id, ID number, name and plain file path; Contents()
            // serializes them for the service and for the local row that ktpData reads back.
            amvitem.SetData(1,config.cust.get_IdCust());
            JSONObject ajsonobj = new JSONObject(idata);
            amvitem.SetData(2,ajsonobj.getString("ktp"));
            amvitem.SetData(3,ajsonobj.getString("nama"));
            String apath = ajsonobj.getString("foto");
            // Strips the URI prefix so both File and the local record get a plain filesystem path.
            apath = (apath != null)? apath.replace("file://",""):"";
            amvitem.SetData(4,apath);
            Save_SP_MV aspget = new Save_SP_MV();
            aspget.save_sp(config.serverdb, config.myuser.get_sID(), "", amvitem.Contents(), "1",
                    "SD.MSAFE_Save", "SD", "KTP");
            String aErrmsg = aspget.getIErrMsg();
            // A null error message from the service means the record was accepted; only then is
            // the photo uploaded.
            if (aErrmsg == null) {
                String aDispmsg = aspget.get_DispMsg();
                String aId = aspget.getIHasil();
                String ahasil =sendFoto(apath);
                // sendFoto returns an empty string on success and a message otherwise.
                if (ahasil.equals("")) {
                    // The local row keeps the id returned by the service and the photo path;
                    // ktpData reads this row back later.
                    config.transAdapter.createTrans("FKTP", config.cust.get_IdCust(),
                            config.myDSR.get_noDSR(), "",
                            aId, apath, "", "", "",
                            amvitem.Contents(), "");
                    config.custAdapter.UpdateCustFlag(config.cust.get_IdCust(), "1");
                    final  String finalADispmsg;
                    finalADispmsg= aDispmsg;
                    progressDialogsave.dismiss();
                    // View changes must run on the main thread, so the worker posts them; on
                    // success the page returns to form 0 and the camera and save buttons are
                    // hidden.
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            Alert(finalADispmsg,"SUKSES !!");
                            myWebView.loadUrl("javascript:displayForm(0);");
                            fabsave.setVisibility(View.GONE);
                            fabcam.setVisibility(View.GONE);
                        }
                    });
                } else {
                    // Here the service has already accepted the record, but no local row is
                    // written and the customer is not flagged; camera and save stay visible for
                    // another try.
                    final String ahasil1;
                    ahasil1 = ahasil;
                    progressDialogsave.dismiss();
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            Alert(ahasil1,"PERINGATAN !!");
                            fabcam.setVisibility(View.VISIBLE);
                            fabsave.setVisibility(View.VISIBLE);
                        }
                    });
                }
            } else {
                final String finalAErrmsg;
                String aErrmsg1 = aspget.getIErrMsg();
                finalAErrmsg = aErrmsg1;
                progressDialogsave.dismiss();
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        Alert(finalAErrmsg,"PERINGATAN !!");
                        fabcam.setVisibility(View.VISIBLE);
                        fabsave.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
        catch (final Exception e)
        {
            // Any exception on the worker, including bad JSON from the page or a network failure,
            // ends here; the add button is hidden and save is shown again.
            progressDialogsave.dismiss();
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Alert(e.toString(),"PERINGATAN !!");
                    fab.setVisibility(View.GONE);
                    fabsave.setVisibility(View.VISIBLE);
                }
            });
        }
    } }).start();
    }
    /**
     * Uploads the file to the "ktp" directory in binary mode. It returns "" on success; a message
     * tagged "0" means connecting worked but the store failed, and one tagged "1" means the
     * connection or setup step failed.
     */
    public  String sendFoto(String iFile) {
        String aErr = "";
        SimpleFTP ftp = new SimpleFTP();
        try {
            ftp.connect(config.FtpKtp, config.FtpPort, "ftpuser", "FTP_PASSWORD");
            ftp.bin();
            ftp.cwd("ktp");
            try
            {
                ftp.stor(new File(iFile));
            }
            catch (Exception exx)
            {
                aErr = "Error saat ftp 0 " + exx.toString();
            }
            // Disconnect runs whether or not the store succeeded, because the store error is
            // caught just above.
            ftp.disconnect();
        } catch (Exception ex) {
            aErr = "Error saat ftp 1 " + ex.toString();
            try {
                // A failure while disconnecting is ignored so the first error message is the one
                // returned.
                ftp.disconnect();
            } catch (Exception exx) {
            }
        }
        return aErr;
    }
    public void Backpress()
    {
        // Back key asks the page for its navigation state; the result arrives via runBackpress.
        // Back is consumed on down and up; every other key goes on to the page.
        myWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                String api = "";
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK))
                {
                    // "up19" means API 19 or later, where evaluateJavascript returns the page's
                    // answer directly; "down19" tells the page to reply through
                    // receiveStringBackpress, because loadUrl cannot return a value.
                    api = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? "up19" : "down19";
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // The callback gets the result JSON-encoded, so a numeric 1 from
                        // getNavigation arrives as the string "1".
                        myWebView.evaluateJavascript("(function() { return getNavigation('"+api+"'); })();", new ValueCallback<String>(){
                            @Override
                            public void onReceiveValue(String s) {
                                runBackpress(s);
                            }
                        });
                    }
                    else
                    {
                        myWebView.loadUrl("javascript:getNavigation('"+api+"');");
                    }
                }
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
    }
    /**
     * "0" closes the host activity. "1" navigates the page back and shows only the add button. Any
     * other value navigates back, hides add and shows save, leaving the camera button unchanged. A
     * null value throws.
     */
    public void runBackpress(String s)
    {
        if (!s.equals("0")){
            if (s.equals("1")) {
                myWebView.loadUrl("javascript:backNavigation()");
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        fab.setVisibility(View.VISIBLE);
                        fabsave.setVisibility(View.GONE);
                        fabcam.setVisibility(View.GONE);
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
        {
            getActivity().finish();
        }
    }
    /**
     * Builds a dialog that only its OK button can close; callers on worker threads post it to the
     * UI thread.
     */
    private void Alert(final String msg,final String ket){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle(ket);
        alertDialog.setMessage(msg);
        alertDialog.setIcon(R.drawable.msafelo);
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }
    /**
     * WebView calls these bridge methods on a thread other than the UI thread, so each one that
     * changes views posts its work with runOnUiThread.
     */
    public class WebAppInterface {
        Context mContext;
        WebAppInterface(Context c) {
            mContext = c;
        }
        @JavascriptInterface
        public String onGetKtpCustomer() {
            final String adata = ktpData();
            // A non-empty result that is not "{}" means a record already exists, so the add button
            // is hidden.
            if ((!adata.equals("")) && (!adata.equals("{}")))
            {
              getActivity().runOnUiThread(new Runnable() {
                  public void run() {
                      fab.setVisibility(View.GONE);
                  }
              });
            }
            return adata;
        }
        @JavascriptInterface
        public void onSaveKtpCustomer(final String idata)
        {
            // SaveKtpCustomer is posted to the UI thread because it creates the progress dialog
            // there before starting its own worker.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    SaveKtpCustomer(idata);
                }
            });
        }
        @JavascriptInterface
        public void receiveStringBackpress(final String value)
        {
            // This is the pre-API-19 path, where the page's reply to getNavigation comes back
            // through here.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    runBackpress(value);
                }
            });
        }
        @JavascriptInterface
        public void floatingBtn() {
            getActivity().runOnUiThread(new Runnable() {
            public void run() {
                fab.setVisibility(View.VISIBLE);
            }
         });
        }
        @JavascriptInterface
        public void vibrate() {
           // Unlike the other bridge methods, this vibrates straight from the bridge thread
           // without posting to the UI thread.
           getar();
        }
      }
    }
