/*
 * Holds one DSR header and, in SetData, brings the device's local tables in line with it. Header
 * fields come from fixed positions of an mvitem record, and its repeating fields fill customer,
 * asset, sales-history, receivable and reason rows. Depending on the DSR type, server reads then
 * fill route customers, monthly history, products and dropper transactions. All storage goes
 * through adapters and user state on the shared config object. Each fetch method builds an mvitem
 * request, calls a server read procedure, and only when getIErrMsg is null splits the reply
 * columns on config.VM and replaces its table.
 */
package sydavex.msafe2017.clsumum;

import android.database.Cursor;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import sydavex.msafe2017.webservice.GET_SP_MV_DET;

public class cdsr {
    /**
     * Key for every DSR-row read and write below; it stays empty until SetData runs.
     */
    private String _noDSR = "";
    private String _TglDsR = "";
    private String _TipeDSR = "";
    private String _IDSoff = "";
    private String _Personal = "";
    private String _NamaPersonal = "";
    private String _Assistant = "";
    private String _NamaAssistant = "";
    private String _NoPol = "";
    private String _IDRute = "";
    private String _KmAwal = "";
    private String _KmAkhir = "";


    private String _JamAwal = "";
    private String _JamAkhir = "";

    private String _Bbm = "";
    private String _Parkir = "";
    private String _Tol = "";
    private String _Repair = "";
    private String _Bongkar = "";
    private String _NoteExp = "";

    public String get_noDSR() {
        return _noDSR;
    }

    public String get_TglDsR() {
        return _TglDsR;
    }

    /**
     * Converts MM/dd/yyyy into dd MMM yyyy, for example 03/05/2017 becomes 05 Mar 2017. If the
     * parse fails, the stored date is returned as it is.
     */
    public String Get_TglDSRFormat(){
        String string = _TglDsR;
        DateFormat aformat = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
        Date date = null;
        try {
            date = aformat.parse(string);
        } catch (ParseException e) {
            e.printStackTrace();
            return string;
        }

        // This pattern uses the device's default locale, so the month abbreviation follows that
        // locale, while parsing above is fixed to English.
        SimpleDateFormat bformat = new SimpleDateFormat("dd MMM yyyy");
        return bformat.format(date);
    }

    public String get_TipeDSR() {
        return _TipeDSR;
    }

    public String get_IDSoff() {
        return _IDSoff;
    }

    public String get_Personal() {
        return _Personal;
    }

    public String get_NamaPersonal() {
        return _NamaPersonal;
    }

    public String get_Assistant() {
        return _Assistant;
    }

    public String get_NamaAssistant() {
        return _NamaAssistant;
    }

    public String get_NoPol() {
        return _NoPol;
    }

    public String get_IDRute() {
        return _IDRute;
    }

    /**
     * Copies header fields from fixed positions of iMvitem, then rebuilds local tables from its
     * repeating fields and from server calls. The order of steps matters: idrute and idrutecust
     * are written before the route fetches read them, and the user ID is set before GetAllproduct
     * sends it.
     */
    public void SetData(mvitem iMvitem) {
        _noDSR = iMvitem.GetData(1);
        _TglDsR = iMvitem.GetData(2);
        _TipeDSR = iMvitem.GetData(4);
        _IDSoff = iMvitem.GetData(5);
        _Personal = iMvitem.GetData(6);
        _NamaPersonal = iMvitem.GetData(12);
        _Assistant = iMvitem.GetData(7);
        _NamaAssistant = iMvitem.GetData(13);
        _NoPol = iMvitem.GetData(16);
        _IDRute = iMvitem.GetData(9);
        String adat = iMvitem.GetData(50);
        // Decimal commas become points, so a sales value of 12,5 is stored as 12.5.
        adat = adat.replace(",", ".");
        config.myuser._sales = adat;
        adat = iMvitem.GetData(51);
        adat = adat.replace(",", ".");
        config.myuser._target = adat;
        config.configAdapter.updateConfig("idrute", _IDRute);
        config.configAdapter.updateConfig("idrutecust", _IDRute);
        config.myuser.set_sID(iMvitem.GetData(23));

        try {
            // Runs before the customers below are checked and created, so a customer stored for an
            // earlier DSR is created again for this one instead of being skipped and then removed.
            config.custAdapter.deleteOtherDSR(_noDSR);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // DCount gives how many values field 39 holds. Values are 1-based, so pass i reads value
        // i+1 of each customer field, and i+1 also becomes the route order. Fields 43 and 44 go
        // through Integer.parseInt, so an empty or non-numeric value there throws and stops
        // SetData before the later tables are rebuilt.
        Integer ajmlrec = iMvitem.DCount(39);
        for (int i = 0; i<ajmlrec;i++) {
            config.custAdapter.CheckandcreateCustomer(iMvitem.GetData(39,i+1), iMvitem.GetData(40,i+1), iMvitem.GetData(41,i+1), "0", ""
                    , "", "dsr", _noDSR, i+1, Integer.parseInt(iMvitem.GetData(43,i+1)),Integer.parseInt(iMvitem.GetData(44,i+1))
                    ,iMvitem.GetData(61,i+1),iMvitem.GetData(62,i+1));
        }

        // Each of these tables is emptied before refilling, so it holds only this record's rows; a
        // failed delete is only logged and the inserts still run.
        ajmlrec = iMvitem.DCount(45);
        try {
            config.asetAdapter.deleteAll();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        for (int i = 0; i<ajmlrec;i++) {
            config.asetAdapter.createAset(iMvitem.GetData(45,i+1), iMvitem.GetData(46,i+1), iMvitem.GetData(47,i+1));
        }


        // The row count comes from field 48, while each row also takes value i+1 of fields 45 and
        // 60.
        ajmlrec = iMvitem.DCount(48);
        try {
            config.histjualAdapter.deleteAll();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        for (int i = 0; i<ajmlrec;i++) {
            config.histjualAdapter.createData(iMvitem.GetData(45,i+1), iMvitem.GetData(60,i+1), iMvitem.GetData(48,i+1));
        }


        try {
            config.custAdapter.deleteOtherDSR(_noDSR);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            config.transAdapter.deleteTransDsrlain(_noDSR);
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        // The local DSR row is created before rows of other DSRs are removed; the odometer and
        // expense accessors below read and update this row.
        config.dsrAdapter.createDSR(_noDSR);

        try {
            config.dsrAdapter.deleteOtherDSR(_noDSR);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Receivable rows take seven parallel fields, 63 to 69, read at the same position.
        ajmlrec = iMvitem.DCount(63);
        try {
            config.arAdapter.deleteAll();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        for (int i = 0; i<ajmlrec;i++) {
            config.arAdapter.createdata(iMvitem.GetData(63,i+1), iMvitem.GetData(64,i+1), iMvitem.GetData(65,i+1), iMvitem.GetData(66,i+1) ,iMvitem.GetData(67,i+1), iMvitem.GetData(68,i+1),iMvitem.GetData(69,i+1));
        }

        // This test reads config.myDSR's type, while the K test below reads this object's own
        // field; the two agree when this object is config.myDSR.
        if (!config.myDSR._TipeDSR.equals("D")) //selain Dropper
        {
            GetHistoriPenjualanNbulan();
            GetAllCust();
            GetAllproduct();

        } else {
            getinvdropper();
            GetAllproduct();

        }
        // Type K gets both product lists: the general one above and the second one fetched here.
        if (_TipeDSR.equals("K")) {
            GetAllproductKanvas();
        }

        ajmlrec = iMvitem.DCount(70);
        try {
            config.alasanAdapter.deleteAll();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        for (int i = 0; i<ajmlrec;i++) {
            config.alasanAdapter.createAlasan(iMvitem.GetData(70,i+1), iMvitem.GetData(71,i+1));
        }


    }

    public void save_inv(mvitem imvitem) {

    }


    /**
     * Asks the server for this DSR's records and, on success, replaces the SJNOK transactions; the
     * DSR number goes in _noDSR here, where the other fetches pass an empty string. Returned
     * columns are split on config.VM and read in parallel by position. Each position gives one
     * transaction that stores value 4 and value 1 in their own slots, plus all five values packed
     * as mvitem contents.
     */
    public void getinvdropper() {
        mvitem amvitem = new mvitem();
        amvitem.SetData(1, "1");
        amvitem.SetData(2, "3");

        GET_SP_MV_DET aspget = new GET_SP_MV_DET();
        String amv = amvitem.Contents();
        aspget.get_sp(config.serverdb, "1", _noDSR, amv, "[SD].[MSAFE_Read]", "OTH", "dropsj");

        if (aspget.getIErrMsg() == null) {
            String[] aAt1 = aspget.get_at1().split(Character.toString(config.VM));
            String[] aAt2 = aspget.get_at2().split(Character.toString(config.VM));
            String[] aAt3 = aspget.get_at3().split(Character.toString(config.VM));
            String[] aAt4 = aspget.get_at4().split(Character.toString(config.VM));
            String[] aAt5 = aspget.get_at5().split(Character.toString(config.VM));


            mvitem bmvitem = new mvitem();


            config.transAdapter.deleteTransSJNOK();

            // The row count is taken from column 1. String.split drops trailing empty strings, so
            // a column ending in empty values is shorter than column 1 and its index lookups
            // throw. An empty column 1 still splits into one empty string, which gives one blank
            // row.
            Integer ajmlrec = aAt1.length;
            for (int i = 0; i < ajmlrec; i++) {
                bmvitem = new mvitem();
                bmvitem.SetData(1, aAt1[i]);
                bmvitem.SetData(2, aAt2[i]);
                bmvitem.SetData(3, aAt3[i]);
                bmvitem.SetData(4, aAt4[i]);
                bmvitem.SetData(5, aAt5[i]);
                config.transAdapter.createTrans("SJNOK", aAt4[i], config.myDSR.get_noDSR(), "", aAt1[i], "", "", "", "", bmvitem.Contents(), "");
            }

        }
    }

    /**
     * Sends the DSR number with the stored idrute and jamrute values. On success it saves the
     * returned route values for the next call and replaces the monthly sales history with columns
     * 7 to 9.
     */
    public void GetHistoriPenjualanNbulan() {
        String aIdRute = "NULL";
        String aJamRute = "NULL";
        Boolean aAdaJam = false;
        Cursor acur = config.configAdapter.getConfigBy("idrute");
        // With no idrute entry, both values are sent as the literal text NULL; jamrute is only
        // looked up when idrute exists.
        if (acur == null) {


            aAdaJam = true;
        } else {
            acur.moveToFirst();
            aIdRute = acur.getString(2);
            acur.close();

            Cursor bcur = config.configAdapter.getConfigBy("jamrute");

            if (bcur == null) {


                aAdaJam = true;
            } else {
                bcur.moveToFirst();
                aJamRute = bcur.getString(2);
                bcur.close();
                // A stored value under three characters, such as ab, is sent as an empty string.
                if (aJamRute.length()< 3) {
                    aJamRute = "";
                    aAdaJam = true;
                }

            }

        }
        mvitem amvitem = new mvitem();
        amvitem.SetData(1, _noDSR);
        amvitem.SetData(2, aIdRute);
        amvitem.SetData(3, aJamRute);

        GET_SP_MV_DET aspget = new GET_SP_MV_DET();
        String amv = amvitem.Contents();
        aspget.get_sp(config.serverdb, "1", "", amv, "[SD].[MSAFE_Read]", "OTH", "HISBLN");

        if (aspget.getIErrMsg() == null) {

            String aAt1 = aspget.get_at1();
            String aAt2 = aspget.get_at2();


            String[] aAt7 = aspget.get_at7().split(Character.toString(config.VM));
            String[] aAt8 = aspget.get_at8().split(Character.toString(config.VM));
            String[] aAt9 = aspget.get_at9().split(Character.toString(config.VM));


            mvitem bmvitem = new mvitem();
            config.configAdapter.updateConfig("idrute", aAt1);
            config.configAdapter.updateConfig("jamrute", aAt2);


            Integer ajmlrec = aAt7.length;
            try {
                config.histjualNblnAdapter.deleteAll();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            for (int i = 0; i < ajmlrec; i++) {
                config.histjualNblnAdapter.createData(aAt7[i], aAt8[i], aAt9[i]);
            }
        }
    }

    /**
     * Follows the same flow as GetHistoriPenjualanNbulan but is keyed on idrutecust and
     * jamrutecust. It rebuilds the all-customer table from columns 5 to 9, numbering customers by
     * position from 1. Columns 8 and 9 are parsed as integers, which throws on non-numeric values.
     */
    public void GetAllCust() {
        String aIdRute = "NULL";
        String aJamRute = "NULL";
        Boolean aAdaJam = false;
        Cursor acur = config.configAdapter.getConfigBy("idrutecust");
        if (acur == null) {


            aAdaJam = true;
        } else {
            acur.moveToFirst();
            aIdRute = acur.getString(2);
            acur.close();

            Cursor bcur = config.configAdapter.getConfigBy("jamrutecust");

            if (bcur == null) {


                aAdaJam = true;
            } else {
                bcur.moveToFirst();
                aJamRute = bcur.getString(2);
                bcur.close();
                if (aJamRute.length()< 3) {
                    aJamRute = "";
                    aAdaJam = true;
                }

            }

        }
        mvitem amvitem = new mvitem();
        amvitem.SetData(1, _noDSR);
        amvitem.SetData(2, aIdRute);
        amvitem.SetData(3, aJamRute);

        GET_SP_MV_DET aspget = new GET_SP_MV_DET();
        String amv = amvitem.Contents();
        aspget.get_sp(config.serverdb, "1", "", amv, "[SD].[MSAFE_Read]", "OTH", "MSTRUTE");

        if (aspget.getIErrMsg() == null) {

            String aAt1 = aspget.get_at1();
            String aAt2 = aspget.get_at2();


            String[] aAt5 = aspget.get_at5().split(Character.toString(config.VM));
            String[] aAt6 = aspget.get_at6().split(Character.toString(config.VM));
            String[] aAt7 = aspget.get_at7().split(Character.toString(config.VM));
            String[] aAt8 = aspget.get_at8().split(Character.toString(config.VM));
            String[] aAt9 = aspget.get_at9().split(Character.toString(config.VM));


            mvitem bmvitem = new mvitem();
            config.configAdapter.updateConfig("idrutecust", aAt1);
            config.configAdapter.updateConfig("jamrutecust", aAt2);


            Integer ajmlrec = aAt5.length;
            try {
                config.allcustAdapter.deleteAll();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            for (int i = 0; i < ajmlrec; i++) {
                config.allcustAdapter.createAllCustomer(aAt5[i], aAt6[i], aAt7[i], i+1, Integer.parseInt(aAt8[i]), Integer.parseInt(aAt9[i]), "", "", "");
            }

        }
    }

    /**
     * Sends the stored msafeprod value with the DSR number. After success, column 10 of the reply
     * becomes the new msafeprod value and the product table is rebuilt from the per-product
     * columns.
     */
    public void GetAllproduct() {
        String aVersiProd = "";
        Cursor acur = config.configAdapter.getConfigBy("msafeprod");
        if (acur != null) {
            acur.moveToFirst();
            aVersiProd = acur.getString(2);
            acur.close();
            // Values under three characters are sent as empty, the same rule the route fetches
            // use.
            if (aVersiProd.length()< 3 ) {aVersiProd = "";}
        }


        mvitem amvitem = new mvitem();
        amvitem.SetData(1, _noDSR);
        amvitem.SetData(2, aVersiProd);

        GET_SP_MV_DET aspget = new GET_SP_MV_DET();
        String amv = amvitem.Contents();
        // Passes the user ID set in SetData, where the route fetches pass 1.
        aspget.get_sp(config.serverdb, config.myuser.get_sID(), "", amv, "[SD].[MSAFE_Read]", "OTH", "PROD");

        if (aspget.getIErrMsg() == null) {
            config.configAdapter.updateConfig("msafeprod", aspget.get_at10());
            String[] aAt1 = aspget.get_at1().split(Character.toString(config.VM));
            String[] aAt2 = aspget.get_at2().split(Character.toString(config.VM));
            String[] aAt3 = aspget.get_at3().split(Character.toString(config.VM));
            String[] aAt4 = aspget.get_at4().split(Character.toString(config.VM));
            String[] aAt5 = aspget.get_at5().split(Character.toString(config.VM));
            // Column 6 is kept whole rather than split, and is stored below as the single SAT
            // config value.
            String aAt6 = aspget.get_at6();

            String[] aAt7 = aspget.get_at7().split(Character.toString(config.VM));
            String[] aAt8 = aspget.get_at8().split(Character.toString(config.VM));
            String[] aAt9 = aspget.get_at9().split(Character.toString(config.VM));

            Integer ajmlrec = aAt1.length;
            try {
                config.prodAdapter.deleteAll();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            for (int i = 0; i < ajmlrec; i++) {
                config.prodAdapter.createProduct(aAt1[i], aAt2[i], aAt3[i], aAt4[i], aAt5[i], aAt7[i], "", aAt9[i]);
            }
            try {
                config.configAdapter.deleteconfig("SAT");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            config.configAdapter.updateConfig("SAT", aAt6);
        }
    }

    /**
     * Always sends an empty version and rebuilds the second product table. Here column 6 is split
     * per product and passed where GetAllproduct passes column 9.
     */
    public void GetAllproductKanvas() {
        String aVersiProd = "";

        mvitem amvitem = new mvitem();
        amvitem.SetData(1, _noDSR);
        amvitem.SetData(2, aVersiProd);

        GET_SP_MV_DET aspget = new GET_SP_MV_DET();
        String amv = amvitem.Contents();
        aspget.get_sp(config.serverdb, config.myuser.get_sID(), "", amv, "[SD].[MSAFE_Read]", "OTH", "PRODSJ");

        if (aspget.getIErrMsg() == null) {
            String[] aAt1 = aspget.get_at1().split(Character.toString(config.VM));
            String[] aAt2 = aspget.get_at2().split(Character.toString(config.VM));
            String[] aAt3 = aspget.get_at3().split(Character.toString(config.VM));
            String[] aAt4 = aspget.get_at4().split(Character.toString(config.VM));
            String[] aAt5 = aspget.get_at5().split(Character.toString(config.VM));
            String[] aAt6 = aspget.get_at6().split(Character.toString(config.VM));

            String[] aAt7 = aspget.get_at7().split(Character.toString(config.VM));


            Integer ajmlrec = aAt1.length;
            try {
                config.prodAdapterSJ.deleteAll();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            for (int i = 0; i < ajmlrec; i++) {
                config.prodAdapterSJ.createProduct(aAt1[i], aAt2[i], aAt3[i], aAt4[i], aAt5[i], aAt7[i], "", aAt6[i]);
            }
        }
    }


    /**
     * Reads column 1 of the stored DSR row, which in rsDSR's created column order is KMawal;
     * get_KmAkhir reads column 2, KMakhir. The _KmAwal field is not consulted.
     */
    public String get_KmAwal() {
        String aval = "";
        Cursor acur = config.dsrAdapter.getDsr(_noDSR, aval);
        aval = acur.getString(1);
        acur.close();
        return aval;
    }

    /**
     * Updates both the field and the stored row. The getters read the row, so a value set here is
     * seen by a new cdsr instance for the same DSR.
     */
    public void set_KmAwal(String iKm) {
        _KmAwal = iKm;
        config.dsrAdapter.updateDSRbyCol("KMawal", iKm, _noDSR);
    }


    public String get_KmAkhir() {
        String aval = "";
        Cursor acur = config.dsrAdapter.getDsr(_noDSR, aval);
        aval = acur.getString(2);
        acur.close();
        return aval;
    }

    public void set_KmAkhir(String iKm) {
        _KmAkhir = iKm;
        config.dsrAdapter.updateDSRbyCol("KMakhir", iKm, _noDSR);
    }



    public void set_Bbm(String ival) {
        _Bbm = ival;
        config.dsrAdapter.updateDSRbyCol("Bbm", ival, _noDSR);
    }

    /**
     * Each expense getter re-reads its column from the stored row and refreshes the field with it.
     */
    public String get_Bbm() {
        _Bbm = config.dsrAdapter.getval(_noDSR, "Bbm");
        return _Bbm;
    }

    public void set_Parkir(String ival) {
        _Parkir = ival;
        config.dsrAdapter.updateDSRbyCol("Parkir", ival, _noDSR);
    }

    public String get_Parkir() {
        _Parkir = config.dsrAdapter.getval(_noDSR, "Parkir");
        return _Parkir;
    }


    public void set_Tol(String ival) {
        _Tol = ival;
        config.dsrAdapter.updateDSRbyCol("Tol", ival, _noDSR);
    }

    public String get_Tol() {
        _Tol = config.dsrAdapter.getval(_noDSR, "Tol");
        return _Tol;
    }


    public void set_Repair(String ival) {
        _Repair = ival;
        config.dsrAdapter.updateDSRbyCol("Repair", ival, _noDSR);
    }

    public String get_Repair() {
        _Repair = config.dsrAdapter.getval(_noDSR, "Repair");
        return _Repair;
    }


    public void set_Bongkar(String ival) {
        _Bongkar = ival;
        config.dsrAdapter.updateDSRbyCol("Bongkar", ival, _noDSR);
    }

    public String get_Bongkar() {
        _Bongkar = config.dsrAdapter.getval(_noDSR, "Bongkar");
        return _Bongkar;
    }

    public void set_NoteExp(String ival) {
        _NoteExp = ival;
        config.dsrAdapter.updateDSRbyCol("NoteExp", ival, _noDSR);
    }

    public String get_NoteExp() {
        _NoteExp = config.dsrAdapter.getval(_noDSR, "NoteExp");
        return _NoteExp;
    }


}
