/*
 * Lets a user photograph a customer with a note in a local HTML page, store each record in a local
 * table, and later push pending records to a server and their image files over FTP. The page and
 * Java talk both ways. Java calls page functions through loadUrl or evaluateJavascript, and the
 * page calls back through the "JSIAndroid" interface to list, save, navigate, hide buttons or
 * vibrate. Four floating buttons are shown and hidden to step through create, capture, save and
 * sync. Saving and syncing run on worker threads and post back to the UI thread; a record travels
 * as an mvitem whose slot 5 is the note and slot 6 the image path.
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
import android.os.Environment;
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
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jibble.simpleftp.SimpleFTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sydavex.msafe2017.R;
import sydavex.msafe2017.clsumum.config;
import sydavex.msafe2017.clsumum.mvitem;
import sydavex.msafe2017.webservice.Save_SP_MV;

/**
 * Uses dispatchTakePictureIntent, addPhotoToGallery and callBroadCast from CameraTaken; the path
 * of a captured photo is read back from config.myPhotoPath.
 */
public class FotoCust extends CameraTaken {
    private WebView myWebView;
    private String bitmap;
    FloatingActionButton fab;
    FloatingActionButton fabsync;
    FloatingActionButton fabcam;
    FloatingActionButton fabsave;
    /**
     * Created by sync and dismissed from its worker thread once the pending loop ends or fails.
     */
    ProgressDialog progressDialogsave;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fotocust, container, false);
    }

    /**
     * onActivityResult acts only on results carrying this request code.
     */
    static final int REQUEST_TAKE_PHOTO = 11111;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, so getView() returns the inflated fotocust layout that every
        // findViewById below depends on.
        super.onActivityCreated(savedInstanceState);
        //buka webview
        myWebView = (WebView) getView().findViewById(R.id.webview);
        //matikan long click
        myWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        //enable javascript
        myWebView.getSettings().setJavaScriptEnabled(true);
        //inisiasi java interface
        this.myWebView.addJavascriptInterface(new WebAppInterface(getActivity()), "JSIAndroid");
        //load html file
        myWebView.loadUrl("file:///android_asset/Html/foto-customer.html");
        //onbackpress
        this.Backpress();

        //button create new foto
        fab = (FloatingActionButton) getView().findViewById(R.id.fab);
        fab.setVisibility(View.VISIBLE);
        fab.setImageResource(android.R.drawable.ic_menu_add);
        // fabsync and fabcam are assigned further down; this listener reads them only when
        // clicked, after onActivityCreated has finished.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myWebView.loadUrl("javascript:displayCreateFotoCust()");
                fab.setVisibility(View.GONE);
                fabsync.setVisibility(View.GONE);
                fabcam.setVisibility(View.VISIBLE);
            }
        });

        //button sync data nya ke server
        fabsync = (FloatingActionButton) getView().findViewById(R.id.fabsync);
        fabsync.setVisibility(View.VISIBLE);
        fabsync.setImageResource(android.R.drawable.ic_menu_upload);
        fabsync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sync();
            }
        });

        //button ambil foto
        fabcam = (FloatingActionButton) getView().findViewById(R.id.fabcam);
        fabcam.setVisibility(View.GONE);
        fabcam.setImageResource(android.R.drawable.ic_menu_camera);
        fabcam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dispatchTakePictureIntent();
                fabcam.setVisibility(View.VISIBLE);
                fab.setVisibility(View.GONE);
                fabsync.setVisibility(View.GONE);
            }
        });

        //button simpan foto ke form webview
        fabsave = (FloatingActionButton) getView().findViewById(R.id.fabsave);
        fabsave.setVisibility(View.GONE);
        fabsave.setImageResource(android.R.drawable.ic_menu_save);
        fabsave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // "up19" tells the page its return value is read here through evaluateJavascript
                // (API 19 and up). Below that, loadUrl discards any result, so the only way back
                // is the JSIAndroid interface, where receiveStringFC applies the same empty check
                // before save.
                String api = "up19";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    myWebView.evaluateJavascript("(function() { return saveFotoCust('" + api + "'); })();", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {

                            String s1 = s.replace("\"", "");
                            if (!s1.equals("")) {
                                save(s1);
                            } else {
                                // On an empty result the form stays open, with save and camera
                                // still offered and create hidden.
                                myWebView.loadUrl("javascript:showNotification('Data Tidak Boleh Kosong !!!',1);");
                                fabsave.setVisibility(View.VISIBLE);
                                fabcam.setVisibility(View.VISIBLE);
                                fab.setVisibility(View.GONE);
                            }
                        }
                    });
                } else {
                    api = "down19";
                    myWebView.loadUrl("javascript:saveFotoCust('" + api + "');");

                }

            }
        });
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // A cancelled capture falls into the else branch and shows the same failure toast as a
        // wrong request code.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            try {
                addPhotoToGallery();
                bitmap = "file://" + config.myPhotoPath.get_path();
                myWebView.loadUrl("javascript:setPathImage('" + bitmap + "');");
                fabsave.setVisibility(View.VISIBLE);
                fab.setVisibility(View.GONE);
                fabcam.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                Toast.makeText(getActivity(), "Image Capture Failed " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getActivity(), "Image Capture Failed", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the current customer's FCUST rows and returns
     * {"foto":[{idfoto,path,ket,statupdate},...]}, taking the id from column 5, the serialized
     * mvitem from column 10 and the upload flag from column 11. With a null cursor the array is
     * simply empty.
     */
    public JSONObject CursortoJSON() {
        Cursor acur = config.transAdapter.getListFotocust("FCUST", config.cust.get_IdCust());
        JSONObject oArraySync = new JSONObject();
        JSONArray jArraySync = new JSONArray();
        //convert jsonobject
        if (acur != null) {
            for (acur.moveToFirst(); !acur.isAfterLast(); acur.moveToNext()) {
                JSONObject rowObject = new JSONObject();
                if (acur.getColumnName(10) != null) {
                    try {
                        rowObject.put("idfoto", acur.getString(5));
                        mvitem amvitem = new mvitem();
                        amvitem.SetData(acur.getString(10));
                        rowObject.put("path", "file://" + amvitem.GetData(6));
                        rowObject.put("ket", amvitem.GetData(5));

                        // Column 11 holding "0" marks a row not yet uploaded, shown as "(Belum
                        // Upload)"; any other value gives an empty label.
                        if (acur.getString(11).equals("0")) {
                            rowObject.put("statupdate", "(Belum Upload)");
                        } else {
                            rowObject.put("statupdate", "");
                        }
                    } catch (Exception ex) {
                        Log.d("msafe2017", ex.getMessage());
                    }
                }
                // A row that throws is logged and its partly filled object is still added, so the
                // array keeps one entry per cursor row.
                jArraySync.put(rowObject);
            }
            acur.close();
        }
        try {
            oArraySync.put("foto", jArraySync);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return oArraySync;
    }

    public void save(final String s) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    String[] separated = s.split("~");
                    String aId = separated[0];
                    String aPath = separated[1];
                    String aNote = "";
                    if (separated.length > 2) {
                        aNote = separated[2];
                    }
                    mvitem amvitem = new mvitem();
                    // "New" means no existing record, so slot 10 stays unset.
                    if (!aId.equals("New")) {
                        amvitem.SetData(10, aId);
                    }
                    amvitem.SetData(1, config.myDSR.get_noDSR());
                    amvitem.SetData(2, config.cust.get_IdCust());
                    amvitem.SetData(3, config.Tahun());
                    amvitem.SetData(4, config.JamSekarang());
                    amvitem.SetData(5, aNote);
                    String path = "";
                    if (aPath != null) {
                        path = aPath.replace("file://", "");
                    }
                    amvitem.SetData(6, path);
                    amvitem.SetData(7, String.valueOf(0));
                    amvitem.SetData(8, String.valueOf(config.latt));
                    amvitem.SetData(9, String.valueOf(config.longi));

                    String aHasil = "";
                    String amv = amvitem.Contents();
                    //data belum di sync savenya di sqlite aj
                    config.transAdapter.createTrans("FCUST", config.cust.get_IdCust(), config.myDSR.get_noDSR(), "", aHasil, aPath, "", "", "", amv, "0");

                    // this will run in the main thread
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            myWebView.loadUrl("javascript:displayForm(0);");
                            fab.setVisibility(View.VISIBLE);
                            fabsync.setVisibility(View.VISIBLE);
                            fabsave.setVisibility(View.GONE);
                            fabcam.setVisibility(View.GONE);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public void sync() {
        // ProgressDialog.show already displays the dialog; making it non-cancelable keeps the user
        // on this screen while the worker thread runs.
        progressDialogsave = ProgressDialog.show(getActivity(),
                "Proses sync data", "Harap Tunggu...");
        progressDialogsave.show();
        progressDialogsave.setCancelable(false);
        progressDialogsave.setCanceledOnTouchOutside(false);

        //cursor pending
        new Thread(new Runnable() {
            public void run() {
                try {
                    String aact = "";
                    String aHasil;
                    // aId is fixed to "New", so aact is always "1" and every pending row is sent
                    // as a new record; the amv built here is replaced by each row's own value.
                    aHasil = "New";
                    String aId = aHasil;
                    mvitem amvitem = new mvitem();
                    if (!aId.equals("New")) {
                        aact = "2";
                        amvitem.SetData(10, aId); //tidak narik dari sqlite
                    } else {
                        aact = "1";
                    }
                    String amv = amvitem.Contents();

                    //proses pending to server
                    Cursor acur = config.transAdapter.getListPendingFotocust();
                    if (acur != null) {
                        for (acur.moveToFirst(); !acur.isAfterLast(); acur.moveToNext()) {
                            // Column 0 is the local row id, later used to mark the row as sent.
                            amv = acur.getString(10); //rowindex ke10 nya adalah mv
                            String aidsqlite = acur.getString(0);
                            mvitem cmvitem = new mvitem();
                            cmvitem.SetData(amv);
                            String aNote = cmvitem.GetData(5);
                            String aPath = cmvitem.GetData(6);
                            String path = "";
                            if (aPath != null) {
                                path = aPath.replace("file://", "");
                            }
                            // The server call runs synchronously on this worker thread; a null
                            // error message from it means the record was accepted.
                            Save_SP_MV aspget = new Save_SP_MV();
                            aspget.save_sp(config.serverdb, config.myuser.get_sID(), aId, amv, aact,
                                    "SD.MSAFE_Save", "SD", "FOTOCUST");
                            String aErrmsg = aspget.getIErrMsg();
                            if (aErrmsg == null) {
                                aHasil = aspget.getIHasil();
                                String aDispmsg = aspget.get_DispMsg();
                                // For a new record the server number is cut out of the display
                                // message, e.g. "Dokumen Pembayaran di Simpan di Nomor 123" leaves
                                // aHasil "123".
                                if (aHasil.equals("New")) {
                                    aHasil = aDispmsg.replace("Dokumen Pembayaran di Simpan di Nomor ", "");
                                }
                                //send ftp; a failed upload leaves the row pending and says why
                                final String aFtpErr = sendFoto(path);
                                if (!aFtpErr.equals("")) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            // JSONObject.quote turns the error text into a quoted,
                                            // escaped JavaScript string, so quotes inside an
                                            // exception message cannot break the call.
                                            myWebView.loadUrl("javascript:showNotification(" + JSONObject.quote(aFtpErr) + ",2);");
                                            fab.setVisibility(View.GONE);
                                            fabsave.setVisibility(View.VISIBLE);
                                        }
                                    });
                                    continue;
                                }

                                //remove & copy
                                if (aNote.equals("Depan Customer")) {
                                    File from = new File(path);
                                    File to = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/mSafe2017/" + config.cust.get_IdCust() + ".jpg");
                                    copy(from, to);
                                }
                                // Sets the local row to status "1" with the server number, taking
                                // it out of the pending list.
                                if (aact.equals("1")) {
                                    config.transAdapter.UpdateStatfoto(aidsqlite, "1", aHasil);
                                }
                                //update flag cust di local
                                config.custAdapter.UpdateCustFlag(config.cust.get_IdCust(), "1");
                                //Sukses Proses Data
                                final String finalADispmsg = aDispmsg;
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        myWebView.loadUrl("javascript:showNotification('" + finalADispmsg + "',0);");
                                        myWebView.loadUrl("javascript:displayForm(0);");
                                        fab.setVisibility(View.VISIBLE);
                                        fabsave.setVisibility(View.GONE);
                                        fabcam.setVisibility(View.GONE);
                                    }
                                });
                            } else {
                                //Error Proses Data
                                final String finalAErrmsg = aErrmsg;
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        myWebView.loadUrl("javascript:showNotification('" + finalAErrmsg + "',2);");
                                        fab.setVisibility(View.GONE);
                                        fabsave.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        }
                        acur.close();
                    }
                    progressDialogsave.dismiss();
                } catch (final Exception e) {
                    e.printStackTrace();
                    progressDialogsave.dismiss();
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            myWebView.loadUrl("javascript:showNotification('" + e.toString() + "',2);");
                            fab.setVisibility(View.GONE);
                            fabsave.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Returns "" on success. A "0" message means the connection worked but storing the file
     * failed. A "1" message means connecting or changing directory failed; the connection is then
     * closed in the catch.
     */
    public String sendFoto(String iFile) {
        // Connects to config.FtpFoto on config.FtpPort, changes into "msafe" and stores the given
        // local file.
        String aErr = "";
        SimpleFTP ftp = new SimpleFTP();
        try {
            ftp.connect(config.FtpFoto, config.FtpPort, "FTP_USER", "FTP_PASSWORD");
            // Binary mode keeps the JPEG bytes from being altered by ASCII line-ending
            // translation.
            ftp.bin();
            ftp.cwd("msafe");
            try {
                ftp.stor(new File(iFile));
            } catch (Exception ex) {
                aErr = "Error saat ftp 0 " + ex.toString();
            }
            // Reached even when stor fails, because that failure is caught by the inner block, so
            // the connection is closed either way.
            ftp.disconnect();
        } catch (Exception ex) {
            aErr = "Error saat ftp 1 " + ex.toString();
            try {
                ftp.disconnect();
            } catch (Exception exx) {
            }
        }
        return aErr;
    }

    /**
     * Copies src to dst in 1 KB chunks, uploads dst, deletes src and requests a gallery scan. read
     * returns -1 at end of stream, which stops the loop.
     */
    public void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                //send to ftp
                sendFoto(dst.toString());
                //remove file
                src.delete();
                //galery scann
                callBroadCast();
            } finally {
                // The output stream closes before the input stream; if opening dst throws, the
                // outer finally still closes the input.
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * @function Back press
     */
    public void Backpress() {
        myWebView.setOnKeyListener(new View.OnKeyListener() {

            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back is consumed on down and up; every other key goes on to the page.
                // Back is handled only on ACTION_DOWN, so one press does not run twice.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {

                    // Same "up19"/"down19" split as the save button: on API 19 and up the
                    // getNavigation result arrives in the callback, below that through
                    // receiveStringBackpress.
                    String api = "up19";
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        myWebView.evaluateJavascript("(function() { return getNavigation('" + api + "'); })();", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                                runBackpress(s);
                            }
                        });
                    } else {
                        api = "down19";
                        myWebView.loadUrl("javascript:getNavigation('" + api + "');");
                    }

                }
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
    }

    /**
     * "0" means the page is at its top level: pending rows are checked and the activity may close.
     * "1" goes back and brings back create and sync; any other value goes back and shows save. s
     * is compared as given with no quote stripping, so it matches only as bare text.
     */
    public void runBackpress(String s){
        if (!s.equals("0")) {
            if (s.equals("1")) {
                myWebView.loadUrl("javascript:backNavigation()");
                // runOnUiThread runs the block at once when already on the UI thread, as it is
                // from both callers.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        fab.setVisibility(View.VISIBLE);
                        fabsync.setVisibility(View.VISIBLE);
                        fabsave.setVisibility(View.GONE);
                    }
                });
            } else {
                myWebView.loadUrl("javascript:backNavigation()");
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        fab.setVisibility(View.GONE);
                        fabsync.setVisibility(View.GONE);
                        fabsave.setVisibility(View.VISIBLE);
                    }
                });
            }
        } else {
            // With a null cursor nothing follows, so the back press neither prompts nor closes the
            // activity.
            Cursor acur = config.transAdapter.getListPendingFotocust();
            if (acur != null) {
                int apending = acur.getCount();
                acur.close();
                if (apending > 0) {
                    AlertDialog.Builder alertDialog
                            = new AlertDialog.Builder(getActivity());

                    // Setting Dialog Title
                    alertDialog.setTitle("PERINGATAN");

                    // Setting Dialog Message
                    alertDialog.setMessage("Terdapat " + String.valueOf(apending) + " data belum di sync, sync sekarang?");

                    alertDialog.setIcon(R.drawable.msafelo);
                    alertDialog.setCancelable(false);

                    // Setting Positive "OK" Button
                    alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            sync();
                        }
                    });

                    // Setting Negative "NO" Button
                    alertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // NO closes the activity and leaves the pending rows in the local
                            // table.
                            getActivity().finish();
                        }
                    });

                    // Showing Alert Message
                    alertDialog.show();
                } else {
                    getActivity().finish();
                }
            }
        }
    }

    /**
     * @class Interface
     */
    public class WebAppInterface {
        Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        WebAppInterface(Context c) {
            mContext = c;
        }

        /**
         * Send foto list
         */
        @JavascriptInterface
        public String sendListFotoCust() {
            // JavascriptInterface methods run on the WebView's bridge thread, so this database
            // query and JSON build happen off the UI thread and return the JSON text to the page.
            return CursortoJSON().toString();
        }

        /**
         * Receive foto data
         */
        @JavascriptInterface
        public void receiveStringFC(final String value) {
            // Does the same empty check as the save button callback, but leaves the buttons as
            // they are.
            if (!value.equals("")) {
                save(value);
            } else {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        myWebView.loadUrl("javascript:showNotification('Data Tidak Boleh Kosong !!! \nPastikan Anda Telah Mengisi Produk',1);");
                    }
                });
            }
        }

        @JavascriptInterface
        public void receiveStringBackpress(final String value) {
            // runBackpress touches views and builds dialogs, so the call moves from the bridge
            // thread to the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    runBackpress(value);
                }
            });
        }

        @JavascriptInterface
        public void floatingBtn(){
            // Hides camera, create and sync, leaving fabsave in whatever state it had.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    fabcam.setVisibility(View.GONE);
                    fab.setVisibility(View.GONE);
                    fabsync.setVisibility(View.GONE);
                }
            });
        }

        /**
         * Vibrates for 100 ms; Vibrator needs the VIBRATE permission in the app manifest.
         */
        @JavascriptInterface
        public void vibrate() {
            // Get instance of Vibrator from current Context
            Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrate for 100 milliseconds
            v.vibrate(100);
        }
    }
}
