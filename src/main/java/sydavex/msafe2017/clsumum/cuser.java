/*
 * Holds the logged-in user's details and performs the two login-time web service reads. Each read
 * sends its request through Get_SP_MV, treats a null error message as success, parses the reply
 * with mvitem and writes the result into config. GetServerDbDanVersi has to run first, because
 * getRouteDSR uses the config.serverdb it sets and also needs config.myuser to be assigned. Both
 * calls return false and keep the reason in _ErrMsg when they fail.
 */
package sydavex.msafe2017.clsumum;

import sydavex.msafe2017.webservice.Get_SP_MV;

public class cuser {

    public void set_IdUser(String ival) {
        _IdUser = ival;
    }
    public String get_IdUser() {
        return _IdUser;
    }

    public void set_NamaUser(String _NamaUser) {
        this._NamaUser = _NamaUser;
    }
    public String get_NamaUser() {
        return _NamaUser;
    }

    public void set_Passwd(String _Passwd) {
        this._Passwd = _Passwd;
    }
    public String get_Passwd() {
        return _Passwd;
    }

    public void set_Account(String _Account){this._Account = _Account;}
    public String get_Account(){return _Account;}

    public void set_sID(String _sID){this._sID = _sID;}
    public String get_sID(){return _sID;}

    public void set_ErrMsg(String _ErrMsg){this._ErrMsg = _ErrMsg;}
    public String get_ErrMsg(){return _ErrMsg;}

    public void set_IdDsr(String _IdDsr){this._IdDsr = _IdDsr;}
    public String get_IdDsr(){return _IdDsr;}

    public void set_Soff(String _Soff){this._Soff = _Soff;}
    public String get_Soff(){return _Soff;}

    private String _IdUser = "";
    private String _NamaUser;
    private String _Passwd;
    private String _Account = "";
    private String _sID = "";
    private String _ErrMsg = "";
    private String _IdDsr = "";
    private String _Soff;
    private String _salestarget="43";

    public String _sales = "";
    public String _target = "";

    private String _version="";

    /**
     * True only when config.version is exactly "1.0.16"; with config's initial value the result is
     * false.
     */
    public boolean cekVersion(){
        boolean aVal=false;
        if(config.version.equals("1.0.16")){
            aVal=true;
        }
        return aVal;
    }

    public boolean GetServerDbDanVersi() {
        boolean aValue = false;
        try {
            Get_SP_MV aspget = new Get_SP_MV();
            String amv = Character.toString(config.AM);
            // Uses UrlLogin rather than Url, because Url is one of the values this call fetches.
            aspget.get_sp2("MSAFE", "1", this._IdUser, amv, "MSAFE_LOGIN", "OTH", "MSAFE2017", config.UrlLogin);
            _ErrMsg = aspget.getIErrMsg();
            if (_ErrMsg == null) {
                String aData = aspget.getIHasil();

                mvitem amvitem = new mvitem();
                // Fields 1, 2 and 3 of the reply become serverdb, Url and version, which changes
                // the endpoint used by later calls.
                amvitem.SetData(aData);
                config.serverdb = amvitem.GetData(1);
                config.Url = amvitem.GetData(2);
                config.version = amvitem.GetData(3);

                aValue = true;
            }

        } catch (Exception ex) {
            // Any exception, including one thrown while parsing the reply, is stored as text and
            // the method returns false.
            _ErrMsg = ex.toString();
        }
        return aValue;
    }

    public boolean getRouteDSR() {
        boolean aValue = false;
        try {
            Get_SP_MV aspget = new Get_SP_MV();
            String amv = Character.toString(config.AM);
            // Reads the user id from config.myuser rather than from this object, so it throws if
            // config.myuser is null; the exception is caught below.
            aspget.get_sp(config.serverdb, "1", config.myuser._IdUser, amv, "[SD].[MSAFE_Read]", "OTH", "LOGIN2017-1");
            _ErrMsg = aspget.getIErrMsg();
            if (_ErrMsg == null) {
                String aData = aspget.getIHasil();
                mvitem amvitem = new mvitem();
                amvitem.SetData(aData);
                // A fresh cdsr replaces any earlier one before it is filled from the reply.
                config.myDSR = new cdsr();
                config.myDSR.SetData(amvitem);
                aValue = true;
            }
        } catch (Exception ex) {
            _ErrMsg = ex.toString();
        }
        return aValue;
    }

    public void ambildsr(){
    }

}
