/*
 * Plain holder for one product line in a report: id, name, box, pack and total quantities, and a
 * conversion figure.
 */
package sydavex.msafe2017.clsumum;

class prodReport {
    public
    void IDProdSet(String iIDProd){_IDProd=iIDProd;}

    public
    String IDProdGet(){return _IDProd;}

    public
    void NamaSet(String iNama){_Nama=iNama;}

    public
    String NamaGet(){return _Nama;}

    public
    void QtyBoxSet(int iQtyBox){_QtyBox=iQtyBox;}

    public
    int QtyBoxGet(){return _QtyBox;}

    public
    void QtyPakSet(int iQtyPak){_QtyPak=iQtyPak;}

    public
    int QtyPakGet(){return _QtyPak;}

    public
    void QtyAllSet(int iQtyAll){_QtyAll=iQtyAll;}

    public
    int QtyAllGet(){return _QtyAll;}

    public
    void ConvSet(int iConv){_Conv=iConv;}

    public
    int ConvGet(){return _Conv;}

    /**
     * Fields are package-private and default to 0 or null; nothing in this class derives the total
     * from the box, pack and conversion values.
     */
    String _IDProd;
    String _Nama;
    int _QtyBox;
    int _QtyPak;
    int _Conv;
    int _QtyAll;
}
