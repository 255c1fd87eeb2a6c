package com.lantelio.jintegra;

/**
 * A connection that PDUs are read from and answered on.
 */
interface PduConnection {
}
