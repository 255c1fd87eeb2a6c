package com.lantelio.jintegra;

/** Prints the runtime's banner where a licence asks for it. */
public final class Banner {
    private Banner() {
    }

    public static void printBanner() {
        System.err.println();
        System.err.println(BuildInfo.BANNER);
        System.err.println();
    }
}
