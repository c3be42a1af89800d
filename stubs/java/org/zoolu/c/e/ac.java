// Stand-in for the bundled SIP library's one-value header that marks opcode requests; written as Subject.
package org.zoolu.c.e;

public class ac extends m {
    public ac(String value) {
        super("Subject", value);
    }
}
