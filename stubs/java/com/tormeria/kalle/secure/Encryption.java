/*
 * Stand-in for com.tormeria.kalle.secure.Encryption of the HTTP library com.tormeria.kalle (not served by any
 * registry). This project passes hexToByteArray only the hidden addresses of the SDK maker's server, which is not
 * rebuilt here. By the owner's rule those addresses stay hidden, so this decodes nothing: it returns an empty array,
 * and a request to the resulting empty address fails as any unreachable address does.
 */
package com.tormeria.kalle.secure;

public final class Encryption {

    private Encryption() {
    }

    public static byte[] hexToByteArray(String hex) {
        return new byte[0];
    }
}
