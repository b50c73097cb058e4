/*
 * Registers a stored procedure that takes a comma-separated list of stock symbols and fetches a
 * quote for each from a remote SOAP service. It returns one row per symbol with code, price, date,
 * time and company name. executeProcedureWithParameters loops over the symbols using one reused
 * Call, and opens a row in the shared results field for each reply that parses. It then hands the
 * parsed document to getElementValueByTagName, which appends that row's cells in tag order.
 */
import com.openbase.storedprocedure.ResultSetVector;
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

public class StockQuotes extends StoredProcedure {

    /**
     * The rows are built in this field, anew for each call. Each code opens a row, and
     * getElementValueByTagName appends that row's cells.
     */
    public ResultSetVector results = new ResultSetVector();
    
    public boolean needsToBeRegistered()
    {
        return true;
    }
    
    public String getProcedureType() {
        return "returnsResult";
    }

    public String getProcedureName() {
        return "StockQuotes";
    }

    /**
     * Six counts the comma-separated input plus the five result columns, which are declared in the
     * same order as the tags read in executeProcedureWithParameters.
     */
    public int getNumberOfParameters() {
        return 6;
    }

    public int getNumberOfInParameters() {
        return 1;
    }

    public String getUsageDescription() {
        return "call StockQuotes('Stock Code Array separetd by ,')";
    }

    public void defineParamDescription() {
        addParamDescription("StockCodeArray", "This parameter represents the Stock Code we want to fetch.");
        addParamDescription("StockCode", "This is the stock code.", DatabaseMetaData.procedureColumnResult);
        addParamDescription("Price", "This is the stock's price.", DatabaseMetaData.procedureColumnResult);
        addParamDescription("Date", "This is the Date to get the price.", DatabaseMetaData.procedureColumnResult);
        addParamDescription("Time", "This is the Time to get the price.", DatabaseMetaData.procedureColumnResult);
        addParamDescription("CompanyName", "This is the Company Name.", DatabaseMetaData.procedureColumnResult);
    }

    public boolean requiresDatabaseConnection() {
        return false;
    }

    /**
     * Synchronized because the results field is replaced and filled here; without it, concurrent
     * calls on one instance could add cells to each other's rows.
     */
    public synchronized Vector executeProcedureWithParameters(Vector params, Connection connection) throws Exception {
        
    	results = new ResultSetVector();
    	String symbols = (String) params.elementAt(0);
    	
    	// The split does not trim spaces. For example, "IBM,MSFT" gives two codes and two service
    	// calls, but "IBM, MSFT" sends " MSFT". Trailing empty pieces are dropped, an input of ""
    	// yields a single empty code, and a null parameter throws NullPointerException.
    	String [] stockCodes = symbols.split(",");
    	
        String encodingStyleURI = "http://schemas.xmlsoap.org/soap/encoding/";
        URL url = new URL("http://www.webserviceX.NET/stockquote.asmx");

        SOAPHTTPConnection st = new SOAPHTTPConnection();
        SOAPMappingRegistry smr = new SOAPMappingRegistry();
        StringDeserializer sd = new StringDeserializer(); 
        
        smr.mapTypes(encodingStyleURI, 
                new QName("http://www.webserviceX.NET/", "GetQuoteResult"), 
                String.class, 
                null, 
                sd );
        
     // build the call.
        Call call = new Call();       
        
        // The Call is configured once, and each loop pass only swaps in new parameters before
        // invoking it again.
        call.setTargetObjectURI("http://www.webserviceX.NET/"); 
        call.setMethodName("GetQuote");
        call.setSOAPTransport(st);
        call.setSOAPMappingRegistry(smr);   
        call.setEncodingStyleURI(encodingStyleURI); 
        
        for(int i = 0; i < stockCodes.length; i++){
        
        String symbol = stockCodes[i];
        
        Vector parameters = new Vector();
        parameters.addElement(new Parameter("ns1:symbol", String.class, symbol,encodingStyleURI));    
        call.setParams(parameters);
        // Requests run one after another, one per code. An exception from invoke ends the whole
        // call, so no rows are returned for any code.
        Response resp = call.invoke(url, "http://www.webserviceX.NET/GetQuote");
            
            // A fault only prints its details; that code gets no row, and the loop moves on to the
            // next code.
            if (!resp.generatedFault()) {

                    	try {
                    		String xml = resp.getReturnValue().getValue().toString();
                    		DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
                    		// the quote XML comes from a remote service, so DTDs and external entities are refused
                    		dbfactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    		dbfactory.setExpandEntityReferences(false);
                    		DocumentBuilder docbuilder = dbfactory.newDocumentBuilder();
                    		Document doc = docbuilder.parse (new InputSource(new StringReader(xml)));
 
                		    // The tag order must match the result columns declared in
                		    // defineParamDescription: Symbol to StockCode, Last to Price, then
                		    // Date, Time, and Name to CompanyName.
                		    String element = "Symbol,Last,Date,Time,Name";
                    		String [] elements = element.split(",");
            				// The row is opened only after parsing succeeds, so a reply that fails
            				// to parse leaves no row behind for its code.
            				results.addResultRow();
                    		getElementValueByTagName(doc,elements);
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
            
        }
        return results;
    }  
    
    /**
     * Appends cells to the row most recently opened in results. For each tag in order, every
     * matching element adds one cell per child node, so a reply with one text child under each tag
     * gives exactly five cells. A missing tag or an empty element such as <Date/> adds nothing and
     * shifts the later cells left.
     */
    public void getElementValueByTagName(Document doc,String [] elements){
    
		for(int i = 0; i < elements.length; i++){
    	
		 NodeList lst = doc.getElementsByTagName(elements[i]);
         for(int j=0; j<lst.getLength(); j++) {
           Node n = lst.item(j);
           for(Node ch=n.getFirstChild(); ch!=null; ch=ch.getNextSibling()) {
            	// A child with no node value, such as a nested element, is recorded as "N/A", so
            	// each child still adds exactly one cell.
            	if(ch.getNodeValue() != null)
            			results.addResult(ch.getNodeValue());   
                else
            	 		results.addResult("N/A");
             }
           }
		}         
      }  
}
