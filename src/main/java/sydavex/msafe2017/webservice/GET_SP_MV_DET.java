/*
 * Wraps one web-service call. get_sp sends seven arguments under the GET_ARGS names to config.Url,
 * then copies ErrMsg and the elements at1 to at11 into fields that the getters read. Call get_sp
 * before any getter. A later call overwrites the answer, but after an exception the at fields keep
 * their previous values.
 */
package sydavex.msafe2017.webservice;

import java.util.Map;

import sydavex.msafe2017.clsumum.config;

/**
 * Calls GET_SP_MV_DET on the web service. getIErrMsg() is null on success, and get_at1() to
 * get_at11() then hold the answer's lists, their values joined by config.VM.
 */
public class GET_SP_MV_DET {
    private String _ErrMsg;
    /**
     * Twelve slots so that index i matches element at{i}. The loop never fills slot 0.
     */
    private final String[] _at = {"", "", "", "", "", "", "", "", "", "", "", ""};

    public void get_sp(String iServerdb, String isID, String iKey, String iMv, String iProc, String iModule, String iTipe) {
        try {
            Map<String, String> ar = SoapClient.call(config.Url, "GET_SP_MV_DET", SoapClient.GET_ARGS,
                    iServerdb, isID, iKey, iMv, iProc, iModule, iTipe);
            // ar.get gives null when the answer has no ErrMsg element.
            _ErrMsg = ar.get("ErrMsg");
            for (int i = 1; i < _at.length; i++) {
                // SoapClient.value turns a missing at element into "", so after a successful call
                // no getter returns null.
                _at[i] = SoapClient.value(ar, "at" + i);
            }
        } catch (Exception ex) {
            _ErrMsg = ex.toString();
        }
    }

    public String getIErrMsg() {
        return _ErrMsg;
    }

    public String get_at1() {
        return _at[1];
    }

    public String get_at2() {
        return _at[2];
    }

    public String get_at3() {
        return _at[3];
    }

    public String get_at4() {
        return _at[4];
    }

    public String get_at5() {
        return _at[5];
    }

    public String get_at6() {
        return _at[6];
    }

    public String get_at7() {
        return _at[7];
    }

    public String get_at8() {
        return _at[8];
    }

    public String get_at9() {
        return _at[9];
    }

    public String get_at10() {
        return _at[10];
    }

    public String get_at11() {
        return _at[11];
    }
}
