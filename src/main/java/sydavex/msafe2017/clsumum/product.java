/*
 * Holds one product line of a sales order: short and full product ids, name, payment type, box and
 * pack quantities and prices, tax, order id, note, pack conversion, a return flag and a list
 * position. Quantities, prices and tax are kept as text, and no parsing or arithmetic happens
 * here.
 */
package sydavex.msafe2017.clsumum;

public class product {

    public
    void indexset(int iindex) {
        _index = iindex;
    }

    public
    int indexget() {
        return _index;
    }

    public
    String Idprodshortget() {
        return _IdprodShort;
    }

    /**
     * Stores the value exactly as given; there is no padding or length check like the one in
     * cprodconvert.IdprodshortSet.
     */
    public
    void IdprodshortSet(String iIdprod) {
        _IdprodShort = iIdprod;
    }

    /**
     * No method in this class assigns _ErrMsg, so this returns whatever the field holds, which is
     * null unless something else sets it.
     */
    public
    String ErrMsg() {
        return _ErrMsg;
    }

    public
    void namaprodset(String inama) {
        _nama = inama;
    }

    public
    String namaprodget() {
        return _nama;
    }

    public
    void TipeByrSet(String iTipeByr) {
        _TipeByr = iTipeByr;
    }

    public
    String TipeByrGet(){return _TipeByr;}

    public
    void IDProdSet(String iIDProd){_IDProd=iIDProd;}

    public
    String IDProdGet(){return _IDProd;}

    public
    void QtyBoxSet(String iQtyBox){_QtyBox=iQtyBox;}

    public
    String QtyBoxGet(){return _QtyBox;}

    public
    void QtyPakSet(String iQtyPak){_QtyPak=iQtyPak;}

    public
    String QtyPakGet(){return _QtyPak;}

    public
    void HargaBoxSet(String iHargaBox){_HargaBox=iHargaBox;}

    public
    String HargaBoxGet(){return _HargaBox;}

    public
    void HargaPakSet(String iHargaPak){_HargaPak=iHargaPak;}

    public
    String HargaPakGet(){return _HargaPak;}

    public
    void PPNSet(String iPPN){_PPN=iPPN;}

    public
    String PPNGet(){return _PPN;}

    public
    void IDSOSet(String iIDSO){_IDSO=iIDSO;}

    public
    String IDSOGet(){return _IDSO;}

    public
    void KetSet(String iKet){_Ket=iKet;}

    public
    String KetGet(){return _Ket;}

    /**
     * Stored as an int, unlike the text-valued quantity and price fields.
     */
    public
    void returSet(int iRetur){_retur=iRetur;}

    public
    int returGet(){return _retur;}

    public
    String Konversipack(){return _konversipack;}

    public
    void KonversipackSet(String inilai){_konversipack=inilai;}

    private
    String _IdprodShort;

    private
    String _ErrMsg;

    private
    String _nama;

    private
    String _TipeByr;

    private
    String _IDProd;

    /**
     * Quantity and price text is stored as given, so callers must parse it and handle empty or
     * non-numeric values themselves.
     */
    private
    String _QtyBox;

    private
    String _QtyPak;

    private
    String _HargaBox;

    private
    String _HargaPak;

    private
    String _PPN;

    private
    String _IDSO;

    private
    String _Ket;

    private
    String _konversipack;

    private
    int _retur;

    /**
     * Starts at -1, so indexget returns -1 until indexset is called.
     */
    private
    int _index=-1;
}
