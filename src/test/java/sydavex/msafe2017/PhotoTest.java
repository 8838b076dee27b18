/*
 * Exercises the customer photo and KTP screens through the camera. takePhoto presses add and
 * camera, checks that the capture intent targets config.myPhotoPath, writes JPEG bytes there and
 * replays the camera result. A customer photo is saved as an FCUST trans row with ket 0, which
 * turns to 1 only after a sync sends its server record and FTP upload; a refused sync and a failed
 * upload both leave it at 0. The KTP is saved to the service directly, and its FKTP row appears
 * only after its photo's upload works. click waits for a button to become visible before pressing
 * it.
 */
package sydavex.msafe2017;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sydavex.msafe2017.StandIns.bridge;
import static sydavex.msafe2017.StandIns.call;
import static sydavex.msafe2017.StandIns.ftp;
import static sydavex.msafe2017.StandIns.open;
import static sydavex.msafe2017.StandIns.rows;
import static sydavex.msafe2017.StandIns.waitFor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import sydavex.msafe2017.clsumum.config;
import sydavex.msafe2017.fragment.FotoCust;
import sydavex.msafe2017.fragment.KtpCustomer;

/** Customer photos (taken, kept locally, synced later) and the KTP saved online, both with the camera. */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
    /**
     * The array starts with the JPEG start marker FF D8 and ends with the end marker FF D9, with a
     * few ASCII bytes between. Uploaded copies are compared against this same array.
     */
    private static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, 'f', 'o', 't', 'o', (byte) 0xFF, (byte) 0xD9};

    @Before
    public void reset() {
        StandIns.reset();
    }

    @Test
    public void aPhotoTakenIsKeptLocallyThenSyncedToTheServiceAndFtp() throws Exception {
        FotoCust afoto = open("budi", "1001", FotoCust.class);
        File aphoto = takePhoto(afoto);

        click(afoto, R.id.fabsave);
        StandIns.answer(afoto, "\"\"");
        // An empty page value is refused with a type 1 notification.
        assertEquals("javascript:showNotification('Data Tidak Boleh Kosong !!!',1);", lastUrl(afoto));
        click(afoto, R.id.fabsave);
        // The page's value is three parts joined by ~: the document number New, the photo's file
        // URL and the note.
        StandIns.answer(afoto, "\"New~file://" + aphoto + "~Depan Customer\"");
        // The row is written off the main thread, so the test waits for it.
        waitFor(() -> rows("trans", "sook=? and ket=?", "FCUST", "0") == 1);
        // Before a sync the row has no idfoto yet, and its status is the pending text.
        assertEquals("|file://" + aphoto + "|Depan Customer|(Belum Upload)", list(afoto));

        // a second photo with a note typed freely (the camera names its files by the second)
        Thread.sleep(1000);
        File ashelf = takePhoto(afoto);
        byte[] ashelfbytes = "etalase".getBytes("UTF-8");
        // The second photo gets its own bytes, so later checks can tell the two files apart.
        Files.write(ashelf.toPath(), ashelfbytes);
        click(afoto, R.id.fabsave);
        StandIns.answer(afoto, "\"New~file://" + ashelf + "~Etalase\"");
        waitFor(() -> rows("trans", "sook=? and ket=?", "FCUST", "0") == 2);

        // a refused sync keeps the photos pending
        String aserverdb = config.serverdb;
        // The service refuses this database name, so the sync fails before any upload. The
        // original value is restored afterwards.
        config.serverdb = "BDG01";
        click(afoto, R.id.fabsync);
        // The sync ends once its progress dialog is gone and the refusal is shown as a type 2
        // notification.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()
                && lastUrl(afoto).equals("javascript:showNotification('Database BDG01 tidak dikenal',2);"));
        config.serverdb = aserverdb;
        assertEquals(2, rows("trans", "sook=? and ket=?", "FCUST", "0"));
        // No file reached the FTP folder.
        assertFalse(ftp().file("msafe", aphoto.getName()).exists());

        // back from the list (the page answers on the bridge's thread) offers the sync; with the
        // FTP folder gone the upload fails, and the photos stay pending and on the device
        File afolder = ftp().file("msafe", "x").getParentFile();
        File aoff = new File(afolder.getParentFile(), "msafe-off");
        assertTrue(afolder.renameTo(aoff));
        // The back answer comes on a thread other than main, as it would from the page.
        StandIns.callOffMain(bridge(afoto), "receiveStringBackpress", "0");
        // Pressing OK on this alert starts the sync of the two pending photos.
        assertEquals("PERINGATAN|Terdapat 2 data belum di sync, sync sekarang?", alert());
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(aoff.renameTo(afolder));
        // The URL is passed as the failure message so a mismatch shows it.
        assertTrue(lastUrl(afoto), lastUrl(afoto).startsWith("javascript:showNotification(\"Error saat ftp 1 "));
        assertEquals(2, rows("trans", "sook=? and ket=?", "FCUST", "0"));
        assertTrue(aphoto.exists() && ashelf.exists());

        click(afoto, R.id.fabsync);
        // With the folder back, a second sync marks both rows synced.
        waitFor(() -> rows("trans", "sook=? and ket=?", "FCUST", "1") == 2);
        // the failed upload's server records came first
        String[] asaved = StandIns.service().docs("SD.MSAFE_Save").get("FOTOCUST00003").split("\u00fe");
        assertEquals("1703001|1001|Depan Customer|" + aphoto, asaved[0] + "|" + asaved[1] + "|" + asaved[4] + "|" + asaved[5]);
        assertArrayEquals(JPEG, Files.readAllBytes(ftp().file("msafe", aphoto.getName()).toPath()));
        // only the front photo becomes the customer's photo, here and on the server
        assertArrayEquals(JPEG, Files.readAllBytes(ftp().file("msafe", "1001.jpg").toPath()));
        // The local copy of the customer's photo is written beside the taken photo as 1001.jpg.
        assertArrayEquals(JPEG, Files.readAllBytes(new File(aphoto.getParentFile(), "1001.jpg").toPath()));
        assertEquals("FOTOCUST00003|file://" + aphoto + "|Depan Customer|\nFOTOCUST00004|file://" + ashelf + "|Etalase|",
                list(afoto));
        // the second photo's row still shows its own photo
        assertArrayEquals(ashelfbytes, Files.readAllBytes(ashelf.toPath()));
    }

    @Test
    public void aKtpIsSavedToTheServiceAndFtpAndKeptOnlyWhenItsPhotoArrived() throws Exception {
        KtpCustomer aktp = open("budi", "1001", KtpCustomer.class);
        Object abridge = bridge(aktp);
        // Before any save the bridge answers an empty object.
        assertEquals("{}", call(abridge, "onGetKtpCustomer"));
        call(abridge, "floatingBtn");
        File aphoto = takePhoto(aktp);
        click(aktp, R.id.fabsave);
        // The save button asks the page for its data with GetDataSave. The test then calls
        // onSaveKtpCustomer itself, as the page would.
        assertEquals("javascript:GetDataSave();", lastUrl(aktp));

        // The photo path points nowhere, so the FTP step fails.
        call(abridge, "onSaveKtpCustomer", "{\"ktp\":\"3175012345670001\",\"nama\":\"Joko Santoso\",\"foto\":\"file:///nowhere/ktp.jpg\"}");
        String afail = alert();
        // Only the first 30 characters are compared, and Math.min guards a shorter text.
        assertEquals("PERINGATAN !!|Error saat ftp 0", afail.substring(0, Math.min(afail.length(), 30)));
        // No FKTP row is written after the failed upload.
        assertEquals(0, rows("trans", "sook=?", "FKTP"));

        call(abridge, "onSaveKtpCustomer", "{\"ktp\":\"3175012345670001\",\"nama\":\"Joko Santoso\",\"foto\":\"file://" + aphoto + "\"}");
        assertEquals("SUKSES !!|Dokumen Pembayaran di Simpan di Nomor KTP00002", alert());
        assertEquals(1, rows("trans", "sook=? and idcust=?", "FKTP", "1001"));
        // The service document holds customer, KTP number, name and local path, joined by char
        // 254.
        assertEquals("1001\u00fe3175012345670001\u00feJoko Santoso\u00fe" + aphoto,
                StandIns.service().docs("SD.MSAFE_Save").get("KTP00002"));
        // The photo is uploaded to the ktp folder under its own file name.
        assertArrayEquals(JPEG, Files.readAllBytes(ftp().file("ktp", aphoto.getName()).toPath()));
        // After the save, onGetKtpCustomer returns the stored KTP fields.
        JSONObject ashown = new JSONObject((String) call(abridge, "onGetKtpCustomer"));
        assertEquals("3175012345670001|Joko Santoso|file://" + aphoto,
                ashown.getString("ktp") + "|" + ashown.getString("nama") + "|" + ashown.getString("foto"));
    }

    /** Add, camera: the camera intent writes to config.myPhotoPath; its result is given as the camera would. */
    private static File takePhoto(Fragment iScreen) throws Exception {
        click(iScreen, R.id.fab);
        click(iScreen, R.id.fabcam);
        Intent acamera = shadowOf(iScreen.getActivity()).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, acamera.getAction());
        // The screen chooses the photo path before starting the camera, and the intent must carry
        // that same file as EXTRA_OUTPUT.
        File aphoto = new File(config.myPhotoPath.get_path());
        assertEquals(Uri.fromFile(aphoto), acamera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        Files.write(aphoto.toPath(), JPEG);
        // 11111 is the request code the screen handles. The data is null because the picture is
        // already at the output path.
        iScreen.onActivityResult(11111, Activity.RESULT_OK, null);
        // The result hands the photo's file URL to the page and shows the save button.
        assertEquals("javascript:setPathImage('file://" + aphoto + "');", lastUrl(iScreen));
        assertEquals(View.VISIBLE, iScreen.getView().findViewById(R.id.fabsave).getVisibility());
        return aphoto;
    }

    private static void click(Fragment iScreen, int iFab) {
        View afab = iScreen.getView().findViewById(iFab);
        // Blocks until the button is visible, then presses it.
        waitFor(() -> afab.getVisibility() == View.VISIBLE);
        afab.performClick();
    }

    private static String lastUrl(Fragment iScreen) {
        return shadowOf(StandIns.web(iScreen)).getLastLoadedUrl();
    }

    /** The photos listed, a line each: "idfoto|path|ket|statupdate". */
    private static String list(FotoCust iScreen) throws Exception {
        JSONArray afotos = new JSONObject((String) call(bridge(iScreen), "sendListFotoCust")).getJSONArray("foto");
        StringBuilder aout = new StringBuilder();
        for (int i = 0; i < afotos.length(); i++) {
            JSONObject f = afotos.getJSONObject(i);
            // idfoto and statupdate are read as strings, so an empty idfoto shows as nothing
            // between the bars.
            aout.append(i > 0 ? "\n" : "").append(f.getString("idfoto")).append('|').append(f.getString("path"))
                    .append('|').append(f.getString("ket")).append('|').append(f.getString("statupdate"));
        }
        return aout.toString();
    }

    /** Waits for the screen's alert, presses OK; "title|message". */
    private static String alert() {
        // Only a showing support AlertDialog counts, so other dialogs that are still showing, such
        // as progress ones, are passed over.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog adialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The title uses the appcompat alertTitle view and the message uses the platform message
        // view.
        String atext = ((TextView) adialog.findViewById(R.id.alertTitle)).getText() + "|" + ((TextView) adialog.findViewById(android.R.id.message)).getText();
        adialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return atext;
    }
}
