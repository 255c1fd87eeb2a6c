package com.lantelio.jintegra;

/**
 * The constants of the DCE-RPC connection-oriented common header, by index
 * (see InternalInstanciator for the table).
 */
interface IRpcCommonHeader {
    int getValue(int index);
}
