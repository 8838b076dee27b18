/*
 * Builds a receipts summary for a local HTML report page, which pulls it through the JSIAndroid
 * bridge. requestPenerimaan sums the amount in column 6 of the cash, giro, order or invoice, and
 * return lists from config.transAdapter. It formats each sum with config.customFormat and joins
 * the results with "~". The DSR type in config.myDSR decides whether invoices or sales orders are
 * totalled. Each call re-reads the tables, so the page gets current totals whenever it asks.
 */
package sydavex.msafe2017.menu;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import sydavex.msafe2017.R;
import sydavex.msafe2017.clsumum.config;

public class ReportPenerimaan extends AppCompatActivity {

    WebView myWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_layout);

        myWebView = (WebView) findViewById(R.id.webview);
        // Long presses are consumed so the WebView's default long-press action is skipped.
        myWebView.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                return true;
            }
        });

        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.addJavascriptInterface(new WebAppInterface(this), "JSIAndroid");
        myWebView.loadUrl("file:///android_asset/Html/report-penerimaan.html");
    }

    /**
     * Returns eight "~"-separated fields in this order: type, cash plus giro total, cash total,
     * giro total, order total, order count, return total and return count. A list whose cursor is
     * null leaves its total field "" and its count 0; for example, 3 orders and no return cursor
     * put 3 and 0 in the sixth and eighth fields.
     */
    public String requestPenerimaan(){
        Cursor c;
        double bcash = 0;
        double atotalcash = 0;
        double atotalgiro = 0;
        int ajmlso = 0;
        int ajmlretur = 0;
        double atotalsemua = 0;
        double atotalSO = 0;
        double atotalretur = 0;
        String btotalcash = "";
        String btotalgiro = "";
        String btotalsemua = "";
        String btotalso = "";
        String btotalretur = "";
        String aCash = "";
        String aCash1 = "";
        String tipe;

        c = config.transAdapter.getallListCashCol();
        int i = 0;
        if (c != null) {
            c.moveToFirst();

            // A row whose amount does not parse as a number is left out of the sum, but the loop
            // still advances and counts it.
            while (!c.isAfterLast()) {
                aCash = c.getString(6);

                try {
                    bcash = Double.parseDouble(aCash);
                    atotalcash = atotalcash + bcash;
                } catch( Exception e ) {

                }

                c.moveToNext();
                i++;
            }
            c.close();
            //format 2 string
            btotalcash = config.customFormat ("#,###,###,##0.00", atotalcash);
        }

        c = config.transAdapter.getallListGiroCol();
        i = 0;
        if (c != null) {
            c.moveToFirst();

            while (!c.isAfterLast()) {
                aCash = c.getString(6);
                try {
                    bcash = Double.parseDouble(aCash);
                    atotalgiro = atotalgiro + bcash;
                } catch( Exception e ) {

                }

                c.moveToNext();
                i++;
            }
            c.close();
            //format 2 string
            btotalgiro = config.customFormat ("#,###,###,##0.00", atotalgiro);
        }

        // The overall total is formatted even when both cursors were null, in which case the
        // formatted value is 0.
        atotalsemua = atotalcash + atotalgiro;
        btotalsemua = config.customFormat ("#,###,###,##0.00", atotalsemua);

        // Type "K" totals invoices and any other type totals sales orders; both branches store
        // their row count in ajmlso.
        if(config.myDSR.get_TipeDSR().equals("K")) {
            tipe = config.myDSR.get_TipeDSR();
            c = config.transAdapter.getListAllINV();
            i = 0;
            if (c != null) {
                c.moveToFirst();

                while (!c.isAfterLast()) {
                    aCash = c.getString(6);
                    // Commas are removed before parsing, so "1,250.50" is summed as 1250.5.
                    aCash1 = aCash.replace(",", "");

                    try {
                        bcash = Double.parseDouble(aCash1);
                        atotalSO = atotalSO + bcash;
                    } catch (Exception e) {

                    }

                    c.moveToNext();
                    i++;
                }
                c.close();
                ajmlso = i;
                //format 2 string
                btotalso = config.customFormat("#,###,###,##0.00", atotalSO);
            }
        }else{
            tipe = config.myDSR.get_TipeDSR();
            c = config.transAdapter.getListAllSO();
            i = 0;
            if (c != null) {
                c.moveToFirst();

                while (!c.isAfterLast()) {
                    aCash = c.getString(6);
                    aCash1 = aCash.replace(",", "");

                    try {
                        bcash = Double.parseDouble(aCash1);
                        atotalSO = atotalSO + bcash;
                    } catch (Exception e) {

                    }

                    c.moveToNext();
                    i++;
                }
                c.close();
                ajmlso = i;
                //format 2 string
                btotalso = config.customFormat("#,###,###,##0.00", atotalSO);
            }
        }

        c = config.transAdapter.getListAllRetur();
        i = 0;
        if (c != null) {
            c.moveToFirst();

            while (!c.isAfterLast()) {
                aCash = c.getString(6);
                aCash1 = aCash.replace(",", "");

                try {
                    bcash = Double.parseDouble(aCash1);
                    atotalretur = atotalretur + bcash;
                } catch( Exception e ) {

                }

                c.moveToNext();
                i++;
            }
            c.close();
            // ajmlretur counts every row, including those whose amount did not parse.
            ajmlretur = i;
            //format 2 string
            btotalretur = config.customFormat ("#,###,###,##0.00", atotalretur);
        }

        String getvar = tipe + "~" + btotalsemua + "~" + btotalcash + "~" + btotalgiro + "~" + btotalso + "~" + String.valueOf(ajmlso) + "~" + btotalretur + "~" + String.valueOf(ajmlretur);

        return getvar;
    }

    //java script interface get value from js html
    public class WebAppInterface {
        Context mContext;
        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public String sendReportPenerimaan() {
            // Recomputed from the database on every call from the page.
            return requestPenerimaan();
        }

        @JavascriptInterface
        public void backArrow() {
            // Closes the report from the page's back control.
            finish();
        }
    }
}
