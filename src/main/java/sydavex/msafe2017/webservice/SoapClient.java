/*
 * call builds a SOAP envelope by hand, pairing each value with the name at the same index. It
 * posts the envelope with HttpURLConnection and parses the reply with a namespace-aware DOM
 * parser. It returns the child elements of the first <method>Result as a name-to-text map, and
 * value() reads that map with "" for absent names. A status other than 200, a missing result
 * element, or a transport or parse error is thrown to the caller. The wrapper classes catch it and
 * store its text.
 */
package sydavex.msafe2017.webservice;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * One SOAP 1.1 call to the company web service: the arguments go out as elements of the method, the
 * elements of its MethodResult come back by name.
 */
class SoapClient {

    /**
     * The two lists differ only by act, placed after mv. Callers must pass their values in this
     * order.
     */
    static final String[] GET_ARGS = {"serverdb", "sID", "key", "mv", "proc", "module", "tipe"};
    static final String[] SAVE_ARGS = {"serverdb", "sID", "key", "mv", "act", "proc", "module", "tipe"};

    static Map<String, String> call(String iUrl, String iMethod, String[] iNames, String... iValues) throws Exception {
        StringBuilder abody = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><"
                + iMethod + " xmlns=\"http://tempuri.org/\">");
        // The loop runs over the values, so fewer values than names leave the last names out. More
        // values than names throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < iValues.length; i++) {
            // Only the values are escaped. Names and the method name go in as they are, so they
            // must already be valid XML names.
            abody.append('<').append(iNames[i]).append('>').append(escape(iValues[i]))
                    .append("</").append(iNames[i]).append('>');
        }
        abody.append("</").append(iMethod).append("></soap:Body></soap:Envelope>");

        HttpURLConnection aconn = (HttpURLConnection) new URL(iUrl).openConnection();
        try {
            // Allows 30 seconds to connect and 120 seconds to read the answer. Either timeout
            // throws from the calls below.
            aconn.setConnectTimeout(30000);
            aconn.setReadTimeout(120000);
            aconn.setDoOutput(true);
            aconn.setRequestMethod("POST");
            aconn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            // SOAP 1.1 expects the quoted action URI in this header: the namespace followed by the
            // method name.
            aconn.setRequestProperty("SOAPAction", "\"http://tempuri.org/" + iMethod + "\"");
            OutputStream aout = aconn.getOutputStream();
            // Closing the stream finishes the request body before the response code is read.
            aout.write(abody.toString().getBytes("UTF-8"));
            aout.close();
            // Every non-200 answer becomes an exception carrying the status text. This includes
            // SOAP faults, which arrive as HTTP 500.
            if (aconn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + aconn.getResponseCode() + " " + aconn.getResponseMessage());
            }
            InputStream ain = aconn.getInputStream();
            DocumentBuilderFactory afactory = DocumentBuilderFactory.newInstance();
            // Needed for getElementsByTagNameNS and getLocalName; without namespace awareness,
            // local names come back null.
            afactory.setNamespaceAware(true);
            Document adoc = afactory.newDocumentBuilder().parse(ain);
            ain.close();
            // "*" matches the result element in any namespace. Only the first match is used.
            NodeList aresult = adoc.getElementsByTagNameNS("*", iMethod + "Result");
            if (aresult.getLength() == 0) {
                throw new Exception("No " + iMethod + "Result in the answer");
            }
            Map<String, String> afields = new HashMap<String, String>();
            NodeList achildren = aresult.item(0).getChildNodes();
            for (int i = 0; i < achildren.getLength(); i++) {
                Node anode = achildren.item(i);
                // Only element children are kept, so whitespace text is skipped. A repeated name
                // keeps the last element's text, and nested elements flatten into their joined
                // text.
                if (anode.getNodeType() == Node.ELEMENT_NODE) {
                    afields.put(anode.getLocalName(), anode.getTextContent());
                }
            }
            return afields;
        } finally {
            // Runs on success and on every exception, so the connection is always released.
            aconn.disconnect();
        }
    }

    static String value(Map<String, String> iFields, String iName) {
        String aval = iFields.get(iName);
        return aval == null ? "" : aval;
    }

    private static String escape(String iVal) {
        // Only &, < and > are escaped, which is enough for element text. & goes first so the
        // entities added afterwards are not escaped again. A null value becomes an empty element.
        return iVal == null ? "" : iVal.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
