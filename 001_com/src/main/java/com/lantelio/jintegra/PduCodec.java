package com.lantelio.jintegra;

/**
 * Marks the classes that build or read the DCE-RPC PDUs.
 */
interface PduCodec {
}
