// Stand-in for the maker's Base64 helper, which no registry serves: only the member that
// LCAJFileUploadThread calls, handing on to the JDK's standard Base64 encoder.
package com.dassault_systemes.catjsystem.catjsysso;

import java.util.Base64;

public class CATBase64Utils {

    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
