// Stand-in for ksoap2-android (not served by any registry), written from its callers here; not the real library.
package org.ksoap2;

import java.io.IOException;

/**
 * A SOAP Fault sent back by the service; faultstring holds its human-readable reason.
 */
public class SoapFault extends IOException {

    public String faultstring;

    public SoapFault(String faultstring) {
        super(faultstring);
        this.faultstring = faultstring;
    }
}
