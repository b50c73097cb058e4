/*
 * Registers a stored procedure that looks up one stock symbol through a remote SOAP quote service
 * and returns its last price. The service answers with an XML document carried inside a string.
 * executeProcedureWithParameters parses that document and collects the text under every Last
 * element. It returns an empty result when the call faults or the text fails to parse.
 */
import com.openbase.storedprocedure.StoredProcedure;

import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.soap.Fault;
import org.apache.soap.encoding.SOAPMappingRegistry;
import org.apache.soap.encoding.soapenc.StringDeserializer;
import org.apache.soap.rpc.Call;
import org.apache.soap.rpc.Parameter;
import org.apache.soap.rpc.Response;
import org.apache.soap.transport.http.SOAPHTTPConnection;
import org.apache.soap.util.xml.QName;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class StockQuote extends StoredProcedure {

    public boolean needsToBeRegistered()
    {
        return true;
    }
    
    public String getProcedureType() {
        return "returnsResult";
    }

    public String getProcedureName() {
        return "StockQuote";
    }

    /**
     * Two counts the single symbol input plus the one Price result column.
     */
    public int getNumberOfParameters() {
        return 2;
    }

    public int getNumberOfInParameters() {
        return 1;
    }

    public String getUsageDescription() {
        return "call StockQuote('Stock Code')";
    }

    public void defineParamDescription() {
        addParamDescription("StockCode", "This parameter represents the Stock Code we want to fetch.");
        addParamDescription("Price", "This is the stock's price.", DatabaseMetaData.procedureColumnResult);
    }

    public boolean requiresDatabaseConnection() {
        return false;
    }

    /**
     * Every object used here is created inside the call, so no instance state is shared between
     * calls, and the method needs no synchronization.
     */
    public Vector executeProcedureWithParameters(Vector params, Connection connection) throws Exception {
 
        String encodingStyleURI = "http://schemas.xmlsoap.org/soap/encoding/";
        URL url = new URL("http://www.webserviceX.NET/stockquote.asmx");

        SOAPHTTPConnection st = new SOAPHTTPConnection();
        SOAPMappingRegistry smr = new SOAPMappingRegistry();
        StringDeserializer sd = new StringDeserializer(); 
        
        // GetQuoteResult is decoded as a plain String because the quote arrives as an XML document
        // in text form, which is parsed further down.
        smr.mapTypes(encodingStyleURI, 
                new QName("http://www.webserviceX.NET/", "GetQuoteResult"), 
                String.class, 
                null, 
                sd );
        
       Vector result = new Vector();
       
       // Only the first parameter is read; an empty params vector makes elementAt throw
       // ArrayIndexOutOfBoundsException.
       String symbol = (String) params.elementAt(0);
       
        Call call = new Call();
        
        call.setEncodingStyleURI(encodingStyleURI);         
        call.setTargetObjectURI("http://www.webserviceX.NET/"); 
        call.setMethodName("GetQuote");
        call.setSOAPTransport(st);
        call.setSOAPMappingRegistry(smr);        

        Vector parameters = new Vector();
        parameters.addElement(new Parameter("ns1:symbol", String.class, symbol,encodingStyleURI));    
        call.setParams(parameters);
        Response resp = call.invoke(url, "http://www.webserviceX.NET/GetQuote");
            
            // On a fault the code and message are printed, and the empty result vector is returned
            // without throwing.
            if (!resp.generatedFault()) {

                    	try {
                    		String xml = resp.getReturnValue().getValue().toString();
                    		System.out.println("xml is :"+xml);
                    		// setFeature and newDocumentBuilder can throw
                    		// ParserConfigurationException, which is not caught below and
                    		// propagates to the caller.
                    		DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
                    		// the quote XML comes from a remote service, so DTDs and external entities are refused
                    		dbfactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    		dbfactory.setExpandEntityReferences(false);
                    		DocumentBuilder docbuilder = dbfactory.newDocumentBuilder();
                    		Document doc = docbuilder.parse (new InputSource(new StringReader(xml)));

                        // Each child node of each Last element adds one value. For example, a
                        // reply containing <Last>101.5</Last> yields a result of ["101.5"],
                        // several Last elements yield several values, and no Last element yields
                        // an empty result.
                        NodeList lst = doc.getElementsByTagName("Last");
                        for(int i=0; i<lst.getLength(); i++) {
                          Node n = lst.item(i);
                          for(Node ch=n.getFirstChild(); ch!=null; ch=ch.getNextSibling()) {
                          	System.out.println("ch.getNodeValue() Last Price is : "+ch.getNodeValue());
                            result.addElement(ch.getNodeValue());
                          }
                        }
                        
                    	}  catch (SAXException saxEx) {
                    		System.out.println("SAXException is :"+saxEx);
                    	} catch (IOException ioEx) {
                    		System.out.println("IOException is :"+ioEx);
                    	} 
           } else {
                    Fault fault = resp.getFault();
                    System.out.println("--------------------------------------------");
                    System.out.println("  Fault Code   = " + fault.getFaultCode());
                    System.out.println("  Fault String = " + fault.getFaultString());
            }
        
         return result;
    }  
}
