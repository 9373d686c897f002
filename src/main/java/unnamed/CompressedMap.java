/*
 * Loads a grid from a resource stream, run-length decoding one palette index per cell and a signed
 * byte value for each non-empty cell, then answers point queries in world coordinates. The
 * constructor does all the work in order: it derives the tile-size constants, fills the colour
 * palette, reads the header and three packed byte blocks, and expands the runs into indices and
 * values. sample relies on the power-of-two sizes the constructor enforces.
 */
package unnamed;

import java.io.DataInputStream;

public class CompressedMap {

    public int mapWidth, mapHeight;
    public int heightMinusOne, widthMinusOne;
    public int cellCount, size, shift, sizeSquared;
    public int sizeMask, shiftComplement, half, shiftMinusOne;
    public byte[] values, indices;
    public int outShift, colorPalette[];
    /**
     * Static, so each constructor resets maxLevel to 8 for every instance; the palette gets
     * threshold + maxLevel + 1 = 14 slots, and slot 0 keeps its default of 0.
     */
    public static int maxLevel, threshold = 5;

    public CompressedMap(String fileName, String extraName, int _size, int valueShift, int extraValue, int type) throws Exception {
        size = _size;
        sizeSquared = size * size;
        // For a size of 16: shift 4, sizeMask 15, half 8, shiftMinusOne 3, shiftComplement 12.
        shift = TrigTables.log2(size);
        sizeMask = size - 1;
        shiftComplement = 16 - shift;
        half = size >> 1;
        shiftMinusOne = shift - 1;
        outShift = valueShift;
        maxLevel = 8;
        colorPalette = new int[threshold + maxLevel + 1];

        // Slots 1 to 5 take the five UiTheme colours for stored indices up to threshold.
        colorPalette[1] = UiTheme.palette[0];
        colorPalette[2] = UiTheme.palette[1];
        colorPalette[3] = UiTheme.palette[2];
        colorPalette[4] = UiTheme.palette[3];
        colorPalette[5] = UiTheme.palette[4];

        // Shades picked at random for indices above the threshold.
        if (type == 1) {
            colorPalette[6] = 0xffd09020;
            colorPalette[7] = 0xffd89028;
            colorPalette[8] = 0xffc08820;
            colorPalette[9] = 0xffd09830;
            colorPalette[10] = 0xffc89010;
            colorPalette[11] = 0xffd0a020;
            colorPalette[12] = 0xffc0a028;
            colorPalette[13] = 0xffd08030;
        } else {
            colorPalette[6] = 0xffa48048;
            colorPalette[7] = 0xffb47850;
            colorPalette[8] = 0xff948848;
            colorPalette[9] = 0xffa48858;
            colorPalette[10] = 0xffac7848;
            colorPalette[11] = 0xff9c8848;
            colorPalette[12] = 0xffa47040;
            colorPalette[13] = 0xff948050;
        }
        // Stream layout: width and height as shorts, a bits byte, three shorts giving block
        // lengths, then the zero-index, index and value blocks in that order.
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(fileName));
        mapWidth = in.readShort();
        mapHeight = in.readShort();
        cellCount = mapWidth * mapHeight;
        widthMinusOne = mapWidth - 1;
        heightMinusOne = mapHeight - 1;

        // log2 returns -1 for a non-power of two, so only sides that are powers of two of at least
        // 32 pass, with a size of at least 2; sample needs this to wrap by masking.
        if (shift <= 0 || TrigTables.log2(mapWidth) <= 4 || TrigTables.log2(mapHeight) <= 4) {
            throw new IllegalArgumentException("non logarithm value");
        }


        values = new byte[cellCount];
        indices = new byte[cellCount];

        // The top bits of an index byte hold a run length and the low valueSpace bits the index;
        // bits 3 gives valueMask 31, repeatValueFlag 0xE0 and maxRepeatCount 8.
        byte bits = in.readByte();
        int valueSpace = 8 - bits;
        int valueMask = (1 << valueSpace) - 1;
        int repeatValueFlag = ((1 << bits) - 1) << valueSpace;
        int maxRepeatCount = 1 << bits;

        short zeroIndexCount = in.readShort();
        short indicesCount = in.readShort();
        short valuesCount = in.readShort();

        byte[] rawZeroIndexBitcode = new byte[zeroIndexCount];
        byte[] rawIndexBitcode = new byte[indicesCount];
        byte[] rawValues = new byte[valuesCount];

        int offset;

        offset = zeroIndexCount;
        // read may return fewer bytes than asked, so each block is read in a loop until its length
        // is filled.
        while (offset > 0) {
            offset -= in.read(rawZeroIndexBitcode, zeroIndexCount - offset, offset);
        }
        offset = indicesCount;
        while (offset > 0) {
            offset -= in.read(rawIndexBitcode, indicesCount - offset, offset);
        }
        offset = valuesCount;
        while (offset > 0) {
            offset -= in.read(rawValues, valuesCount - offset, offset);
        }

        // Run-length decode: the run count is either packed into the index byte or read separately.
        int k, idx = 0, zeroIdx = 0, valuesIdx = 0;
        for (int i = 0; i < indicesCount; i++) {
            k = rawIndexBitcode[i];
            if ((k & repeatValueFlag) != 0) {
                // The byte is signed, so the shift is arithmetic: 0xA3 is -93, -93 >> 5 is -3, and
                // adding 8 gives a run of 5 with index 3.
                offset = (byte) (k >> valueSpace);
                if (offset < 0) {
                    offset = (byte) (maxRepeatCount + offset);
                }
                k &= valueMask;
            } else {
                // When the top bits are all zero the byte is the index itself and the run length
                // comes from the next zero-index byte; a length of zero or less writes no cells.
                offset = rawZeroIndexBitcode[zeroIdx++];
            }
            for (int j = 0; j < offset; j++) {
                indices[idx] = (byte) k;
                if (k != 0) {
                    // Indices above threshold are replaced per cell by
                    // MidletUtils.randomBelow(maxLevel) + 6, which points into the shade slots
                    // starting at 6.
                    if (k > threshold) {
                        indices[idx] = (byte) (MidletUtils.randomBelow(maxLevel) + 6);
                    }
                    // Values are consumed in order, one per non-empty cell, so valuesCount must
                    // match the number of such cells.
                    values[idx] = rawValues[valuesIdx++];
                }
                idx++;
            }
        }
        in.close();
    }

    // Returns the shifted value at a world position, or -100 for an empty cell.
    public int sample(int x, int y) {
        // With shift 4 and width 64, x 1050 gives cell 65, masked to 1, so positions wrap around
        // the map.
        x = (x >> shift) & widthMinusOne;
        y = (y >> shift) & heightMinusOne;

        if (indices[x + y * mapWidth] == 0) {
            return -100;
        }
        return (values[x + y * mapWidth] << outShift);
    }
}
