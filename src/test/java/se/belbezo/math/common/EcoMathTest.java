/*
 * Checks the math helpers used by model expressions: normal and error functions, table lookup and
 * interpolation, and that every function name maps to a Java member that exists.
 */
package se.belbezo.math.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class EcoMathTest {

    @Test
    void normalAndSpecialFunctions() {
        assertEquals(0.975, EcoMath.normcdf(1.96, 0, 1), 1e-4);
        assertEquals(1.96, EcoMath.norminv(0.975, 0, 1), 1e-3);
        assertEquals(1 / Math.sqrt(8 * Math.PI), EcoMath.normpdf(3, 3, 2), 1e-15);
        assertEquals(0.5204998778130465, EcoMath.erf(0.5), 1e-12);
        assertEquals(1 - EcoMath.erf(0.5), EcoMath.erfc(0.5), 1e-15);
        assertEquals(10, EcoMath.binomial(5, 2));
        assertEquals(120, EcoMath.factorial(5));
    }

    @Test
    void lookupAndInterpolationInTheTable() {
        // The table is read as consecutive (x, y) pairs (0,0), (2,4), (3,5); for example 1.5 lies
        // between 0 and 2, so linear interpolation gives 3.
        double[] t = { 0, 0, 2, 4, 3, 5 };
        assertEquals(3, EcoMath.interpolationExtrapolation(1.5, t));
        // 5 lies past the last x, so the last segment's slope 1 carries (3,5) on to 7, while the
        // next line clamps to the end value 5.
        assertEquals(7, EcoMath.interpolationExtrapolation(5, t));
        assertEquals(5, EcoMath.interpolationUseEndValues(5, t));
        // The nearest x to 1.5 is 2, so its y 4 is returned; below picks x 0, above picks x 2.
        assertEquals(4, EcoMath.useInputNearest(1.5, t));
        assertEquals(0, EcoMath.useInputBelow(1.5, t));
        assertEquals(4, EcoMath.useInputAbove(1.5, t));
        // lookup at 2.5 is expected to give 4, not the 4.5 that linear interpolation between (2,4)
        // and (3,5) would give.
        assertEquals(4, EcoMath.lookup(2.5, t));
    }

    @Test
    void everyFunctionNameMapsToAnExistingJavaMember() throws Exception {
        // Names without a metadata class are listed by hand; the loop below adds the key of each
        // metadata class in the functions package.
        List<String> names = new ArrayList<>(Arrays.asList("bq2mole", "mole2bq", "normpdf", "normcdf", "norminv", "max", "min", "ceil", "floor", "round"));
        // The class files are listed from the resource directory on disk and instantiated through
        // their no-argument constructors.
        for (File f : new File(EcoMath.class.getResource("functions").toURI()).listFiles((dir, n) -> n.endsWith("Metadata.class"))) {
            names.add(((FunctionMetadata) Class.forName("se.belbezo.math.common.functions." + f.getName().replace(".class", ""))
                    .getDeclaredConstructor().newInstance()).getKey());
        }
        EcoMath map = new EcoMath();
        for (String name : names) {
            String java = map.get(name);
            assertNotNull(java, name);
            // Only mappings of the form Class.member(...) are checked; the text between the first
            // dot and the first parenthesis must be a public method or field of EcoMath or, for
            // any other prefix, of Math.
            if (java.contains(".")) {
                Class<?> c = java.startsWith("EcoMath.") ? EcoMath.class : Math.class;
                String member = java.substring(java.indexOf('.') + 1).replaceAll("\\(.*", "");
                assertFalse(Arrays.stream(c.getMethods()).noneMatch(m -> m.getName().equals(member))
                        && Arrays.stream(c.getFields()).noneMatch(m -> m.getName().equals(member)), name + " -> " + java);
            }
        }
    }
}
