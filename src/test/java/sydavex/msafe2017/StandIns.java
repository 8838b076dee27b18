package sydavex.msafe2017;

import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import sydavex.msafe2017.clsumum.config;
import sydavex.msafe2017.standin.CompanyService;
import sydavex.msafe2017.standin.FtpStandIn;

/**
 * The stand-in web service and FTP server for tests and the start: started once per JVM (per
 * Robolectric sandbox), with config pointed at them, and a login through the real launcher.
 */
public final class StandIns {
    private static CompanyService service;
    private static FtpStandIn ftp;

    private StandIns() {
    }

    /** Starts both stand-ins the first time and points config's service, FTP and promo settings at them. */
    public static synchronized void start() {
        try {
            if (service == null) {
                service = new CompanyService(new File(System.getProperty("basedir", "."), "stubs/sales-office.txt"));
                service.start();
                ftp = new FtpStandIn();
                ftp.start();
                ftp.reset(photos());
            }
        } catch (Exception ex) {
            throw new IllegalStateException("Cannot start the stand-ins", ex);
        }
        config.UrlLogin = service.url();
        config.Url = service.url();
        config.UrlPromo = service.promoUrl();
        config.FtpFoto = "127.0.0.1";
        config.FtpKtp = "127.0.0.1";
        config.FtpInfo = "127.0.0.1";
        config.FtpPort = ftp.port();
    }

    /** Back to the data file: saves forgotten, FTP folders emptied but for the sample photos. */
    public static void reset() {
        start();
        service.reset();
        try {
            ftp.reset(photos());
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    public static CompanyService service() {
        start();
        return service;
    }

    public static FtpStandIn ftp() {
        start();
        return ftp;
    }

    /**
     * Starts the launcher, types the user id, presses login and waits for the answer. On success
     * config.myuser/myDSR are set, the local tables are filled and the main menu is visible.
     */
    public static MainActivity login(String iUserId) {
        start();
        MainActivity aact = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) aact.findViewById(R.id.userid)).setText(iUserId);
        aact.findViewById(R.id.login).performClick();
        long aend = System.currentTimeMillis() + 60000;
        while (status(aact).equals("Login...")) {
            if (System.currentTimeMillis() > aend) throw new AssertionError("login of " + iUserId + " did not finish");
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
        return aact;
    }

    /** The launcher's status line: "DSR <no>, <n> customer" or why the login was refused. */
    public static String status(MainActivity iAct) {
        return ((TextView) iAct.findViewById(R.id.status)).getText().toString();
    }

    private static List<String> photos() {
        List<String> aids = new ArrayList<String>();
        for (String[] r : service.rows("photo")) {
            aids.add(r[1]);
        }
        return aids;
    }
}
