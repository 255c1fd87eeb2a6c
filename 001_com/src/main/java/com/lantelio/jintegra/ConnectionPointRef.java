package com.lantelio.jintegra;

//
// Client of a remote IEnumConnections, as returned by IConnectionPoint::EnumConnections.
//
class ConnectionPointRef
{
   private StdObjRef enumRef;
   private AuthInfo auth;

   ConnectionPointRef(StdObjRef enumRef, AuthInfo auth)
   {
      this.enumRef = enumRef;
      this.auth = auth;
   }
}
