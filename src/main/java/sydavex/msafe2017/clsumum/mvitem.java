/*
 * Keeps one record as a list of field strings. SetData(String) splits a whole record, the indexed
 * SetData calls grow the list with empty strings as needed, and Contents joins it back. Value
 * access splits one field on demand and writes it back whole.
 */
package sydavex.msafe2017.clsumum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A multi-value record: fields joined by config.AM, the values of a field joined by config.VM.
 * Fields and values are numbered from 1; a missing one reads as "".
 */
public class mvitem {

    private final List<String> _fields = new ArrayList<String>();

    public void SetData(String iData) {
        _fields.clear();
        if (iData != null && !iData.isEmpty()) {
            // The limit -1 keeps trailing empty fields, so a record ending in two separators keeps
            // both empty fields and Contents rebuilds the same string.
            _fields.addAll(Arrays.asList(iData.split(String.valueOf(config.AM), -1)));
        }
    }

    public void SetData(int iField, String iVal) {
        // Pads with empty fields up to iField. For example, setting field 3 on a one-field record
        // adds two fields and then overwrites the third. An iField below 1 makes set throw.
        while (_fields.size() < iField) {
            _fields.add("");
        }
        _fields.set(iField - 1, iVal);
    }

    public void SetData(int iField, int iVal, String iData) {
        // Reads the field's values, pads them, and sets value iVal. It then rejoins the values and
        // stores the whole field, padding the fields too if needed.
        List<String> avalues = values(iField);
        while (avalues.size() < iVal) {
            avalues.add("");
        }
        avalues.set(iVal - 1, iData);
        SetData(iField, join(avalues, config.VM));
    }

    public String GetData(int iField) {
        // Indexes out of range, including 0, return "" instead of throwing.
        return iField >= 1 && iField <= _fields.size() ? _fields.get(iField - 1) : "";
    }

    public String GetData(int iField, int iVal) {
        List<String> avalues = values(iField);
        return iVal >= 1 && iVal <= avalues.size() ? avalues.get(iVal - 1) : "";
    }

    public int DCount(int iField) {
        return values(iField).size();
    }

    public String Contents() {
        return join(_fields, config.AM);
    }

    private List<String> values(int iField) {
        String afield = GetData(iField);
        List<String> avalues = new ArrayList<String>();
        // An empty field yields no values, so DCount is 0 for it, not 1.
        if (!afield.isEmpty()) {
            avalues.addAll(Arrays.asList(afield.split(String.valueOf(config.VM), -1)));
        }
        return avalues;
    }

    private static String join(List<String> iParts, char iSep) {
        StringBuilder asb = new StringBuilder();
        for (int i = 0; i < iParts.size(); i++) {
            if (i > 0) {
                asb.append(iSep);
            }
            asb.append(iParts.get(i) == null ? "" : iParts.get(i));
        }
        return asb.toString();
    }
}
