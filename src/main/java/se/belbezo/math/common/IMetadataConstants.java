package se.belbezo.math.common;

import java.util.Date;

public class IMetadataConstants {

    /**
     * Sentinels for values the kernel fills in automatically. DATE_AUTO is built from L_AUTO as
     * epoch milliseconds.
     */
    public static final Double D_AUTO = new Double(-7.92842341234234E11);
    public static final Integer I_AUTO = new Integer(-892341234);
    public static final Long L_AUTO = new Long(-2423429583759242423l);
    public static final Date DATE_AUTO = new Date(L_AUTO.longValue());

    /**
     * Tests the instance to see if it maps to the auto values - values the
     * simulation kernel can plugin automatically.
     *
     * @param object
     */
    public static boolean isAuto(Object object) {
        // Comparison uses equals, so the boxed type matters: an Integer never matches D_AUTO.
        return D_AUTO.equals(object) || I_AUTO.equals(object) || L_AUTO.equals(object) || DATE_AUTO.equals(object);
    }
}
