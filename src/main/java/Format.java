/**
 * Number formatting.
 */
class Format {
    /**
     * The value right-aligned in width characters, padded on the left with fill; e.g. (3, 2, '0')
     * gives "03". A longer value is not cut.
     */
    static String right(int value, int width, char fill) {
        StringBuilder s = new StringBuilder(Integer.toString(value));
        while (s.length() < width)
            s.insert(0, fill);
        return s.toString();
    }
}
