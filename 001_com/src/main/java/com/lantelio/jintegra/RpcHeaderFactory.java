package com.lantelio.jintegra;

/**
 * Asks InternalInstanciator for the PDU constants where no PDU object is at hand.
 */
final class RpcHeaderFactory implements PduCodec {
}
