/*
 * Plain data holder for a product master row: numeric id, fast key, name, default unit and the
 * full unit text. It does no validation or lookups of its own.
 */
package sydavex.msafe2017.clsumum;

public class mstprod {

    public void set_idprod(int iIdprod) {
        idprod = iIdprod;
    }

    public void set_Fastkey(int iFastKey) {
        _Fastkey = iFastKey;
    }

    public void set_NamaProd(String iNamaProd) {
        _NamaProd = iNamaProd;
    }

    public void set_DefSat(String iDefSat) {
        _DefSat = iDefSat;
    }

    public void set_AllSat(String iAllSat) {
        _AllSat = iAllSat;
    }

    public int get_idprod() {
        return idprod;
    }

    public int get_Fastkey() {
        return _Fastkey;
    }

    public String get_NamaProd() {
        return _NamaProd;
    }

    public String get_DefSat() {
        return _DefSat;
    }

    public String get_AllSat() {
        return _AllSat;
    }


    /**
     * Numeric fields start at 0 and the strings start at null until the setters are called.
     */
    private int idprod;
    private int _Fastkey;
    private String _NamaProd;
    private String _DefSat;
    private String _AllSat;

}
