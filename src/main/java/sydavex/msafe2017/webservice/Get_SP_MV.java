/*
 * get_sp calls the service at config.Url, and get_sp2 takes any other URL. Both store ErrMsg and
 * Hasil from the result for the getters.
 */
package sydavex.msafe2017.webservice;

import java.util.Map;

import sydavex.msafe2017.clsumum.config;

/**
 * Calls Get_SP_MV on the web service. getIErrMsg() is null on success, and getIHasil() holds the
 * answer as a multi-value record.
 */
public class Get_SP_MV {
    private String _ErrMsg;
    private String _Hasil = "";

    public void get_sp(String iServerdb, String isID, String iKey, String iMv, String iProc, String iModule, String iTipe) {
        get_sp2(iServerdb, isID, iKey, iMv, iProc, iModule, iTipe, config.Url);
    }

    public void get_sp2(String iServerdb, String isID, String iKey, String iMv, String iProc, String iModule, String iTipe, String iUrl) {
        try {
            Map<String, String> ar = SoapClient.call(iUrl, "Get_SP_MV", SoapClient.GET_ARGS,
                    iServerdb, isID, iKey, iMv, iProc, iModule, iTipe);
            // Null when the answer has no ErrMsg element. An exception instead stores its text and
            // leaves _Hasil as it was.
            _ErrMsg = ar.get("ErrMsg");
            // A missing Hasil element reads as "".
            _Hasil = SoapClient.value(ar, "Hasil");
        } catch (Exception ex) {
            _ErrMsg = ex.toString();
        }
    }

    public String getIErrMsg() {
        return _ErrMsg;
    }

    public String getIHasil() {
        return _Hasil;
    }
}
