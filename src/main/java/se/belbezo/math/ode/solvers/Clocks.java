/*
 * Accumulates the nanoseconds spent in each solver activity and also offers a millisecond
 * stopwatch, all in shared static state. start() must come first to allocate one counter per
 * activity. Each mode switch charges the time since the previous switch to the mode being left,
 * and print() reports each counter and its share of the total.
 */
package se.belbezo.math.ode.solvers;

public class Clocks {
    static long startTime;


    public static void tic() {
        startTime = System.currentTimeMillis();
    }

    public static void toc() {
        double endTime =  System.currentTimeMillis();
        double time = (endTime - startTime) / 1000.0;
        time = Math.floor(time * 1000.0) / 1000.0;
        System.out.println(time + " seconds");
    }

    private static final String[] ACTIVITIES = new String[]{
            "Solver",
            "Factorizing",
            "Feval",
            "Saving",
            "Initial step",
            "Setup",
            "Numjac",
            "DIFRU",
            "MITER"
    };

    /**
     * These constants index ACTIVITIES and timeSpent; NONE stops charging time to any mode.
     */
    public static final int NONE = -1;
    public static final int SOLVING = 0;
    public static final int FACTORIZING = 1;
    public static final int FEVAL = 2;
    public static final int SAVING = 3;
    public static final int INITIAL_STEP = 4;
    public static final int SETUP = 5;
    public static final int NUMJAC = 6;
    public static final int DIFRU = 7;
    public static final int MITER = 8;

    public static int currentMode = -1;
    public static long timeSpent[];

    private static long lastStart;

    /**
     * Start tracking time in current mode.
     */
    public static void start() {
        currentMode = -1;
        timeSpent = new long[ACTIVITIES.length];
    }

    /**
     * Set mode to solving
     */
    public static void solving() {
        setMode(Clocks.SOLVING);
    }

    public static void setMode(int mode) {
        // tickit must run before currentMode changes so that the elapsed time goes to the old
        // mode; e.g. solving() at 0 ns then diffing() at 500 ns adds 500 to timeSpent[SOLVING].
        tickit();
        currentMode = mode;
    }

    public static void diffing() {
        setMode(Clocks.FEVAL);
    }

    public static void umfing() {
        setMode(Clocks.FACTORIZING);
    }

    public static void stop() {
        setMode(NONE);
    }


    public static void print() {
        // With no time charged, total is 0 and every percentage prints as NaN; before start(),
        // timeSpent is null and this throws NullPointerException.
        double total = 0;

        for (int i = 0; i < timeSpent.length; ++i)
            total += timeSpent[i];

        for (int i = 0; i < timeSpent.length; ++i) {
            System.out.printf(ACTIVITIES[i] + ": \t%d\t%.2f%%\t", timeSpent[i], 100.0 * timeSpent[i] / total);
        }
        System.out.println();
    }

    private static void tickit() {
        long now = System.nanoTime();
        if (currentMode >= 0)
            if (timeSpent != null) {
                long delta = now - lastStart;
                timeSpent[currentMode] += delta;
            }
        // Reading the clock again rather than reusing now leaves the gap between the two reads
        // uncounted.
        lastStart = System.nanoTime();
    }

    public static void writing() {
        setMode(Clocks.SAVING);
    }

    public static void solverSetup() {
        setMode(Clocks.SETUP);        
    }

    public static void odeNumjac() {
        setMode(Clocks.NUMJAC);
    }
}
