/*
 * Plain holder for one material's stock figures: its id, current stock, new and edited quantities,
 * and a conversion value.
 */
package sydavex.msafe2017.clsumum;

class prodstock {

    public String idmatget() {
        return _idmat;
    }

    public void idmatset(String iIdmat) {
        _idmat = iIdmat;
    }

    public int qtynewget() {
        return _qtyNew;
    }

    public void qtynewset(int iStr) {
        _qtyNew = iStr;
    }

    public int konversiget() {
        return _konversi;
    }

    public void konversiset(int ikonversi) {
        _konversi = ikonversi;
    }

    public int QtyStock() {
        return _qtyStock;
    }

    public void QtyStockSet(int iStock) {
        _qtyStock = iStock;
    }

    public int Qtyedit() {
        return _qtyEdit;
    }

    public void QtyEditSet(int iquant) {
        _qtyEdit = iquant;
    }

    /**
     * The three quantities start at 0, and the conversion and id keep their defaults of 0 and null
     * until they are set.
     */
    int _qtyNew = 0;
    int _qtyEdit = 0;
    String _idmat;
    int _konversi;
    int _qtyStock = 0;
}
