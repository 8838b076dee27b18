package sydavex.msafe2017;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import sydavex.msafe2017.clsumum.DBHelper;
import sydavex.msafe2017.clsumum.config;
import sydavex.msafe2017.menu.ListCustomer;
import sydavex.msafe2017.menu.MenuListCustomer;
import sydavex.msafe2017.standin.CompanyService;
import sydavex.msafe2017.standin.FtpStandIn;

/**
 * The stand-in web service and FTP server for tests and the start: started once per JVM (per
 * Robolectric sandbox), with config pointed at them, and a login through the real launcher.
 */
public final class StandIns {
    /**
     * Both are shared by every test in this JVM; start() makes them once, and reset() empties
     * their contents rather than making new ones.
     */
    private static CompanyService service;
    private static FtpStandIn ftp;

    private StandIns() {
    }

    /** Starts both stand-ins the first time and points config's service, FTP and promo settings at them. */
    public static synchronized void start() {
        try {
            if (service == null) {
                // Without the basedir property, the data file is looked up under the working
                // directory.
                service = new CompanyService(new File(System.getProperty("basedir", "."), "stubs/sales-office.txt"));
                service.start();
                ftp = new FtpStandIn();
                ftp.start();
                // This must follow the service's creation because photos() reads the service's
                // "photo" rows, which its constructor has already loaded.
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
        // The service is reloaded first so that photos() reads the rows from the data file, not
        // rows a test changed.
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
        // This ends as soon as the status leaves "Login...", on a refusal as well as on success,
        // so the caller must check status().
        waitFor(() -> !status(aact).equals("Login..."));
        return aact;
    }

    /**
     * Runs the main looper until iDone holds (work the app does on its own threads posts back to
     * it), for at most a minute.
     */
    public static void waitFor(Callable<Boolean> iDone) {
        // 60000 ms is one minute. The deadline is checked only between calls to iDone, so one slow
        // call can overrun it.
        long aend = System.currentTimeMillis() + 60000;
        try {
            while (!iDone.call()) {
                if (System.currentTimeMillis() > aend) throw new AssertionError("timed out waiting");
                // This runs what other threads posted to the main looper; the 10 ms sleep lets
                // those threads get on.
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
        } catch (AssertionError ex) {
            throw ex;
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    /**
     * Logs iUserId in, opens customer iIdCust from ListCustomer's page bridge and picks iScreen from
     * the customer menu, as the user does; returns the screen shown in flContent.
     */
    public static <T extends Fragment> T open(String iUserId, String iIdCust, Class<T> iScreen) throws Exception {
        login(iUserId);
        ListCustomer alist = Robolectric.buildActivity(ListCustomer.class).setup().get();
        call(bridge(alist.findViewById(R.id.webview)), "MenuListCust", iIdCust);
        Intent anext = shadowOf(alist).getNextStartedActivity();
        MenuListCustomer amenu = Robolectric.buildActivity(MenuListCustomer.class, anext).setup().get();
        // The menu index is the screen's position in SCREENS. If iScreen is not there, nothing is
        // clicked, and the cast below fails unless flContent is empty, which gives null.
        for (int i = 0; i < MenuListCustomer.SCREENS.length; i++) {
            if (MenuListCustomer.SCREENS[i] == iScreen) shadowOf(amenu).clickMenuItem(i);
        }
        // This lets the fragment transaction the click started commit before flContent is read.
        ShadowLooper.idleMainLooper();
        return iScreen.cast(amenu.getSupportFragmentManager().findFragmentById(R.id.flContent));
    }

    /** The WebView of a screen. */
    public static WebView web(Object iScreen) {
        View aview = iScreen instanceof Activity ? ((Activity) iScreen).findViewById(R.id.webview)
                : ((Fragment) iScreen).getView().findViewById(R.id.webview);
        return (WebView) aview;
    }

    /** The JSIAndroid object the screen hands its page. */
    public static Object bridge(Object iScreenOrWebView) {
        WebView aweb = iScreenOrWebView instanceof WebView ? (WebView) iScreenOrWebView : web(iScreenOrWebView);
        // This is null if the screen added no interface under that name.
        return shadowOf(aweb).getJavascriptInterface("JSIAndroid");
    }

    /** Calls a bridge method as the page does. */
    public static Object call(Object iBridge, String iName, Object... iArgs) throws Exception {
        // Only the name and the number of arguments are matched, so of two overloads with the same
        // count, whichever getMethods lists first is called.
        for (Method am : iBridge.getClass().getMethods()) {
            if (am.getName().equals(iName) && am.getParameterCount() == iArgs.length) {
                return am.invoke(iBridge, iArgs);
            }
        }
        throw new NoSuchMethodException(iName);
    }

    /**
     * Calls a bridge method from a thread of its own, as the WebView does (it has no looper), then
     * runs what it posted to the main looper; returns its result and fails with what it threw.
     */
    public static Object callOffMain(Object iBridge, String iName, Object... iArgs) throws Exception {
        // Slot 0 holds the result, slot 1 what the call threw; join() makes the thread's writes
        // visible here.
        Object[] aout = new Object[2];
        Thread athread = new Thread(() -> {
            try {
                aout[0] = call(iBridge, iName, iArgs);
            } catch (InvocationTargetException ex) {
                // The reflective wrapper is dropped so the failure shows what the bridge method
                // itself threw.
                aout[1] = ex.getCause();
            } catch (Throwable ex) {
                aout[1] = ex;
            }
        });
        athread.start();
        athread.join();
        ShadowLooper.idleMainLooper();
        if (aout[1] != null) throw new AssertionError(iName + " off the main thread", (Throwable) aout[1]);
        return aout[0];
    }

    /** Answers the screen's last evaluateJavascript as the page would (iJson: the page's value as JSON). */
    public static void answer(Object iScreen, String iJson) {
        // iJson follows evaluateJavascript's form: a page string abc arrives as "abc" with its
        // quotes.
        shadowOf(web(iScreen)).getLastEvaluatedJavascriptCallback().onReceiveValue(iJson);
    }

    /** Rows of a local table, e.g. rows("trans", "sook=?", "SOOK"). */
    public static long rows(String iTable, String iWhere, String... iArgs) {
        // A fresh helper is opened and always closed per call. A null iWhere counts every row.
        DBHelper ahelper = new DBHelper(RuntimeEnvironment.getApplication());
        try {
            return DatabaseUtils.queryNumEntries(ahelper.getReadableDatabase(), iTable, iWhere, iArgs);
        } finally {
            ahelper.close();
        }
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
