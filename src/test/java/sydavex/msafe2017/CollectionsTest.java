/*
 * Robolectric tests for cash and giro collection fill the CASH and GIRO templates as page values
 * and reuse the save, delete, settle, field and lastUrl helpers from OrdersTest. They check, field
 * by field, the documents the service keeps under SD.TransPay_Save. They also check the CASHCOLOK
 * and GIROCOLOK rows in the local trans table, the lists the bridge returns, and the notifications
 * loaded when a value is refused. One test repeats saves and deletes from another thread, and one
 * checks that a delete does not turn later updates into deletes.
 */
package sydavex.msafe2017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static sydavex.msafe2017.OrdersTest.delete;
import static sydavex.msafe2017.OrdersTest.field;
import static sydavex.msafe2017.OrdersTest.lastUrl;
import static sydavex.msafe2017.OrdersTest.save;
import static sydavex.msafe2017.OrdersTest.settle;
import static sydavex.msafe2017.StandIns.bridge;
import static sydavex.msafe2017.StandIns.call;
import static sydavex.msafe2017.StandIns.rows;
import static sydavex.msafe2017.StandIns.service;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

import sydavex.msafe2017.fragment.ListCashCol;
import sydavex.msafe2017.fragment.ListGiroCol;

/** Cash and giro collection, through their screens in the customer menu. */
@RunWith(RobolectricTestRunner.class)
public class CollectionsTest {
    /**
     * The format arguments are the document number ("New" for a new one), the total, and either ""
     * or a further invoice entry. The first invoice of 750000 is fully allocated with lunasi true.
     */
    static final String CASH = "{'nodok':'%s','total':'%s','keterangan':'tunai','invoice':[{'id':'INV-1702-0052',"
            + "'tanggal':'02/13/2017','jmlinv':'750000','lunasi':'true','alokasi':'750000'}%s]}";
    /**
     * A second invoice of 980000, only partly paid: 250000 is allocated with lunasi false.
     * Together with the first it makes up the 1000000 total.
     */
    static final String SECOND = ",{'id':'INV-1703-0002','tanggal':'03/01/2017','jmlinv':'980000','lunasi':'false',"
            + "'alokasi':'250000'}";
    /**
     * The format arguments are the document number and the bank. The dates tgl and tgldue go into
     * the saved record and come back in the list.
     */
    static final String GIRO = "{'nodok':'%s','jumlah':'500000','bank':'%s','nogiro':'GR-0001','ket':'',"
            + "'tgldue':'20170406','tgl':'20170306'}";

    @Before
    public void reset() {
        StandIns.reset();
    }

    @Test
    public void cashIsAllocatedToOpenInvoicesListedUpdatedAndDeleted() throws Exception {
        ListCashCol acash = StandIns.open("budi", "1001", ListCashCol.class);
        Dialog aloading = ShadowDialog.getLatestDialog();
        // The customer's cash list starts empty.
        assertEquals("{\"cash\":[]}", call(bridge(acash), "getAndro1"));
        // The loading dialog shown on open is gone only after the main looper runs, so the looper
        // is idled before the check.
        ShadowLooper.idleMainLooper();
        assertFalse(aloading.isShowing());
        JSONArray ainvoices = new JSONArray((String) call(bridge(acash), "getAndro2"));
        // Two open invoices. The first, INV-1702-0052 for 750000, is the one CASH settles.
        assertEquals(2, ainvoices.length());
        assertEquals("INV-1702-0052", ainvoices.getJSONObject(0).getString("no"));
        assertEquals("750000", ainvoices.getJSONObject(0).getString("jumlah"));
        // The map is obtained once and is keyed by document number. The later assertions on its
        // size and entries see each save and delete.
        Map<String, String> adocs = service().docs("SD.TransPay_Save");

        save(acash, String.format(CASH, "New", "1000000", SECOND));
        // The first cash document is numbered PC00001.
        String arec = adocs.get("PC00001");
        // Field 47 holds the total. Fields 19, 57 and 60 hold the invoice ids, their allocations
        // and their paid-in-full flags, one value per invoice in order, with true written as 1 and
        // false as 0.
        assertEquals("1000000", field(arec, 47));
        assertEquals("INV-1702-0052\u00fdINV-1703-0002", field(arec, 19));
        assertEquals("750000\u00fd250000", field(arec, 57));
        assertEquals("1\u00fd0", field(arec, 60));
        // After the save the screen shows its list again.
        assertEquals("javascript:displayForm(0);", lastUrl(acash));
        // The list row carries the document number as idpick, the total as jumlah and the remark
        // as ket.
        JSONObject arow = new JSONObject((String) call(bridge(acash), "getAndro1")).getJSONArray("cash").getJSONObject(0);
        assertEquals("PC00001", arow.getString("idpick"));
        assertEquals("1000000", arow.getString("jumlah"));
        assertEquals("tunai", arow.getString("ket"));

        // Saving under PC00001 updates instead of adding. There is still one document, now with
        // only the first invoice, and its trans row carries the new 750000.
        save(acash, String.format(CASH, "PC00001", "750000", ""));
        assertEquals(1, adocs.size());
        assertEquals("INV-1702-0052", field(adocs.get("PC00001"), 19));
        assertEquals(1, rows("trans", "sook=? and idpick=? and jumlah=?", "CASHCOLOK", "PC00001", "750000"));

        // The delete removes both the service document and the local CASHCOLOK row.
        delete(acash, "deleteCash", "PC00001", "1001");
        assertTrue(adocs.isEmpty());
        assertEquals(0, rows("trans", "sook=?", "CASHCOLOK"));
    }

    /** A delete no longer turns the screen's later updates into deletes. */
    @Test
    public void anUpdateAfterADeleteIsStillAnUpdate() throws Exception {
        ListCashCol acash = StandIns.open("budi", "1001", ListCashCol.class);
        Map<String, String> adocs = service().docs("SD.TransPay_Save");
        save(acash, String.format(CASH, "New", "750000", ""));
        // The two New saves get PC00001 and PC00002. After PC00001 is deleted, saving PC00002 must
        // still update its field 47.
        save(acash, String.format(CASH, "New", "1000000", SECOND));
        delete(acash, "deleteCash", "PC00001", "1001");

        save(acash, String.format(CASH, "PC00002", "750000", ""));
        assertEquals("750000", field(adocs.get("PC00002"), 47));
        assertEquals(1, rows("trans", "sook=? and idpick=? and jumlah=?", "CASHCOLOK", "PC00002", "750000"));
    }

    /** Below API 19 the pages hand saves, deletes and back over on the bridge's own thread. */
    @Test
    public void savesDeletesAndBackHandedOverOnTheBridgeThreadWork() throws Exception {
        Map<String, String> adocs = service().docs("SD.TransPay_Save");
        ListCashCol acash = StandIns.open("budi", "1001", ListCashCol.class);
        // The page value goes straight to receiveFromaAndro1, so its single quotes are replaced
        // here.
        settle(acash, () -> StandIns.callOffMain(bridge(acash), "receiveFromaAndro1",
                String.format(CASH, "New", "750000", "").replace('\'', '"')));
        assertEquals("750000", field(adocs.get("PC00001"), 47));
        settle(acash, () -> {
            // A delete asks for confirmation. Pressing the positive button of the latest dialog
            // carries it out.
            StandIns.callOffMain(bridge(acash), "deleteCash", "PC00001", "1001");
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        });
        assertTrue(adocs.isEmpty());

        ListGiroCol agiro = StandIns.open("budi", "1001", ListGiroCol.class);
        settle(agiro, () -> StandIns.callOffMain(bridge(agiro), "receiveStringGIRO",
                String.format(GIRO, "New", "BCA").replace('\'', '"')));
        assertEquals("500000", field(adocs.get("PG00001"), 47));
        settle(agiro, () -> {
            StandIns.callOffMain(bridge(agiro), "deleteGiro", "PG00001", "1001");
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        });
        assertTrue(adocs.isEmpty());
        // A null selection counts every trans row, so neither cash nor giro leaves a row behind.
        assertEquals(0, rows("trans", null));
        // receiveStringBackpress with "2" makes the screen load backNavigation and show fabsave.
        StandIns.callOffMain(bridge(agiro), "receiveStringBackpress", "2");
        assertEquals("javascript:backNavigation()", lastUrl(agiro));
        assertEquals(View.VISIBLE, agiro.getView().findViewById(R.id.fabsave).getVisibility());
    }

    @Test
    public void anEmptyOrRefusedCollectionLeavesTheForm() throws Exception {
        ListCashCol acash = StandIns.open("budi", "1001", ListCashCol.class);
        acash.getView().findViewById(R.id.fab).performClick();
        save(acash, "\"\"");
        // An empty cash value is refused with its own message.
        assertEquals("javascript:showNotification('Data Alokasi belum di set !!!',1);", lastUrl(acash));
        save(acash, String.format(CASH, "PC00009", "750000", ""));
        // A document number the service does not hold is refused with a message naming it. The
        // form stays open with fabsave visible.
        assertEquals("javascript:showNotification('Dokumen PC00009 tidak ada',2);", lastUrl(acash));
        assertEquals(View.VISIBLE, acash.getView().findViewById(R.id.fabsave).getVisibility());

        ListGiroCol agiro = StandIns.open("budi", "1001", ListGiroCol.class);
        agiro.getView().findViewById(R.id.fab).performClick();
        save(agiro, "\"\"");
        assertEquals("javascript:showNotification('Data Tidak Boleh Kosong !!!',1);", lastUrl(agiro));
        save(agiro, String.format(GIRO, "PG00009", "BCA"));
        // The giro message wraps its text in double quotes, where the cash message uses single
        // quotes. Each assertion fixes its exact form.
        assertEquals("javascript:showNotification(\"Dokumen PG00009 tidak ada\",2);", lastUrl(agiro));
        assertEquals(View.VISIBLE, agiro.getView().findViewById(R.id.fabsave).getVisibility());
        // fab stays hidden while the refused giro form is open.
        assertEquals(View.GONE, agiro.getView().findViewById(R.id.fab).getVisibility());

        // Refused values leave no documents and no trans rows.
        assertTrue(service().docs("SD.TransPay_Save").isEmpty());
        assertEquals(0, rows("trans", null));
    }

    @Test
    public void giroIsSavedListedWithItsDatesUpdatedAndDeleted() throws Exception {
        ListGiroCol agiro = StandIns.open("budi", "1001", ListGiroCol.class);
        Map<String, String> adocs = service().docs("SD.TransPay_Save");

        save(agiro, String.format(GIRO, "New", "BCA"));
        String arec = adocs.get("PG00001");
        // Fields 12, 15, 26 and 47 hold the giro number, the due date, the giro date and the
        // amount. The bank goes into field 34.
        assertEquals("GR-0001", field(arec, 12));
        assertEquals("20170406", field(arec, 15));
        assertEquals("20170306", field(arec, 26));
        assertEquals("500000", field(arec, 47));
        assertEquals(1, rows("trans", "sook=? and idpick=? and jumlah=?", "GIROCOLOK", "PG00001", "500000"));
        // the list gives each date back under the name it was saved with
        JSONObject arow = new JSONObject((String) call(bridge(agiro), "sendListGiro")).getJSONArray("giro").getJSONObject(0);
        assertEquals("PG00001", arow.getString("idpick"));
        assertEquals("20170306", arow.getString("tgl"));
        assertEquals("20170406", arow.getString("tgldue"));
        assertEquals("BCA", arow.getString("bank"));

        // Updating PG00001 with another bank keeps one document and changes only the bank in field
        // 34.
        save(agiro, String.format(GIRO, "PG00001", "Mandiri"));
        assertEquals(1, adocs.size());
        assertEquals("Mandiri", field(adocs.get("PG00001"), 34));
        assertEquals("javascript:displayForm(0);", lastUrl(agiro));

        // A giro delete removes the document and the GIROCOLOK row, as a cash delete does.
        delete(agiro, "deleteGiro", "PG00001", "1001");
        assertTrue(adocs.isEmpty());
        assertEquals(0, rows("trans", "sook=?", "GIROCOLOK"));
    }
}
