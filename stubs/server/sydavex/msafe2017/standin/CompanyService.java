/*
 * Runs an HTTP server on a loopback port picked by the system and answers from rows read out of a
 * pipe-separated text file. handle sends every POST to soap, which takes the first element inside
 * the SOAP Body as the method and its child elements as named arguments, then calls answer under
 * this object's lock. answer routes on proc, tipe and the method name to reads, pricing or saves,
 * which exchange Rec records whose fields are split by AM and whose values are split by VM. Saved
 * documents, per-tipe counters and return totals are kept in maps that reset() rebuilds together
 * with the data. start() must run before url(), promoUrl() or any request, because those read the
 * server's address.
 */
package sydavex.msafe2017.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the company web service (the SOAP service behind config.UrlLogin / config.Url) and
 * for the promo pages of the B2B site (config.UrlPromo). A JDK HTTP server on 127.0.0.1 answers
 * Get_SP_MV, GET_SP_MV_DET, Save_SP_MV and SP_SAVE_MV for every proc the app calls, from the sample
 * sales office in stubs/sales-office.txt; what the app saves is kept in memory until reset().
 */
public class CompanyService {
    /**
     * AM separates the fields of a record and VM separates the values inside one field; VN is only
     * ever sent as a whole value in the default TREQ answer.
     */
    static final String AM = "\u00fe";
    static final String VM = "\u00fd";
    static final String VN = "\u00fa";
    /**
     * DispMsg prefix for new documents saved through SD.TransPay_Save or SD.MSAFE_Save; the new
     * number is appended to it.
     */
    static final String NEW_DOC = "Dokumen Pembayaran di Simpan di Nomor ";

    private final File myDataFile;
    private HttpServer myServer;
    /**
     * Record type (column 0) to the rows of that type. Each row keeps the type at index 0, so
     * column numbers match the 1-based positions of the file line.
     */
    private Map<String, List<String[]>> myData;
    /**
     * Proc name to its saved documents, keyed by document number or key. Deleted records go under
     * "deleted " plus the proc name.
     */
    private Map<String, Map<String, String>> mySaved;
    /**
     * Last number that act 1 handed out for each tipe; the first save of a tipe after reset gets
     * 1.
     */
    private Map<String, Integer> myCounter;
    /**
     * Return total of the latest TR pricing, keyed by field 18 of the record; RO or TG pricings
     * that send no returned lines reuse it.
     */
    private Map<String, Double> myReturTotal;

    /**
     * The data is loaded here through reset, so an unreadable file fails at construction with
     * IllegalStateException; the server waits for start().
     */
    public CompanyService(File iDataFile) {
        myDataFile = iDataFile;
        reset();
    }

    public void start() throws IOException {
        // Port 0 lets the system choose a free port, which url() and promoUrl() read back later.
        myServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        myServer.createContext("/", this::handle);
        myServer.start();
    }

    /** The service URL the app posts to; MSAFE_LOGIN hands it out as config.Url. */
    public String url() {
        return "http://127.0.0.1:" + myServer.getAddress().getPort() + "/ws_middle3/service.asmx";
    }

    /** The promo address base: the app adds serverdb + ".html". */
    public String promoUrl() {
        return "http://127.0.0.1:" + myServer.getAddress().getPort() + "/msafeimg/promo";
    }

    /** Reloads the data file and forgets every save. */
    public synchronized void reset() {
        myData = new HashMap<String, List<String[]>>();
        mySaved = new HashMap<String, Map<String, String>>();
        myCounter = new HashMap<String, Integer>();
        myReturTotal = new HashMap<String, Double>();
        try {
            for (String aline : Files.readAllLines(myDataFile.toPath(), StandardCharsets.UTF_8)) {
                // Only lines whose first character is '#' are comments; a line that starts with a
                // space and then '#' is loaded as data.
                if (aline.trim().isEmpty() || aline.startsWith("#")) continue;
                // With limit -1 trailing empty columns are kept, so "user|budi||" becomes four
                // cells and index 3 holds "" rather than being out of range.
                String[] arow = aline.split("\\|", -1);
                rows(arow[0]).add(arow);
            }
        } catch (IOException ex) {
            throw new IllegalStateException("Cannot read " + myDataFile, ex);
        }
    }

    /** The records of one type ("cust", "otc", "photo", ...), column 0 being the type. */
    public synchronized List<String[]> rows(String iType) {
        // The list returned is the live one, and an unknown type gets an empty list registered.
        // Callers add rows to it (TREQ saves) and change cells (customer saves), and those changes
        // last until reset.
        List<String[]> arows = myData.get(iType);
        if (arows == null) {
            arows = new ArrayList<String[]>();
            myData.put(iType, arows);
        }
        return arows;
    }

    /** The documents saved through one proc, e.g. "SD.SO_Save": document number (or key) to record. */
    public synchronized Map<String, String> docs(String iProc) {
        // Like rows, this returns the live map, created on first use; LinkedHashMap keeps
        // documents in the order they were saved.
        Map<String, String> adocs = mySaved.get(iProc);
        if (adocs == null) {
            adocs = new LinkedHashMap<String, String>();
            mySaved.put(iProc, adocs);
        }
        return adocs;
    }

    private void handle(HttpExchange iEx) throws IOException {
        byte[] abody;
        String atype = "text/xml; charset=utf-8";
        int acode = 200;
        try {
            String apath = iEx.getRequestURI().getPath();
            // Every POST is handled as SOAP whatever its path. A GET answers only on the promo
            // path built from office column 1; any other path gets 404.
            if (iEx.getRequestMethod().equals("POST")) {
                abody = soap(iEx).getBytes(StandardCharsets.UTF_8);
            } else if (apath.equals("/msafeimg/promo" + office()[1] + ".html")) {
                abody = promo().getBytes(StandardCharsets.UTF_8);
                atype = "text/html; charset=utf-8";
            } else {
                acode = 404;
                abody = "Not found".getBytes(StandardCharsets.UTF_8);
                atype = "text/plain";
            }
        } catch (Exception ex) {
            acode = 500;
            abody = ex.toString().getBytes(StandardCharsets.UTF_8);
            atype = "text/plain";
        }
        iEx.getResponseHeaders().set("Content-Type", atype);
        // The length is the UTF-8 byte count, which differs from the character count for non-ASCII
        // text.
        iEx.sendResponseHeaders(acode, abody.length);
        OutputStream aout = iEx.getResponseBody();
        aout.write(abody);
        aout.close();
    }

    /** Reads the method and its argument elements, answers with the method's Result element. */
    private String soap(HttpExchange iEx) throws Exception {
        DocumentBuilderFactory afactory = DocumentBuilderFactory.newInstance();
        afactory.setNamespaceAware(true);
        // Body is matched in any namespace. Its first element child is the method, and that
        // element's element children become arguments keyed by local name; when a name repeats,
        // the last one wins.
        Element abody = (Element) afactory.newDocumentBuilder().parse(iEx.getRequestBody())
                .getElementsByTagNameNS("*", "Body").item(0);
        Element amethod = firstElement(abody.getFirstChild());
        Map<String, String> aargs = new HashMap<String, String>();
        for (Element a = firstElement(amethod.getFirstChild()); a != null; a = firstElement(a.getNextSibling())) {
            aargs.put(a.getLocalName(), a.getTextContent());
        }
        Map<String, String> aanswer;
        // The lock keeps concurrent requests from interleaving their changes to the data, the
        // saved documents and the counters.
        synchronized (this) {
            aanswer = answer(amethod.getLocalName(), aargs);
        }
        String aname = amethod.getLocalName();
        StringBuilder aout = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><"
                + aname + "Response xmlns=\"http://tempuri.org/\"><" + aname + "Result>");
        // Values are escaped for &, < and >, but keys are written as they are. The LinkedHashMap
        // keeps answer's order, so ErrMsg is written before DispMsg.
        for (Map.Entry<String, String> e : aanswer.entrySet()) {
            aout.append('<').append(e.getKey()).append('>')
                    .append(e.getValue().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                    .append("</").append(e.getKey()).append('>');
        }
        return aout.append("</").append(aname).append("Result></").append(aname)
                .append("Response></soap:Body></soap:Envelope>").toString();
    }

    /**
     * Starts at iNode itself and skips whitespace, comments and any other non-element nodes; it
     * returns null when no element follows, and the caller then fails with a NullPointerException
     * that becomes a 500.
     */
    private static Element firstElement(Node iNode) {
        while (iNode != null && iNode.getNodeType() != Node.ELEMENT_NODE) iNode = iNode.getNextSibling();
        return (Element) iNode;
    }

    /** A refusal: its message goes back as ErrMsg. */
    static class Fault extends Exception {
        Fault(String iMsg) {
            super(iMsg);
        }
    }

    /**
     * Login is the only call checked before serverdb; every other call must send office column 1
     * as serverdb. Then the method name selects a save, and proc or tipe selects a read. A missing
     * argument reads as "", so an absent proc ends in the "tidak dikenal" Fault.
     */
    Map<String, String> answer(String iMethod, Map<String, String> iArgs) {
        Map<String, String> aout = new LinkedHashMap<String, String>();
        String aproc = arg(iArgs, "proc");
        String atipe = arg(iArgs, "tipe");
        String akey = arg(iArgs, "key");
        Rec amv = new Rec(arg(iArgs, "mv"));
        try {
            if (aproc.equals("MSAFE_LOGIN")) {
                String[] auser = find("user", 1, akey, "User " + akey + " tidak terdaftar");
                // Hasil carries three fields joined by AM: the office database name, this
                // service's URL and column 3 of the user row.
                aout.put("Hasil", office()[1] + AM + url() + AM + auser[3]);
                return aout;
            }
            if (!office()[1].equals(arg(iArgs, "serverdb"))) {
                throw new Fault("Database " + arg(iArgs, "serverdb") + " tidak dikenal");
            }
            if (iMethod.equals("SP_SAVE_MV")) {
                aout.put("ErrMsg", "");
                aout.put("DispMsg", saveCustomer(aproc, akey, amv));
                return aout;
            }
            if (iMethod.equals("Save_SP_MV")) {
                return save(aproc, atipe, arg(iArgs, "act"), akey, amv);
            }
            if (aproc.equals("SD.HargaDisc_Get")) {
                // The whole record goes back, with the computed prices written into it.
                aout.put("Hasil", price(atipe, amv).toString());
            } else if (atipe.equals("LOGIN2017-1")) {
                aout.put("Hasil", route(find("user", 1, akey, "User " + akey + " tidak terdaftar")).toString());
            } else if (aproc.equals("[IT].[TestFotocust]")) {
                List<String> aids = new ArrayList<String>();
                // A search runs only when field 1 of mv equals office column 2. It is a
                // case-insensitive substring match on "id name", so key "TOK" finds a customer
                // named "Toko Maju"; with no match at1 is "".
                if (amv.get(1).equals(office()[2])) {
                    for (String[] c : rows("cust")) {
                        if ((c[1] + " " + c[2]).toLowerCase().contains(akey.toLowerCase())) aids.add(c[1]);
                    }
                }
                aout.put("at1", String.join(VM, aids));
            } else if (aproc.equals("[SD].[MasterCust_Read]")) {
                String[] c = find("cust", 1, akey, "Customer " + akey + " tidak ada");
                // at6 and at7 come from columns 8 and 9 and at8 and at9 from columns 6 and 7, the
                // same columns saveCustomer writes; at10 is column 10 with its commas turned into
                // VM.
                at(aout, c[1], c[2], c[3], c[4], c[5], c[8], c[9], c[6], c[7], c[10].replace(",", VM));
            } else if (aproc.equals("[SD].[MSAFE_Read]")) {
                read(aout, atipe, akey, amv);
            } else {
                throw new Fault("Proc " + aproc + " " + atipe + " tidak dikenal");
            }
        } catch (Fault ex) {
            // Whatever was put before the Fault is dropped, so the answer holds only ErrMsg.
            aout.clear();
            aout.put("ErrMsg", ex.getMessage());
        }
        return aout;
    }

    private static String arg(Map<String, String> iArgs, String iName) {
        String aval = iArgs.get(iName);
        return aval == null ? "" : aval;
    }

    private static void at(Map<String, String> iOut, String... iAt) {
        for (int i = 0; i < iAt.length; i++) {
            iOut.put("at" + (i + 1), iAt[i]);
        }
    }

    private synchronized String[] office() {
        // The first office row in the file is the office; when there is none, an
        // IndexOutOfBoundsException ends the request as a 500.
        return rows("office").get(0);
    }

    /**
     * Returns the first row whose column iCol equals iVal exactly, or throws a Fault carrying
     * iMissing. A row shorter than iCol + 1 cells throws ArrayIndexOutOfBoundsException instead.
     */
    private String[] find(String iType, int iCol, String iVal, String iMissing) throws Fault {
        for (String[] r : rows(iType)) {
            if (r[iCol].equals(iVal)) return r;
        }
        throw new Fault(iMissing);
    }

    private String[] dsr(String iNo) throws Fault {
        return find("dsr", 1, iNo, "DSR " + iNo + " tidak ada");
    }

    private List<String[]> routeCustomers(String[] iDsr) throws Fault {
        List<String[]> acusts = new ArrayList<String[]>();
        // Column 13 is a comma list of customer ids, kept in order. An empty column splits to one
        // "" id and fails as "Customer  tidak ada".
        for (String aid : iDsr[13].split(",")) {
            acusts.add(find("cust", 1, aid, "Customer " + aid + " tidak ada"));
        }
        return acusts;
    }

    /** LOGIN2017-1: the user's DSR header, its customers, assets, last month, AR and reasons. */
    private Rec route(String[] iUser) throws Fault {
        // An empty column 4 means the user has no DSR.
        if (iUser[4].isEmpty()) throw new Fault("Tidak ada DSR untuk user " + iUser[1]);
        String[] d = dsr(iUser[4]);
        Rec r = new Rec("");
        // set pads the skipped positions with "", so the record runs through field 51 with the
        // gaps left empty.
        r.set(1, d[1]).set(2, d[2]).set(3, iUser[1]).set(4, d[3]).set(5, office()[2]).set(6, d[4]).set(12, d[5])
                .set(7, d[6]).set(13, d[7]).set(9, d[8]).set(16, d[9]).set(23, d[10]).set(50, d[11]).set(51, d[12]);
        Set<String> aids = new LinkedHashSet<String>();
        for (String[] c : routeCustomers(d)) {
            // Every customer adds one value to each of fields 39 to 62, so value i of every field
            // belongs to route customer i.
            aids.add(c[1]);
            r.add(39, c[1]).add(40, c[2]).add(41, c[3]).add(43, c[4]).add(44, c[5]).add(61, c[6]).add(62, c[7]);
        }
        // Each asset row also carries its customer's last month of sales (fields 60 and 48).
        for (String[] a : rows("aset")) {
            if (!aids.contains(a[1])) continue;
            // With no sales row the customer gets "" in fields 60 and 48; with several rows, the
            // last one in file order wins.
            String[] alast = {"", "", "", ""};
            for (String[] s : rows("sales")) {
                if (s[1].equals(a[1])) alast = s;
            }
            r.add(45, a[1]).add(46, a[2]).add(47, a[3]).add(60, alast[2]).add(48, alast[3]);
        }
        for (String[] a : rows("ar")) {
            if (!aids.contains(a[3])) continue;
            r.add(63, a[1]).add(64, a[2]).add(65, a[3]).add(66, a[4]).add(67, a[5]).add(68, a[6])
                    .add(69, find("cust", 1, a[3], "")[2]);
        }
        // Reasons are not filtered by DSR; every reason row is sent.
        for (String[] a : rows("reason")) {
            r.add(70, a[1]).add(71, a[2]);
        }
        return r;
    }

    /** The GET_SP_MV_DET reads of [SD].[MSAFE_Read], by tipe. */
    private void read(Map<String, String> iOut, String iTipe, String iKey, Rec iMv) throws Fault {
        String[] aoffice = office();
        if (iTipe.equals("HISBLN")) {
            String[] d = dsr(iMv.get(1));
            List<String> acust = new ArrayList<String>(), amonth = new ArrayList<String>(), atotal = new ArrayList<String>();
            for (String[] c : routeCustomers(d)) {
                // For each customer every sales row except the last is sent, since route already
                // sends the last one. With rows S1, S2, S3, S1 is added on reaching S2, S2 on
                // reaching S3, and S3 is left out.
                String[] alast = null;
                for (String[] s : rows("sales")) {
                    if (!s[1].equals(c[1])) continue;
                    if (alast != null) {
                        acust.add(alast[1]);
                        amonth.add(alast[2]);
                        atotal.add(alast[3]);
                    }
                    alast = s;
                }
            }
            // at1 is DSR column 8 and at2 office column 5; at3 to at6 stay empty; at7 to at9 are
            // parallel VM lists.
            at(iOut, d[8], aoffice[5], "", "", "", "", String.join(VM, acust), String.join(VM, amonth), String.join(VM, atotal));
        } else if (iTipe.equals("MSTRUTE")) {
            String[] d = dsr(iMv.get(1));
            Rec r = new Rec("");
            // Every customer in the file is listed, not only the route's customers; the DSR serves
            // only for the existence check and column 8.
            for (String[] c : rows("cust")) {
                r.add(5, c[1]).add(6, c[2]).add(7, c[3]).add(8, c[4]).add(9, c[5]);
            }
            at(iOut, d[8], aoffice[5], "", "", r.get(5), r.get(6), r.get(7), r.get(8), r.get(9));
        } else if (iTipe.equals("PROD") || iTipe.equals("PRODSJ")) {
            dsr(iMv.get(1));
            Rec r = new Rec("");
            Set<String> aunits = new LinkedHashSet<String>();
            for (String[] p : rows("prod")) {
                List<String> apunits = new ArrayList<String>();
                // Column 6 holds "unit:price" pairs. For "BOX:12000,PCS:1000", field 6 gets
                // "BOX,PCS", field 7 "BOX" and field 8 "12000".
                for (String u : p[6].split(",")) {
                    apunits.add(u.split(":")[0]);
                }
                // The units of all products, each once in first-seen order, become at6 of PROD.
                aunits.addAll(apunits);
                r.add(1, p[1]).add(2, p[2]).add(3, p[5]).add(4, p[4]).add(5, p[3]).add(6, String.join(",", apunits))
                        .add(7, apunits.get(0)).add(8, p[6].split(",")[0].split(":")[1]);
            }
            if (iTipe.equals("PROD")) {
                at(iOut, r.get(1), r.get(2), r.get(3), r.get(4), r.get(5), String.join(VM, aunits), r.get(7), r.get(8),
                        r.get(6), aoffice[4]);
            } else {
                at(iOut, r.get(1), r.get(2), r.get(3), r.get(4), r.get(5), r.get(6), r.get(7));
            }
        } else if (iTipe.equals("dropsj")) {
            // The key names the DSR. sj column 2 is the document number that SD.SO_Save act 2
            // accepts, and column 4 is the customer id, resolved to its name in field 3.
            dsr(iKey);
            Rec r = new Rec("");
            for (String[] s : rows("sj")) {
                if (!s[1].equals(iKey)) continue;
                r.add(1, s[2]).add(2, s[3]).add(3, find("cust", 1, s[4], "Customer " + s[4] + " tidak ada")[2])
                        .add(4, s[4]).add(5, s[5]);
            }
            at(iOut, r.get(1), r.get(2), r.get(3), r.get(4), r.get(5));
        } else if (iTipe.equals("HISTINV")) {
            histInv(iOut, find("cust", 1, iMv.get(1), "Customer " + iMv.get(1) + " tidak ada"));
        } else if (iTipe.equals("TREQ")) {
            dsr(iMv.get(1));
            // A DSR with no otc row gets "" in at1, VN in at2 to at4 and "New Request" in at5.
            // Otherwise the last matching row wins, and its number fills both at1 and at5.
            String[] o = {"", "New Request", VN, VN, VN};
            for (String[] q : rows("otc")) {
                if (q[1].equals(iMv.get(1))) o = new String[]{q[2], q[2], q[3], q[4], q[5]};
            }
            at(iOut, o[0], o[2], o[3], o[4], o[1]);
        } else {
            throw new Fault("[SD].[MSAFE_Read] " + iTipe + " tidak dikenal");
        }
    }

    /**
     * HISTINV: the customer's invoice lines grouped by product division, then by product and date
     * (at3 group, at4 product, at5 name, at6 date, at7 qty), the invoice numbers (at8), one entry
     * per group (at9) and the number of lines of each group (at11).
     */
    private void histInv(Map<String, String> iOut, String[] iCust) throws Fault {
        List<String[]> alines = new ArrayList<String[]>();
        for (String[] i : rows("inv")) {
            if (!i[3].equals(iCust[1])) continue;
            String[] p = find("prod", 1, i[4], "Produk " + i[4] + " tidak ada");
            // group, product, name, date as yyyy/MM/dd for the order, date, qty, invoice
            String[] d = i[2].split("/");
            // Invoice dates split on "/" are reordered third, first, second for the sort key, so
            // "03/15/2017" becomes "20170315"; a date with fewer than two slashes throws and
            // becomes a 500.
            alines.add(new String[]{p[3], p[1], p[2], d[2] + d[0] + d[1], i[2], i[5], i[1]});
        }
        // List.sort is stable, so lines with the same group, product and date keep their file
        // order.
        alines.sort(Comparator.comparing((String[] a) -> a[0]).thenComparing(a -> a[1]).thenComparing(a -> a[3]));
        Rec r = new Rec("");
        Map<String, Integer> agroups = new LinkedHashMap<String, Integer>();
        Set<String> arefs = new LinkedHashSet<String>();
        for (String[] l : alines) {
            r.add(3, l[0]).add(4, l[1]).add(5, l[2]).add(6, l[4]).add(7, l[5]);
            // Invoice numbers appear once each, in the order of the sorted lines.
            arefs.add(l[6]);
            // Groups are met in sorted order, so the names in at9 and the counts in at11 line up
            // position by position.
            agroups.put(l[0], agroups.containsKey(l[0]) ? agroups.get(l[0]) + 1 : 1);
        }
        List<String> acounts = new ArrayList<String>();
        for (Integer n : agroups.values()) {
            acounts.add(String.valueOf(n));
        }
        at(iOut, iCust[1], iCust[2], r.get(3), r.get(4), r.get(5), r.get(6), r.get(7), String.join(VM, arefs),
                String.join(VM, agroups.keySet()), "", String.join(VM, acounts));
    }

    /**
     * SD.HargaDisc_Get: prices each line from the price list and returns the record with the
     * prices. SO and IN: 57 qty x unit price, 40 the product's discount, 36 the total of
     * (57 - 40) with 10% tax. RC: 57 without discount, 36 their sum. RO and TG: the returned lines
     * (41/42/46) in 57 with total 74, the replacement lines (52/44/55) in 64 with total 76; a
     * replacement pricing without returned lines (tukar guling sends none) takes 74 from the
     * customer's last TR pricing.
     */
    private Rec price(String iTipe, Rec iMv) throws Fault {
        // SO reads quantities from field 44, IN and RC from field 42. Qty 2 at unit price 1500
        // with discount column 10 gives 57 = 3000, 40 = 300 and, as the only line, 36 = (3000 -
        // 300) × 1.1 = 2970.
        if (iTipe.equals("SO") || iTipe.equals("IN") || iTipe.equals("RC")) {
            int aqty = iTipe.equals("SO") ? 44 : 42;
            double atotal = 0;
            for (int i = 1; i <= iMv.count(41); i++) {
                String[] p = find("prod", 1, iMv.get(41, i), "Produk " + iMv.get(41, i) + " tidak ada di daftar harga");
                double aline = number(iMv.get(aqty, i)) * unitPrice(p, iMv.get(46, i));
                double adisc = iTipe.equals("RC") ? 0 : aline * number(p[7]) / 100;
                iMv.set(57, i, text(aline)).set(40, i, text(adisc));
                atotal += aline - adisc;
            }
            return iMv.set(36, text(iTipe.equals("RC") ? atotal : atotal * 1.1));
        }
        // Every tipe other than SO, IN and RC is priced here, unknown ones included.
        double aretur = 0;
        for (int i = 1; i <= iMv.count(41); i++) {
            String[] p = find("prod", 1, iMv.get(41, i), "Produk " + iMv.get(41, i) + " tidak ada di daftar harga");
            double aline = number(iMv.get(42, i)) * unitPrice(p, iMv.get(46, i));
            iMv.set(57, i, text(aline));
            aretur += aline;
        }
        // TR stores its return total under field 18. A later pricing with lines in 41 uses its own
        // computed total; without lines it takes the stored one when field 18 matches.
        if (iTipe.equals("TR")) {
            myReturTotal.put(iMv.get(18), aretur);
        } else if (iMv.count(41) == 0 && myReturTotal.containsKey(iMv.get(18))) {
            aretur = myReturTotal.get(iMv.get(18));
        }
        double aganti = 0;
        for (int i = 1; i <= iMv.count(52); i++) {
            String[] p = find("prod", 1, iMv.get(52, i), "Produk " + iMv.get(52, i) + " tidak ada di daftar harga");
            double aline = number(iMv.get(44, i)) * unitPrice(p, iMv.get(55, i));
            iMv.set(64, i, text(aline));
            aganti += aline;
        }
        return iMv.set(74, text(aretur)).set(76, text(aganti));
    }

    /**
     * An empty unit takes the first listed price; units match case-insensitively, so "pcs" finds
     * "PCS:1000".
     */
    private static double unitPrice(String[] iProd, String iUnit) throws Fault {
        for (String u : iProd[6].split(",")) {
            String[] aup = u.split(":");
            if (iUnit.isEmpty() || aup[0].equalsIgnoreCase(iUnit)) return Double.parseDouble(aup[1]);
        }
        throw new Fault("Satuan " + iUnit + " tidak ada untuk produk " + iProd[1]);
    }

    /**
     * Trims and reads a comma as the decimal point, so " 2,5" gives 2.5; text that is not a
     * number, "" included, is refused as a Fault.
     */
    private static double number(String iText) throws Fault {
        try {
            return Double.parseDouble(iText.trim().replace(",", "."));
        } catch (NumberFormatException ex) {
            throw new Fault("Jumlah " + iText + " bukan angka");
        }
    }

    /**
     * Rounds half up to 2 decimals and writes no exponent and no trailing zeros: 12.345 gives
     * "12.35" and 100.0 gives "100".
     */
    static String text(double iVal) {
        return BigDecimal.valueOf(iVal).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    /**
     * Save_SP_MV: act 1 numbers a new document, 2 replaces and 3 deletes the one the key names
     * (what the delete sent is kept under "deleted " + proc); SD.SO_Save's act 2 also takes a served
     * SJ number, the dropper's confirmation.
     * Payments and MSAFE_Save answer a new document with Hasil "New" and the number in DispMsg;
     * the other procs with the number in Hasil.
     */
    private Map<String, String> save(String iProc, String iTipe, String iAct, String iKey, Rec iMv) throws Fault {
        Map<String, String> aout = new LinkedHashMap<String, String>();
        Map<String, String> adocs = docs(iProc);
        if (iProc.equals("[SD].[DSR_Pst]")) {
            // The key must name a DSR. Its record replaces any earlier one stored under that key,
            // and the answer is always "New".
            dsr(iKey);
            adocs.put(iKey, iMv.toString());
            aout.put("Hasil", "New");
            aout.put("DispMsg", "Expense sudah di simpan " + iKey);
            return aout;
        }
        if (iProc.equals("SD.MSAFE_Save") && iTipe.equals("TREQ") && iAct.equals("2")) {
            // The key is the DSR: its request is updated, or a first one is made.
            dsr(iKey);
            for (String[] q : rows("otc")) {
                if (!q[1].equals(iKey)) continue;
                q[3] = iMv.get(2);
                q[4] = iMv.get(3);
                q[5] = iMv.get(4);
                adocs.put(q[2], iMv.toString());
                aout.put("Hasil", q[2]);
                aout.put("DispMsg", "Request OTC " + q[2] + " di update");
                return aout;
            }
            iAct = "1";
        }
        boolean anewstyle = iProc.equals("SD.TransPay_Save") || iProc.equals("SD.MSAFE_Save");
        // Only these five procs and the two new-style ones can save; anything else is refused.
        if (!Arrays.asList("SD.SO_Save", "SD.Trans_Save", "SD.RO_TG_Save", "SD.TransTG_Save",
                "[SD].[DSRCall_Save]").contains(iProc) && !anewstyle) {
            throw new Fault("Proc " + iProc + " " + iTipe + " tidak dikenal");
        }
        if (iAct.equals("1")) {
            // Numbers run per tipe, not per proc, so two procs saving tipe SO share one sequence:
            // the first gets "SO00001". Past 99999 the number grows to six digits.
            int n = myCounter.containsKey(iTipe) ? myCounter.get(iTipe) + 1 : 1;
            myCounter.put(iTipe, n);
            String ano = iTipe + String.format("%05d", n);
            adocs.put(ano, iMv.toString());
            if (iTipe.equals("TREQ")) {
                // The new request gets an otc row, so later TREQ reads and act 2 updates can find
                // it.
                rows("otc").add(new String[]{"otc", iKey, ano, iMv.get(2), iMv.get(3), iMv.get(4)});
            }
            aout.put("Hasil", anewstyle ? "New" : ano);
            aout.put("DispMsg", anewstyle ? NEW_DOC + ano : "Dokumen " + ano + " di simpan");
        } else if (iAct.equals("2") || iAct.equals("3")) {
            // Acts 2 and 3 need a key already saved through the same proc. The one exception is
            // SD.SO_Save act 2 with a key found in sj column 2, which is then stored as a new
            // entry.
            if (!adocs.containsKey(iKey)) {
                // A dropper confirms (act 2) a delivery note that dropsj served.
                if (!iAct.equals("2") || !iProc.equals("SD.SO_Save")) throw new Fault("Dokumen " + iKey + " tidak ada");
                find("sj", 2, iKey, "Dokumen " + iKey + " tidak ada");
            }
            if (iAct.equals("2")) {
                adocs.put(iKey, iMv.toString());
            } else {
                adocs.remove(iKey);
                // A later delete of the same key replaces the earlier deleted record.
                docs("deleted " + iProc).put(iKey, iMv.toString());
            }
            aout.put("Hasil", iKey);
            aout.put("DispMsg", "Dokumen " + iKey + (iAct.equals("2") ? " di update" : " di hapus"));
        } else {
            // Any other act, including an empty one, is refused.
            throw new Fault("Aksi " + iAct + " tidak dikenal");
        }
        return aout;
    }

    /** SP_SAVE_MV: the customer's profile (6, 7, 10) and, for the location save, lat/lon (8, 9). */
    private String saveCustomer(String iProc, String iKey, Rec iMv) throws Fault {
        String[] c = find("cust", 1, iKey, "Customer " + iKey + " tidak ada");
        boolean alokasi = iProc.equals("SD.MasterCustLokasi_Save");
        if (!alokasi && !iProc.equals("SD.MasterCustProf_Save")) throw new Fault("Proc " + iProc + " tidak dikenal");
        // An empty value keeps the old cell. Fields 6, 7 and 10 land in the columns
        // MasterCust_Read returns as at6, at7 and at10, so a save reads back the same.
        if (!iMv.get(6).isEmpty()) c[8] = iMv.get(6);
        if (!iMv.get(7).isEmpty()) c[9] = iMv.get(7);
        if (!iMv.get(10).isEmpty()) c[10] = iMv.get(10).replace(VM, ",");
        if (alokasi) {
            // The location save writes latitude and longitude even when they are empty.
            c[6] = iMv.get(8);
            c[7] = iMv.get(9);
        }
        docs(iProc).put(iKey, iMv.toString());
        return (alokasi ? "Lokasi" : "Profil") + " customer " + c[2] + " di simpan";
    }

    /** The promo page: the products that carry a discount, with their prices. */
    private synchronized String promo() {
        StringBuilder aout = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Promo "
                + office()[3] + "</title></head><body><h1>Promo " + office()[3] + "</h1><ul>");
        for (String[] p : rows("prod")) {
            // Column 7 must parse as a number; text that does not throws and the GET answers 500.
            if (Double.parseDouble(p[7]) == 0) continue;
            aout.append("<li>").append(p[2]).append(": diskon ").append(p[7]).append("% (")
                    .append(p[6].replace(":", " Rp ").replace(",", ", ")).append(")</li>");
        }
        return aout.append("</ul></body></html>").toString();
    }

    /** A record as the app sends it: fields joined by char 254, values by char 253, both 1-based. */
    static class Rec {
        /**
         * Positions are 1-based for callers and map to index n - 1 of this list.
         */
        final List<String> f = new ArrayList<String>();

        Rec(String iText) {
            // Empty text gives a record with no fields rather than one empty field; limit -1 keeps
            // trailing empty fields.
            if (!iText.isEmpty()) Collections.addAll(f, iText.split(AM, -1));
        }

        String get(int n) {
            // Past the end get returns "" and does not throw, so missing fields read as empty.
            return n <= f.size() ? f.get(n - 1) : "";
        }

        String get(int n, int i) {
            String[] v = get(n).split(VM, -1);
            return i <= v.length ? v[i - 1] : "";
        }

        int count(int n) {
            // An empty field counts 0 values; otherwise every VM part counts, so "a" + VM + ""
            // counts 2.
            return get(n).isEmpty() ? 0 : get(n).split(VM, -1).length;
        }

        Rec set(int n, String iVal) {
            while (f.size() < n) f.add("");
            f.set(n - 1, iVal);
            return this;
        }

        Rec set(int n, int i, String iVal) {
            // Values are padded first, so setting value 2 of an empty field gives "" + VM + the
            // value.
            List<String> v = new ArrayList<String>(Arrays.asList(get(n).split(VM, -1)));
            while (v.size() < i) v.add("");
            v.set(i - 1, iVal);
            return set(n, String.join(VM, v));
        }

        /**
         * Keeps the values add has appended to each field. It ignores what the parsed text or set
         * put there, so the first add to a field replaces its old content.
         */
        private final Map<Integer, List<String>> myAdded = new HashMap<Integer, List<String>>();

        /** Appends a value to a field this record is building (its first value may be empty). */
        Rec add(int n, String iVal) {
            List<String> avals = myAdded.get(n);
            if (avals == null) {
                avals = new ArrayList<String>();
                myAdded.put(n, avals);
            }
            avals.add(iVal);
            return set(n, String.join(VM, avals));
        }

        @Override
        public String toString() {
            return String.join(AM, f);
        }
    }
}
