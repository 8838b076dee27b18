/*
 * Holds one order line (product id, fast key, name, unit, quantity and price text) and can fill in
 * the name and fast key from the local product table.
 */
package sydavex.msafe2017.clsumum;

import android.app.Activity;
import android.database.Cursor;
import android.widget.Toast;

import sydavex.msafe2017.adapter.ProductAdapter;

public class itemprod {

    public void set_fastkey(int iFastkey) {
        Fastkey = iFastkey;
    }

    public void set_idprod(int iIdprod) {
        idprod = iIdprod;
    }

    public void set_namaprod(String iNamaprod) {
        namaprod = iNamaprod;
    }

    public void set_sat(String iSat) {
        _sat = iSat;
    }

    public void set_qty(int iQty) {
        _qty = iQty;
    }

    public void set_harga(String iHarga) {
        _harga = iHarga;
    }

    public String get_namaprod() {
        return namaprod;
    }

    public String get_sat() {
        return _sat;
    }

    public int get_fastkey() {
        return Fastkey;
    }

    public int get_idprod() {
        return idprod;
    }

    public int get_qty() {
        return _qty;
    }

    public String get_harga() {
        return _harga;
    }

    private int Fastkey;
    private int idprod;
    private String namaprod;
    private String _sat;
    private int _qty;
    private String _harga;

    /**
     * Looks the product up by its numeric id through config.prodAdapter, which must already be
     * set. Column 3 is parsed as the fast key and column 1 is taken as the name. A null cursor and
     * an empty result both show the same short toast and leave the fields unchanged.
     */
    public void AmbilDeskDanFastKey(Activity iActivity) {
        ProductAdapter prodAdapter = config.prodAdapter;
        Cursor acur = prodAdapter.getProdBy("idprod", String.valueOf(this.idprod));
        if (acur != null) {
            if (acur.getCount() > 0) {
                acur.moveToFirst();
                // Integer.parseInt throws NumberFormatException if column 3 is not numeric.
                this.Fastkey = Integer.parseInt(acur.getString(3));
                this.namaprod = acur.getString(1);
            } else {
                Toast.makeText(iActivity, "Tidak ada kode " + String.valueOf(this.idprod), Toast.LENGTH_SHORT).show();
            }
            acur.close();
        } else {
            Toast.makeText(iActivity, "Tidak ada kode " + String.valueOf(this.idprod), Toast.LENGTH_SHORT).show();
        }
    }
}
