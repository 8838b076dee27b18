/*
 * Holds the app's shared static state: server addresses, the server database and version, GPS
 * coordinates, the chosen customer, the logged-in user and DSR, local table names and the adapters
 * for those tables. It also has small date and number formatting helpers.
 * cuser.GetServerDbDanVersi overwrites serverdb, Url and version, and cuser.getRouteDSR fills
 * myDSR. Tglparse reads myDSR, customer reads custAdapter and itemprod reads prodAdapter, so each
 * of these must be assigned before those calls.
 */
package sydavex.msafe2017.clsumum;

import android.support.v7.app.AppCompatActivity;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import sydavex.msafe2017.adapter.ARAdapter;
import sydavex.msafe2017.adapter.AlasanAdapter;
import sydavex.msafe2017.adapter.AllCustAdapter;
import sydavex.msafe2017.adapter.AsetAdapter;
import sydavex.msafe2017.adapter.ConfigAdapter;
import sydavex.msafe2017.adapter.CustFlagAdapter;
import sydavex.msafe2017.adapter.CustomerAdapter;
import sydavex.msafe2017.adapter.DsrAdapter;
import sydavex.msafe2017.adapter.HistJualAdapter;
import sydavex.msafe2017.adapter.HistJualNblnAdapter;
import sydavex.msafe2017.adapter.KtpCustAdapter;
import sydavex.msafe2017.adapter.ProductAdapter;
import sydavex.msafe2017.adapter.ProductSJAdapter;
import sydavex.msafe2017.adapter.SharedAdapter;
import sydavex.msafe2017.adapter.TransAdapter;

public class config {
    public static AppCompatActivity Menulistact;

    public static
    String serverdb;

    public static
    String soff;

    public static
    double latt;

    public static
    double longi;

    public static
    double latt2;

    public static
    double longi2;

    public static
    String tipelok; //jenis lokasi gps

    public static
    String idcust;

    public static
    String namacust;

    public static
    String alamatcust;

    public static
    String freezer;

    public static
    String[] competitor;

    /**
     * Formats the current date as eight digits, year first then month and day, in the device's
     * default time zone.
     */
    public static String Tglsekarang() {
        SimpleDateFormat asdf = new SimpleDateFormat("yyyyMMdd");
        String acurrentDateandTime = asdf.format(new Date());
        return acurrentDateandTime;
    }

    /**
     * Expects text in MM/dd/yyyy form and returns it as two-digit day, full month name and
     * four-digit year, separated by spaces, with the month name in the device language. An empty
     * string falls back to the DSR date, so myDSR must be set in that case.
     */
    public static String Tglparse(String tgluse) {
        if(tgluse.equals("")){
            // Keeps only the text before the first space, which drops any time part that follows
            // the date.
            tgluse = myDSR.get_TglDsR().split(" ")[0];
        }
        DateFormat dffrom = new SimpleDateFormat("MM/dd/yyyy");
        Date today = null;
        try {
            today = dffrom.parse(tgluse);
        } catch (ParseException e) {
            e.printStackTrace();
            // Text that does not parse is returned unchanged, so callers still get a value to
            // display.
            return tgluse;
        }
        // The Android formatter returns a CharSequence, so each part is cast to String before the
        // parts are joined.
        String day            = (String) android.text.format.DateFormat.format("dd", today);
        String month          = (String) android.text.format.DateFormat.format("MMMM", today);
        String years          = (String) android.text.format.DateFormat.format("yyyy", today);

        return day+" "+month+" "+years;
    }

    public static String Tahun() {
        SimpleDateFormat asdf = new SimpleDateFormat("yyyy");
        String acurrentDateandTime = asdf.format(new Date());
        return acurrentDateandTime;
    }

    /**
     * Returns only the abbreviated month name for the default locale; no year is included.
     */
    public static String BulanTahun() {
        SimpleDateFormat asdf = new SimpleDateFormat("MMM");
        String acurrentDateandTime = asdf.format(new Date());
        return acurrentDateandTime;
    }

    /**
     * Date and 24-hour time, separated by a single space.
     */
    public static String JamSekarang(){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
        return sdf.format(Calendar.getInstance().getTime());
    }

    /**
     * AM is turned into a one-character string and passed as an argument to the stored-procedure
     * calls in cuser.
     */
    public static final char VM = 253;
    public static final char AM = 254;
    public static final char VN = 250;

    /**
     * GetServerDbDanVersi replaces Url with a value from the server, but UrlLogin is left as it is
     * and is used for that login call.
     */
    public static String Url = "http://ws.example/ws_middle3/service.asmx";
    public static String UrlLogin= "http://ws.example/ws_middle3/service.asmx";
    public static String FtpFoto = "files.example";//FotoCust upload
    public static String FtpKtp = "ftp.company.example";//KtpCustomer upload
    public static String FtpInfo = "ftp.files.example";//InfoCustomer download
    public static int FtpPort = 21;
    public static String UrlPromo = "http://b2b.example/msafeimg/promo";//+ serverdb + ".html"

    /**
     * Replaced by the server's value in GetServerDbDanVersi; cuser.cekVersion compares it against
     * a fixed string.
     */
    public static String version = "1.0.5";//dilihat dari server

    /**
     * Replaced with a new cdsr on each successful getRouteDSR call.
     */
    public static
    cdsr myDSR;

    public static
    int _jmlreducefoto=100;

    public static cuser myuser;

    /**
     * Example: pattern "#,##0.00" with 1234.5 gives "1,234.50" in an English locale, because the
     * separators follow the default locale. An invalid pattern throws IllegalArgumentException.
     */
    public static String customFormat(String pattern, double value ) {
        DecimalFormat myFormatter = new DecimalFormat(pattern);
        return myFormatter.format(value);
    }

    public static PhotoPath myPhotoPath= new PhotoPath();

    /**
     * The rs fields hold the names of the local tables that the adapters below work on.
     */
    public static String rsDSR = "mst_dsr";

    public static String rsMstCust = "mst_cust";
    public static String rsConfig = "mst_config";
    public static String rsShared = "mst_shared";
    public static String rsSO = "trans";

    public static String rsAset="mst_aset";
    public static String rsCustFlag="tr_cust_flag";
    public static String rsAllCust="mst_allcust";

    public static String rsMstProd = "mst_prod";

    public static String rsMstAr = "mst_ar";

    public static String rsMstProdSJ = "mst_prodsj";

    public static String rsHistJuallastbulan = "mst_histjuallastbln";
    public static String rsHistJualNbulan = "mst_histjualbulan";

    public static String rsKtpcust = "mst_ktpcust";
    public static String rsAlasan = "mst_alasan";

    /**
     * These collections are shared, mutable and static, so every screen sees the same contents
     * until they are cleared.
     */
    public static JSONArray jsonSet = new JSONArray();
    public static JSONObject jsonSetO = new JSONObject();
    public static ArrayList<String> idcustExtracall = new ArrayList<String>();

    /**
     * The adapters stay null until assigned; customer.GetDetailCust and
     * itemprod.AmbilDeskDanFastKey dereference them without a check.
     */
    public static ProductAdapter prodAdapter;
    public static ProductSJAdapter prodAdapterSJ;
    public static HistJualAdapter histjualAdapter;
    public static HistJualNblnAdapter histjualNblnAdapter;

    public static ARAdapter arAdapter;

    public static CustomerAdapter custAdapter;

    public static AlasanAdapter alasanAdapter;

    public static TransAdapter transAdapter;

    public static KtpCustAdapter ktpcustAdapter;

    public static AllCustAdapter allcustAdapter;

    public static SharedAdapter sharedAdapter;

    public static ConfigAdapter configAdapter;

    public static DsrAdapter dsrAdapter;

    public static AsetAdapter asetAdapter;

    public static CustFlagAdapter custflagAdapter;

    public static customer cust;

    public static String[] listID;
}
