/*
 * Writes Java model sources into a temporary directory, compiles and loads them through
 * JavaModelCompiler, and runs them: a plain model, an ODE model solved with ODE45, and a broken
 * source whose javac error must come back in the exception message.
 */
package se.belbezo.math.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import se.belbezo.math.ode.IJavaODEModel;
import se.belbezo.math.ode.ODEMemoryWriter;
import se.belbezo.math.ode.solvers.ODE45;

class JavaModelCompilerTest {

    /** The IJavaModel array members, unused by the models below. */
    private static final String ARRAYS = "  public void setInput(String n, double[] v) {}\n"
            + "  public void setInput(String n, double[][] v) {}\n"
            + "  public void setInput(String n, double[][][] v) {}\n"
            + "  public void getResult(String n, double[] v) {}\n"
            + "  public void getResult(String n, double[][] v) {}\n"
            + "  public void getResult(String n, double[][][] v) {}\n";

    /**
     * JUnit gives each test a fresh directory, so each compile sees only that test's source.
     */
    @TempDir
    File dir;

    @Test
    void compilesLoadsAndRunsModel() throws Exception {
        Files.writeString(new File(dir, "Doubler.java").toPath(),
                "public class Doubler implements se.belbezo.math.common.IJavaModel {\n  double x;\n"
                + "  public void setInput(String n, double v) { x = v; }\n"
                + "  public double getResult(String n) { return 2 * x; }\n" + ARRAYS + "}\n");
        // An empty classpath array is passed, so the source may refer only to classes already on
        // the test's own classpath.
        JavaModelCompiler.getInstance().compileDir(dir, new File[0]);
        // The class is loaded by simple name from the compiled directory and cast to the model
        // interface it implements.
        IJavaModel model = (IJavaModel) JavaModelCompiler.loadModel(dir, new File[0], "Doubler");
        model.setInput("in", 21.5);
        // The model returns twice its last input whatever names are used, so 21.5 gives 43.
        assertEquals(43.0, model.getResult("out"));
    }

    @Test
    void compilesLoadsAndSolvesOdeModelWithOde45() throws Exception {
        Files.writeString(new File(dir, "Decay.java").toPath(),
                "public class Decay implements se.belbezo.math.ode.IJavaODEModel {\n"
                + "  public double[] feval(double t, double[] y) { return new double[]{-y[0]}; }\n"
                + "  public double[] getInitialConditions() { return new double[]{1}; }\n"
                + "  public void outputFcn(double t, double[] y) {}\n"
                + "  public void acceptedFcn(double t, double[] y) {}\n"
                + "  public void initDelayBuffer(double t, double[] y) {}\n"
                + "  public void setInput(String n, double v) {}\n"
                + "  public double getResult(String n) { return 0; }\n" + ARRAYS + "}\n");
        JavaModelCompiler.getInstance().compileDir(dir, new File[0]);
        IJavaODEModel model = (IJavaODEModel) JavaModelCompiler.loadModel(dir, new File[0], "Decay");
        ODEMemoryWriter writer = new ODEMemoryWriter(1000, 1);
        // The time span is 0 to 1; the writer keeps the output rows in memory.
        new ODE45(model, writer, new double[]{0, 1}, model.getInitialConditions()).solve();
        // Column 0 of the last row is the time, which must land exactly on the end of the span;
        // column 1 is y, compared with a tolerance.
        assertEquals(1.0, writer.getLastRow()[0]);
        assertEquals(Math.exp(-1), writer.getLastRow()[1], 1e-4);
    }

    @Test
    void syntaxErrorGivesSimulationExceptionWithJavacMessage() throws Exception {
        File source = new File(dir, "Broken.java");
        // The initializer has no expression, so javac rejects the file.
        Files.writeString(source.toPath(), "public class Broken { int x = ; }\n");
        // A single file is compiled here, and the failure is expected as a SimulationException,
        // not as a javac exit code.
        SimulationException e = assertThrows(SimulationException.class,
                () -> JavaModelCompiler.getInstance().compile(dir, source));
        // The message must carry javac's diagnostic in file:line: error: form; it is also the
        // failure text, so a mismatch shows what was actually reported.
        assertTrue(e.getMessage().contains("Broken.java:1: error: illegal start of expression"), e.getMessage());
    }
}
