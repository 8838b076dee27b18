/*
 * Normalises a product code entered by the user into a four-character short code and a full code,
 * and keeps a user-facing error message when the length is not accepted.
 */
package sydavex.msafe2017.clsumum;

class cprodconvert {
    public
    String Idprodget(){return _IDProd;}

    public
    String Idprodshortget(){return _IdprodShort;}

    /**
     * Codes of two or three characters are left-padded with zeros to four and then prefixed. For
     * example "12" with prefix "AB" gives short "0012" and full "AB0012". Four characters are
     * prefixed as they are. Any other length returns false, sets the error and leaves the earlier
     * ids untouched.
     */
    public
    boolean IdprodshortSet(String iIdprod,String iPrefprod) {
        boolean avalue = false;
        if (iIdprod.length() == 4) {
            _IdprodShort=iIdprod;
            _IDProd = iPrefprod+_IdprodShort;
            avalue = true;
        }

        if (iIdprod.length() == 3) {
            _IdprodShort="0"+iIdprod;
            _IDProd = iPrefprod+_IdprodShort;
            avalue = true;
        }

        if (iIdprod.length() == 2) {
            _IdprodShort="00"+iIdprod;
            _IDProd = iPrefprod + _IdprodShort;
            avalue = true;
        }

        // Seven characters are taken as a complete code, so the prefix is ignored and both ids get
        // the same value.
        if (iIdprod.length() == 7) {
            _IdprodShort=iIdprod;
            _IDProd=iIdprod;
            avalue = true;
        }


        if (!avalue) {
            _ErrMsg = "Harap memasukan panjang ID prod yang benar";
        }
        return avalue;
    }

    public String ErrMsg(){return _ErrMsg;}

    private String _IDProd;

    private String _IdprodShort;
    private String _ErrMsg;
}
