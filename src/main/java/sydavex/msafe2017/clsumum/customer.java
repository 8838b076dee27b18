/*
 * Holds one customer's id, name, address and two integer terms, and can fill them from the local
 * customer table through config.custAdapter.
 */
package sydavex.msafe2017.clsumum;

import android.database.Cursor;

public class customer {

    String _IdCust;

    public String get_IdCust() {
        return _IdCust;
    }

    String _NamaCust;

    public String get_NamaCust() {
        return _NamaCust;
    }

    String _AlamatCust;

    public String get_AlamatCust() {
        return _AlamatCust;
    }

    int _top;

    public int get_top() {
        return _top;
    }

    int _bolehgiro;

    public int get_bolehgiro() {
        return _bolehgiro;
    }

    //setter
    public void set_IdCust(String iIdCust) {
        this._IdCust = iIdCust;
    }

    public void set_NamaCust(String iNamaCust) {
        this._NamaCust = iNamaCust;
    }

    public void set_AlamatCust(String iAlamatCust) {
        this._AlamatCust = iAlamatCust;
    }

    public void set_top(int iTop) {
        this._top = iTop;
    }

    public void set_bolehgiro(int iBolehgiro) {
        this._bolehgiro = iBolehgiro;
    }

    /**
     * The id is stored even when no cursor comes back. Otherwise the first row is read with name
     * in column 1, address in column 2, and top and bolehgiro in columns 3 and 4. Those two are
     * parsed as integers, so non-numeric text throws NumberFormatException.
     */
    public void GetDetailCust(String iIdCust) {
        this._IdCust = iIdCust;
        Cursor acur = config.custAdapter.getCustByID(iIdCust);
        if (acur != null) {
            acur.moveToFirst();
            this._NamaCust = acur.getString(1);
            this._AlamatCust = acur.getString(2);
            this._top = Integer.parseInt(acur.getString(3));
            this._bolehgiro = Integer.parseInt(acur.getString(4));
            acur.close();
        }
    }


}
