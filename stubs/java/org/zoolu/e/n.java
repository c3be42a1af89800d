// Stand-in for the bundled SIP library's string parser: words separated by white space.
// Only the next-word call.
package org.zoolu.e;

public class n {
    private final String s;
    private int i;

    public n(String s) {
        this.s = s;
    }

    /** The next word, or "" at the end. */
    public final String s() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        int start = i;
        while (i < s.length() && !Character.isWhitespace(s.charAt(i))) i++;
        return s.substring(start, i);
    }
}
