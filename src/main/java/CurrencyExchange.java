/*
 * Registers a stored procedure that takes two currency codes, asks a remote SOAP conversion-rate
 * service for the rate between them, and returns that rate as a one-column result. The metadata
 * methods tell the host how to list and call the procedure, and executeProcedureWithParameters
 * does the work. That method stores the codes in the two fields, which defineParamDescription also
 * reads to label the result column.
 */
import com.openbase.storedprocedure.StoredProcedure;

import java.net.URL;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.Vector;

import org.apache.soap.encoding.SOAPMappingRegistry;
import org.apache.soap.encoding.soapenc.DoubleObjectDeserializer;
import org.apache.soap.rpc.Call;
import org.apache.soap.rpc.Parameter;
import org.apache.soap.rpc.Response;
import org.apache.soap.transport.http.SOAPHTTPConnection;
import org.apache.soap.util.xml.QName;

public class CurrencyExchange extends StoredProcedure {

    /**
     * Both fields start as the parameter names, and each execution overwrites them with the codes
     * passed in. defineParamDescription builds its column label from whatever they hold when it
     * runs.
     */
    private String originalCountry = new String("OriginalCountry");
    private String exchangedCountry = new String("ExchangedCountry");
    
    public boolean needsToBeRegistered()
    {
        return true;
    }
    
    public String getProcedureType() {
        return "returnsResult";
    }

    public String getProcedureName() {
        return "CurrencyExchange";
    }

    /**
     * Three counts the two input codes plus the one result column declared in
     * defineParamDescription.
     */
    public int getNumberOfParameters() {
        return 3;
    }

    public int getNumberOfInParameters() {
        return 2;
    }

    public String getUsageDescription() {
        return "call CurrencyExchange( 'OriginalCountry','ExchangedCountry' )";
    }

    public void defineParamDescription() {        
        addParamDescription("OriginalCountry", "This parameter represents the original country we want to exchange."+"- USD, JPY, AUD, CAD, EUR");
        addParamDescription("ExchangedCountry", "This parameter represents the exchanged country we want to get."+"- USD, JPY, AUD, CAD, EUR");
        // Before any execution this label reads "Exchange Rate: OriginalCountry ->
        // ExchangedCountry"; after a call with USD and EUR it would read "Exchange Rate: USD ->
        // EUR".
        addParamDescription("Exchange Rate: "+originalCountry+" -> "+exchangedCountry, "This is the exchange rate.", DatabaseMetaData.procedureColumnResult);
    }

    public boolean requiresDatabaseConnection() {
        return false;
    }

    /**
     * Synchronized, so concurrent calls on one instance cannot interleave their writes to the two
     * shared fields.
     */
    public synchronized Vector executeProcedureWithParameters(Vector params, Connection connection) throws Exception {

        Vector<Object> result = new Vector<Object>();
        String encodingStyleURI = "http://schemas.xmlsoap.org/soap/encoding/";  
        URL url = new URL("http://www.webserviceX.NET/CurrencyConvertor.asmx");

        // Fewer than two parameters makes elementAt throw ArrayIndexOutOfBoundsException, and a
        // non-String argument fails the cast with ClassCastException.
        originalCountry = (String) params.elementAt(0);
        exchangedCountry = (String) params.elementAt(1);

        SOAPHTTPConnection st = new SOAPHTTPConnection();
        SOAPMappingRegistry smr = new SOAPMappingRegistry();
        DoubleObjectDeserializer dd = new DoubleObjectDeserializer();
        
        // Mapping ConversionRateResult to Double decodes the reply into a Double, so the value
        // later turns into text such as "0.92" through toString.
        smr.mapTypes(encodingStyleURI, 
                  new QName("http://www.webserviceX.NET/", "ConversionRateResult"), 
                 Double.class, 
                 null, 
                 dd );
        
        Call call = new Call();

        call.setEncodingStyleURI(encodingStyleURI);        
        call.setTargetObjectURI("http://www.webserviceX.NET/");         
        call.setMethodName("ConversionRate");
        call.setSOAPTransport(st);
        call.setSOAPMappingRegistry(smr);        

        Vector parameters = new Vector();
        parameters.addElement (new Parameter("ns1:FromCurrency",String.class, originalCountry,"http://schemas.xmlsoap.org/soap/encoding/"));    
        parameters.addElement (new Parameter("ns1:ToCurrency",String.class, exchangedCountry,"http://schemas.xmlsoap.org/soap/encoding/"));    
        call.setParams (parameters);

        // Transport or SOAP-level exceptions from invoke are not caught and leave this method
        // directly.
        Response resp = call.invoke(url, "http://www.webserviceX.NET/ConversionRate");
        
        // The result always holds exactly one element: the rate as text, or "N/A" when the
        // response carries no return value.
        if (resp.getReturnValue() != null)
        {
            result.addElement(resp.getReturnValue().getValue().toString());        
        }else
        {
            result.addElement("N/A");     
        }
        
        return result;    
    }    
}
