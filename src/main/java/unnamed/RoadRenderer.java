/*
 * Precomputes lookup tables for a perspective row projection: shading by depth, a per-depth
 * vertical scale, row offsets, per-depth reciprocals and the edges of a stripe sweep. configure
 * must run first, after cellSize is set, because the depth tables are sized maxDepth + cellSize.
 * updateHorizon then sets bottomRow, which projectY reads. setClip fills static per-column row
 * ranges shared by all instances.
 */
package unnamed;

public class RoadRenderer {
    public int viewX, viewY, rows;
    public int worldX, worldY, cellX, eyeHeight, leftEdge, rightEdge;
    public int stripeStep, rowStep, stepCount, rowCount, tilt, viewAngle;
    public int horizonOffset, baseline, lateralOffset, bottomRow, maxDepth;
    public int[] breakpoints;
    public int breakpointCount;
    public int nearRow = 3;
    public int centerX, centerY;
    public int cellY;
    public static short[] clipLeft, clipRight;
    public byte[] shadeLevels;
    public int[] shadeValues;
    public int brightness;
    public int[] rowOffsets, stepScale, reciprocals;
    public int cellSize, cellShift, mapWidth, mapHeight, widthMask, heightMask;
      
    // Precompute the shading, projection and edge tables.
    public void configure(int tilt, int viewAngle, int baseline, int nearRow, int[] breakpoints, int centerX, int centerY, int brightness) {
        rowStep = 132;
        rowCount = 176;
        this.tilt = tilt;
        this.viewAngle = viewAngle;
        this.baseline = baseline;
        this.nearRow = nearRow;
        this.breakpoints = breakpoints;
        this.centerX = centerX;
        this.centerY = centerY;
        stepCount = 66;
        breakpointCount = breakpoints.length;
        maxDepth = breakpoints[breakpointCount - 1];
        this.brightness = brightness;

        shadeLevels = new byte[maxDepth];
        shadeValues = new int[maxDepth];
        int idx = 0;
        for (int i = 0; i < breakpoints[0]; ++i) {
            shadeLevels[i] = 16;
            shadeValues[idx++] = 0;
        }
        // Depths below breakpoints[0] get level 16 and shade 0; up to breakpoints[1] the 16.16
        // level falls from 15 by 6 in total, so a 12-depth span steps half a level: 15, 15, 14, 14
        // and so on. Deeper entries stay 0, and breakpoints needs at least two entries.
        int stepScaleValue = breakpoints[1] != breakpoints[0] ? 393216 / (breakpoints[1] - breakpoints[0]) : 0;
        int value = 983040;
        idx = breakpoints[0];
        for (; idx < breakpoints[1]; ++idx) {
            shadeLevels[idx] = (byte) (value >> 16);
            shadeValues[idx] = brightness * (16 - (value >> 16));
            value -= stepScaleValue;
        }
        final int extent = maxDepth + cellSize;
        stepScale = new int[extent];
        rowOffsets = new int[rowCount];
        int tanView = TrigTables.tan(viewAngle);
        idx = rowCount >> 1;
        // Index 0 is skipped to avoid dividing by zero; a view angle whose tan is 0 still divides
        // by zero.
        for (int i = 1; i < extent; i++) {
            stepScale[i] = ((92274688 / (tanView * i)) << 6 >> 2)  * centerY >> 4;
        }
        idx = rowCount - 1;
        for (int i = rowCount - 1; i >= 0; --i) {
            // Rows count up from the bottom: row 175 gets offset 0 and row 0 gets 175 * 132 =
            // 23100.
            rowOffsets[i] = (idx - i) * rowStep;
        }
        reciprocals = new int[extent];
        tanView = TrigTables.tan(tilt);
        for (int i = 1; i < extent; ++i) {
            reciprocals[i] = (stepCount << 18) / (tanView * i);
        }
        // cos(90) is 0 and sin(90) is 1024, so the edges are minus and plus tan(tilt) << 6; for
        // tilt 45, tan 1024 gives -65536 and 65536 and a stripeStep of 131072 / 66 = 1985.
        idx = TrigTables.cos(90);
        int ls = TrigTables.sin(90);
        leftEdge = (idx - ((ls * tanView) >> 10)) << 6;
        rightEdge = (idx + ((ls * tanView) >> 10)) << 6;
        stripeStep = (rightEdge - leftEdge) / stepCount;
    }
     // Update the horizon heights.
    public void updateHorizon(int position) {
        // With position 0 and baseline 0, horizonOffset is 88 and bottomRow 88; position 10 gives
        // horizonOffset 78 and bottomRow 98.
        horizonOffset = (rowCount >> 1) - position + baseline;
        bottomRow = rowCount - horizonOffset;
    }
    public void setClip(int firstRow, int lastRow) {
        // Create the per-column clipping ranges.
        clipLeft = new short[stepCount];
        clipRight = new short[stepCount];
        // New arrays are made on each call; the rows are clamped to 0..175, and each of the 66
        // columns gets the same range.
        if (firstRow < 0) {
            firstRow = 0;
        }
        if (lastRow >= rowCount) {
            lastRow = rowCount - 1;
        }
        for (int i = 0; i < stepCount; ++i) {
            clipLeft[i] = (short) firstRow;
            clipRight[i] = (short) lastRow;
        }
    }
    public int projectY(int x, int depth) {
        // depth indexes stepScale, sized maxDepth + cellSize; when stepScale[depth] is 65536, a
        // point 10 above eyeHeight lands at bottomRow - 10.
        return bottomRow - ((stepScale[depth] * (x - eyeHeight)) >> 16);
    }
}
