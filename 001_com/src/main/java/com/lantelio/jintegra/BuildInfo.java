package com.lantelio.jintegra;

/** The runtime's version and the banner that names it. */
final class BuildInfo {
    static final String VERSION = "1.0";
    static final String buildLabel = "DCOM runtime for Java " + VERSION;
    static final String BANNER = buildLabel + ", DCE-RPC over TCP";

    private BuildInfo() {
    }
}
