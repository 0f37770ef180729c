/*
 * Stand-in for an outside helper that can't be had: PreloadScreen imports this class to read the
 * splash image. The one member it calls reads a stream to its end and returns its bytes.
 */
package org.apache.commons.collections4;

import java.io.IOException;
import java.io.InputStream;

public final class SetUtils$4 {

    private SetUtils$4() {
    }

    public static byte[] a(InputStream in) throws IOException {
        return in.readAllBytes();
    }
}
