/*
 * Shows a customer receipts summary page from the app assets in a WebView, and the page pulls one
 * "~"-joined string through the JSIAndroid bridge. penerimaanData sums the amount column of the
 * cash and giro collection cursors from config.transAdapter and formats the totals for display.
 */
package sydavex.msafe2017.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import sydavex.msafe2017.R;
import sydavex.msafe2017.clsumum.config;

public class PenerimaanCust extends Fragment {
    WebView myWebView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.webview_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Cursor c= config.transAdapter.getListCashCol();
        myWebView = (WebView) getView().findViewById(R.id.webview);
        myWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.addJavascriptInterface(new PenerimaanCust.WebAppInterface(getActivity()), "JSIAndroid");
        myWebView.loadUrl("file:///android_asset/Html/penerimaan-customer.html");
    }
    /**
     * Returns "customer~cash~giro~total"; for example, cash rows "1500" and "250.5" with no giro
     * rows give "name~1,750.50~0.00~1,750.50". A null cursor leaves its part empty, while the
     * grand total is always formatted.
     */
    public String penerimaanData(){
        int i = 0;
        double aTotalcash=0;
        String btotalcash = "";
        String btotalgiro="";
        Cursor c= config.transAdapter.getListCashCol();
        i = 0;
        if (c!= null)
        {
            // On an empty cursor moveToFirst leaves it after the last row, so the loop is skipped
            // and the total stays 0.
            c.moveToFirst();
            while (!c.isAfterLast()){
                // Column 6 holds the amount as text; a value that fails to parse is skipped
                // without stopping the sum.
                String aCash = c.getString(6);
                try{
                    double bcash =Double.parseDouble(aCash);
                    aTotalcash = aTotalcash +bcash;
                }catch(Exception e){}
                c.moveToNext();
                i++;
            }
            btotalcash = config.customFormat("#,###,###,##0.00", aTotalcash);
        }
        c= config.transAdapter.getListGiroCol();
        i = 0;
        double atotalgiro = 0;
        if (c!= null)
        {
            c.moveToFirst();
            while (!c.isAfterLast()){
                String aCash = c.getString(6);
                try{
                    double bcash =Double.parseDouble(aCash);
                    atotalgiro = atotalgiro +bcash;
                }catch(Exception e){}
                c.moveToNext();
                i++;        }
            btotalgiro =config.customFormat("#,###,###,##0.00", atotalgiro);
        }
        double atotalsemua = aTotalcash + atotalgiro;
        String btotalsemua =config.customFormat("#,###,###,##0.00", atotalsemua);


        return config.cust.get_NamaCust() + "~" + btotalcash+"~"+btotalgiro+"~"+btotalsemua;
    }

    public class WebAppInterface {
        Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        WebAppInterface(Context c) {
            mContext = c;
        }


        /**
         * Called by the page's script on the WebView's JavaScript thread, so the database is read
         * on that thread.
         */
        @JavascriptInterface
        public String listPenerimaanCust() {
            return penerimaanData();
        }

    }
}
