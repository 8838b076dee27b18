/*
 * save_sp posts its arguments to config.Url, and the getters then return the server's error text
 * and its display message.
 */
package sydavex.msafe2017.webservice;

import java.util.Map;

import sydavex.msafe2017.clsumum.config;

/**
 * Calls SP_SAVE_MV on the web service. Unlike the other calls, success leaves getIErrMsg() at "".
 */
public class SP_SAVE_MV {
    private String _ErrMsg = "";
    private String _DispMsg = "";

    public void save_sp(String iServerdb, String isID, String iKey, String iMv, String iAct, String iProc, String iModule) {
        try {
            // SAVE_ARGS names eight arguments but only seven values are passed here, so no tipe
            // element is sent.
            Map<String, String> ar = SoapClient.call(config.Url, "SP_SAVE_MV", SoapClient.SAVE_ARGS,
                    iServerdb, isID, iKey, iMv, iAct, iProc, iModule);
            String aerr = ar.get("ErrMsg");
            // Only a non-empty ErrMsg is kept. A missing or empty one leaves _ErrMsg as it was,
            // which is "" on a new object.
            if (aerr != null && !aerr.isEmpty()) {
                _ErrMsg = aerr;
            }
            _DispMsg = SoapClient.value(ar, "DispMsg");
        } catch (Exception ex) {
            _ErrMsg = ex.toString();
        }
    }

    public String getIErrMsg() {
        return _ErrMsg;
    }

    public String get_DispMsg() {
        return _DispMsg;
    }
}
