// Stand-in for the bundled SIP library's media framing marker (codec config "ccstxx"): placed after
// the 4-byte packet type. The bytes are this stand-in's own choice.
package org.zoolu.d.a;

public class a {
    public static byte[] a = {'C', 'C', 'S', 'T'};
}
