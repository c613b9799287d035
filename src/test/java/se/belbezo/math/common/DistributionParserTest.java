/*
 * Tests the distribution parser by capturing what its main method prints and by round-tripping
 * distribution strings. Each string is parsed, written back with the classic writer, and written
 * again with the new-style writer. The new-style string is then parsed back, and its class,
 * parameters, truncation bounds and shift must match. The parser's classic flag is switched off
 * only around the new-style parse and switched back on afterwards.
 */
package se.belbezo.math.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.ParseException;

import org.junit.jupiter.api.Test;

import se.belbezo.math.stat.samp.IDistribution;

class DistributionParserTest {

    @Test
    void mainListsEveryDistribution() {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Standard output is swapped for an in-memory buffer so the listing that main prints can
        // be searched. The finally block puts the old stream back even if main throws.
        System.setOut(new PrintStream(buffer));
        try {
            DistributionParser.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        DistributionParser parser = new DistributionParser();
        // The parser must report one metadata entry for each of its distribution classes.
        assertEquals(parser.distributionClasses.length, parser.getAvailableMetadata().size());
        for (FunctionDistributionMetadata m : parser.getAvailableMetadata()) {
            // The key is the failure message, so a missing display name reports which distribution
            // it belongs to.
            assertTrue(buffer.toString().contains(m.getDisplayName()), m.getKey());
        }
    }

    @Test
    void writtenStringsParseToTheSameDistribution() throws ParseException {
        DistributionParser parser = new DistributionParser();
        for (String s : new String[] { "norm(1.5,2.0)", "logn(2.0,0.5,0.5,8.0)", "triang(0.0,3.0,1.0)", "poiss(4.0)",
                "bino(10,0.3)", "gam(2.0,3.0,-Infinity,20.0)", "norm(1.5,2.0,-Infinity,Infinity,3.0)" }) {
            IDistribution d = parser.parse(s);
            assertEquals(s, DistributionParser.createString(d));
            parser.setClassic(false);
            IDistribution e = parser.parse(DistributionParser.createStringNewStyle(d));
            parser.setClassic(true);
            assertEquals(d.getClass(), e.getClass());
            assertArrayEquals(d.getPars(), e.getPars(), s);
            // The bounds and shift are compared too, so written strings such as
            // "gam(2.0,3.0,-Infinity,20.0)" must keep their extra arguments.
            assertArrayEquals(new double[] { d.getTrMin(), d.getTrMax(), d.getShift() },
                new double[] { e.getTrMin(), e.getTrMax(), e.getShift() }, s);
        }
        // spaces after the commas
        assertEquals("hyge(20,15,10)", DistributionParser.createString(parser.parse("hyge(20, 15, 10)")));
        parser.setClassic(false);
        // Named arguments pick the variant, here mu and sigma.squared give logn3. They may come in
        // any order: unid(max=9,min=2) is written back as unid(2,9).
        assertEquals("logn3(0.5,0.16)", DistributionParser.createString(parser.parse("logn(mu=0.5, sigma.squared=0.16)")));
        assertEquals("unid(2,9)", DistributionParser.createString(parser.parse("unid(max=9,min=2)")));
    }
}
