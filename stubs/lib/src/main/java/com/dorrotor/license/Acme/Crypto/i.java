/*
 * Stand-in for an outside crypto library (repackaged under com.dorrotor.license.Acme.Crypto)
 * that no registry serves: only the members the licence code calls, on the JDK's MessageDigest.
 */
package com.dorrotor.license.Acme.Crypto;

/** SHA-1. */
public class i extends g {
    public i() {
        super("SHA-1");
    }
}
