/*
 * Integer trigonometry in whole degrees, with results scaled by 1024. Quadrant folding of a
 * 91-entry quarter sine builds 360-entry sin, cos and tan tables, and a 257-entry table inverts
 * tan for atan2. The tables are static but filled only by the constructor, so an instance must be
 * created before sin, cos, tan or atan2 are called; log2 needs no table.
 */
package unnamed;

public class TrigTables {

    // Lookup tables indexed by whole degrees (0..359), values scaled by 1024.
    public static short[] sinTable, cosTable;
    public static int[] tanTable;

    // Lookup table for atan, indexed by a ratio scaled by 256.
    public static short[] atanTable = new short[257];

    public TrigTables() {
        // Build the sin, cos and tan tables.
        buildTables();
        init();
        buildAtanTable();
    }

    private static void init() {
    }
    // A quarter of the sin table, others can be generated.
    public static short[] quarterSine = {
        0, 17, 36, 53, 72, 89, 108, 125, 142, 160,
        178, 196, 213, 230, 248, 265, 283, 299, 316, 334,
        350, 366, 384, 400, 417, 433, 448, 465, 480, 495,
        512, 527, 543, 558, 572, 588, 602, 616, 631, 644,
        658, 672, 685, 698, 712, 724, 736, 748, 761, 773,
        784, 795, 807, 818, 828, 838, 849, 859, 868, 877,
        887, 896, 904, 912, 920, 928, 935, 942, 949, 956,
        962, 968, 974, 979, 984, 989, 993, 997, 1001, 1005,
        1008, 1012, 1014, 1017, 1019, 1020, 1022, 1023, 1023, 1024,
        1024
    };

    // Create sin, cos and tan tables.
    private static void buildTables() {
        int sin, cos, tan;
        sinTable = new short[360];
        cosTable = new short[360];
        tanTable = new int[360];
        for (int i = 0; i < 360; ++i) {
            sin = sinQuarter(i);
            cos = cosQuarter(i);
            // At 90 and 270 cos is 0, so tan stores sin << 10, which is 1048576 or -1048576;
            // tan(45) is (724 << 10) / 724 = 1024.
            tan = (cos == 0 ? (sin << 10) : ((sin << 10) / cos));
            sinTable[i] = (short) sin;
            cosTable[i] = (short) cos;
            tanTable[i] = tan;
        }
    }

    // Calculate the atan table.
    public static void buildAtanTable() {
        // Advances at most one degree per ratio step and stores the current degree for each ratio
        // i/256. For example, i 1 moves to degree 1, whose tan >> 2 is 4, so i 2 to 4 also get 1,
        // and i 5 moves on to degree 2.
        short index = 0;
        int val = tan(0);
        for (int i = 0; i <= 256; i++) {
            if (val < i) {
                val = tan(++index) >> 2;
            }
            atanTable[i] = index;
        }
    }

    public static int sin(int theta) {
        // Negative angles are raised by 360 and large ones reduced by % 360; sin(-30) reads index
        // 330, which folds to -quarterSine[30] = -512.
        while (theta < 0) {
            theta += 360;
        }
        return sinTable[theta % 360];
    }

    public static int cos(int theta) {
        while (theta < 0) {
            theta += 360;
        }
        return cosTable[theta % 360];
    }

    public static int tan(int theta) {
        while (theta < 0) {
            theta += 360;
        }
        return tanTable[theta % 360];
    }

    private static int sinQuarter(int theta) {
        // Each quadrant maps onto the quarter table; the boundaries take the lower-angle branch,
        // giving sin 90 = 1024, 180 = 0 and 270 = -1024.
        if (theta > 270) {
            return -quarterSine[90 - (theta - 270)];		// sin(270~360)
        }
        if (theta > 180) {
            return -quarterSine[theta - 180];			// sin(180~270)
        }
        if (theta > 90) {
            return quarterSine[90 - (theta - 90)];		// sin(90~180)
        }
        return quarterSine[theta];					// sin(0~90)
    }

    private static int cosQuarter(int theta) {
        // The boundaries give cos 90 = 0, 180 = -1024 and 270 = 0.
        if (theta > 270) {
            return quarterSine[theta - 270];			// cos(270~360)
        }
        if (theta > 180) {
            return -quarterSine[90 - (theta - 180)];		// cos(180~270)
        }
        if (theta > 90) {
            return -quarterSine[theta - 90];			// cos(90~180)
        }
        return quarterSine[90 - theta];				// cos(0~90)
    }

    // Compute the angle from the x and y plan.
    public static int atan2(int dx, int dy) {
        int ret;
        // Each branch divides the smaller magnitude by the larger, which keeps the atanTable index
        // within 0..256. Negative dy maps into 0..180: (5, 0) gives 0, (0, -5) gives 90, (-5, 0)
        // gives 180 and (0, 5) gives 270.
        if (dx == 0 && dy == 0) {
            return 0;
        }
        if (dy <= 0) {
            if (dx > 0) {
                if (dx >= -dy) {
                    ret = atanTable[(-dy << 8) / dx];
                } else {
                    ret = 90 - atanTable[(dx << 8) / -dy];
                }
            } else {
                if (dx <= dy) {
                    ret = 180 - atanTable[(dy << 8) / dx];
                } else {
                    ret = 90 + atanTable[(dx << 8) / dy];
                }
            }
        } else {
            if (dx >= 0) {
                if (dx > dy) {
                    ret = 360 - atanTable[(dy << 8) / dx];
                } else {
                    ret = 270 + atanTable[(dx << 8) / dy];
                }
            } else {
                if (-dx >= dy) {
                    ret = 180 + atanTable[(dy << 8) / -dx];
                } else {
                    ret = 270 - atanTable[(-dx << 8) / dy];
                }
            }
        }
        // A small positive dy with positive dx yields 360 - 0, which is folded back to 0 so
        // results stay in 0..359.
        if (ret == 360) {
            ret = 0;
        }
        return ret;
    }

    // Get the log2 of a power of two, or -1 if x is not one.
    public static int log2(int x) {
        // Shifts 1 left until it equals x: log2(64) is 6, log2(48) is -1, Integer.MIN_VALUE gives
        // 31, and 0 returns 0.
        if (x == 0) {
            return 0;
        }
        int u = 1, c = 0;
        while ((c < 32) && (x != u)) {
            u <<= 1;
            c++;
        }
        if (c == 32) {
            return -1;
        }
        return c;
    }
}
