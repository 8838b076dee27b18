package sydavex.msafe2017.webservice;

import java.util.Map;

import sydavex.msafe2017.clsumum.config;

/**
 * Calls Save_SP_MV on the web service; iAct is 1 create, 2 update, 3 delete. getIErrMsg() is null on
 * success, getIHasil() then holds the document number (or "New") and get_DispMsg() the message.
 */
public class Save_SP_MV {
    private String _ErrMsg;
    private String _Hasil = "";
    private String _DispMsg = "";

    public void save_sp(String iServerdb, String isID, String iKey, String iMv, String iAct, String iProc, String iModule, String iTipe) {
        try {
            Map<String, String> ar = SoapClient.call(config.Url, "Save_SP_MV", SoapClient.SAVE_ARGS,
                    iServerdb, isID, iKey, iMv, iAct, iProc, iModule, iTipe);
            // This is null, not "", when the answer has no ErrMsg.
            _ErrMsg = ar.get("ErrMsg");
            _Hasil = SoapClient.value(ar, "Hasil");
            _DispMsg = SoapClient.value(ar, "DispMsg");
        } catch (Exception ex) {
            // On failure _Hasil and _DispMsg keep their earlier values.
            _ErrMsg = ex.toString();
        }
    }

    public String getIErrMsg() {
        return _ErrMsg;
    }

    public String getIHasil() {
        return _Hasil;
    }

    public String get_DispMsg() {
        return _DispMsg;
    }
}
