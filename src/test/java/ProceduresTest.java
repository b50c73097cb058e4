import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.openbase.storedprocedure.SQLPrompt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs statements through the SQL prompt, as the database joins the procedures, against the
 * stand-in web services.
 */
public class ProceduresTest {

    @BeforeClass
    public static void startWebServices() throws Exception {
        // main returns once the server has started, and the server's threads keep answering for
        // all later tests.
        WebServiceX.main(new String[0]);
    }

    /** The lines that the prompt prints for one statement. */
    private static String[] run(String statement) throws Exception {
        // Saved first so the finally block can restore them even when main throws; otherwise later
        // tests and the runner would read from and print into these buffers.
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream(statement.getBytes(StandardCharsets.UTF_8)));
            // Auto-flush pushes each println into the buffer, and UTF-8 matches the decoding
            // below.
            System.setOut(new PrintStream(printed, true, "UTF-8"));
            SQLPrompt.main(new String[0]);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        // \R matches any line break, so Windows line endings leave no stray \r, and split drops
        // trailing empty strings; "Price\n182.50\n" gives ["Price", "182.50"].
        return printed.toString("UTF-8").split("\\R");
    }

    private static String last(String[] lines, int fromEnd) {
        // fromEnd 0 gives the last line, 1 the line before it.
        return lines[lines.length - 1 - fromEnd];
    }

    @Test
    public void currencyExchangeReturnsTheRateOrNA() throws Exception {
        // The first line is the result labels that the prompt prints, and the second is the single
        // result row.
        assertArrayEquals(new String[] {"Exchange Rate: OriginalCountry -> ExchangedCountry", "150.0"},
                run("call CurrencyExchange('USD','JPY')"));
        assertEquals("N/A", last(run("call CurrencyExchange('USD','XXX')"), 0));
    }

    @Test
    public void currencyExchangeWithOneArgumentPrintsItsUsage() throws Exception {
        // One argument does not match the expected count, so the prompt prints only the usage,
        // with no label line.
        assertArrayEquals(new String[] {"call CurrencyExchange( 'OriginalCountry','ExchangedCountry' )"},
                run("call CurrencyExchange('USD')"));
    }

    @Test
    public void stockQuoteReturnsTheLastPriceOrNoRow() throws Exception {
        String[] known = run("call StockQuote('IBM')");
        assertEquals("Price", known[0]);
        assertEquals("182.50", last(known, 0));
        assertEquals("  Fault String = Unknown symbol: XXX", last(run("call StockQuote('XXX')"), 0));
    }

    @Test
    public void stockQuotesReturnsARowPerKnownCode() throws Exception {
        String[] lines = run("call StockQuotes('IBM,MSFT')");
        assertEquals("StockCode\tPrice\tDate\tTime\tCompanyName", lines[0]);
        String[] ibm = last(lines, 1).split("\t");
        // Five cells, one for each of the five labels in the header.
        assertEquals(5, ibm.length);
        assertEquals("IBM", ibm[0]);
        assertEquals("182.50", ibm[1]);
        assertEquals("International Business Machines", ibm[4]);
        String[] msft = last(lines, 0).split("\t");
        assertEquals(5, msft.length);
        assertEquals("MSFT", msft[0]);

        lines = run("call StockQuotes('IBM,XXX')");
        // The unknown code prints a fault line but adds no row, so IBM's row is still the last
        // line.
        assertEquals("  Fault String = Unknown symbol: XXX", last(lines, 1));
        assertEquals("IBM", last(lines, 0).split("\t")[0]);

        // the database calls one registered instance again and again
        StockQuotes procedure = new StockQuotes();
        // Reusing one instance checks that rows from the first call do not carry over into the
        // second.
        procedure.executeProcedureWithParameters(new Vector<String>(List.of("IBM")), null);
        Vector rows = procedure.executeProcedureWithParameters(new Vector<String>(List.of("MSFT")), null);
        assertEquals(1, rows.size());
        assertEquals("MSFT", ((Vector) rows.get(0)).get(0));
    }
}
