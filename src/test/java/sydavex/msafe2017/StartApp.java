/*
 * Logs in through StandIns with the user id from the msafe.user property (budi when unset) and
 * prints one report: the service URL, FTP port, user id and launcher status, then, only when the
 * main menu is visible, the DSR header from config.myDSR, one line per customer from
 * config.custAdapter and the label of every menu button.
 */
package sydavex.msafe2017;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sydavex.msafe2017.clsumum.config;

/**
 * The start (not a test of the suite): starts the stand-ins, runs the launcher, logs in as
 * -Dmsafe.user (default budi) and prints what the main menu then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        String auser = System.getProperty("msafe.user", "budi");
        MainActivity aact = StandIns.login(auser);
        StringBuilder aout = new StringBuilder("\n=== mSafe 2017 on Robolectric ===\n");
        aout.append("web service: ").append(StandIns.service().url()).append("\nFTP: 127.0.0.1:")
                .append(StandIns.ftp().port()).append("\nuser id: ").append(auser)
                .append("\nstatus: ").append(StandIns.status(aact)).append('\n');
        ViewGroup amenu = (ViewGroup) aact.findViewById(R.id.mainmenu);
        // The visible menu is the success test, so a refused login prints only the status line,
        // and config.myDSR is read only inside this branch.
        if (amenu.getVisibility() == View.VISIBLE) {
            aout.append("DSR ").append(config.myDSR.get_noDSR()).append(" of ").append(config.myDSR.get_TglDsR())
                    .append(", type ").append(config.myDSR.get_TipeDSR()).append(", ").append(config.myDSR.get_NamaPersonal())
                    .append(", car ").append(config.myDSR.get_NoPol()).append("\nroute customers:\n");
            Cursor acur = config.custAdapter.getAllCust();
            // The loop reads from the cursor's current row without moving to the first one, prints
            // columns 0 to 2 of each row, and is skipped entirely when getAllCust gives null.
            for (boolean a = acur != null; a && !acur.isAfterLast(); acur.moveToNext()) {
                aout.append("  ").append(acur.getString(0)).append("  ").append(acur.getString(1)).append(", ")
                        .append(acur.getString(2)).append('\n');
            }
            if (acur != null) acur.close();
            aout.append("main menu:");
            // Each child of the menu layout is cast to Button, so any other kind of view in it
            // would stop the run with a ClassCastException.
            for (int i = 0; i < amenu.getChildCount(); i++) {
                aout.append(" [").append(((Button) amenu.getChildAt(i)).getText()).append(']');
            }
            aout.append('\n');
        }
        System.out.println(aout);
    }
}
