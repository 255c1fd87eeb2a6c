/*
 * Runs one incoming remote call on an executor thread and sends its reply on the connection it
 * arrived on. scheduleRequest picks the context the task runs under and hands the task to the
 * executor, which later calls execute. handleRequest routes calls addressed to the empty IPID to
 * the exporter's QueryInterface, AddRef and Release handlers, and routes any other IPID to the
 * proxy registered for it; it then reads any auth trailer. The reply body is written first and
 * then prefixed with fault data before it is sent in fragments, and the request's activity UUID
 * stays bound to the thread for the whole call.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.CallerCredentials;
import com.lantelio.spi.Executable;

import java.io.IOException;

final class IncomingRequestTask
  implements Executable
{
  private IncomingRequestTask()
  {
  }

  IncomingRequestTask(ObjectExportRegistry exporter, ServerConnection connection, PacketReader reader, PacketWriter writer, int opnum, long callId, int contextId, Uuid ipid, Uuid activityUuid, int authLength, CallerCredentials credentials) {
    this.responder = connection;
    this.exporter = exporter;
    this.input = reader;
    this.outputStream = writer;
    this.opnum = opnum;
    this.requestId = callId;
    this.contextId = contextId;
    this.ipid = ipid;
    this.threadContext = activityUuid;
    this.authLength = authLength;
    this.credentials = credentials;
  }

  public void execute()
  {
    handleRequest();
  }

  private void handleRequest()
  {
    boolean flag1 = Dispatch.controlFlag;

    try
    {
      AutomationException exception = null;

      // Both the body written by the handlers and the reply framing built below use little-endian
      // byte order.
      outputStream.setLittleEndian(true);

      if (ipid == null)
      {
        Log.log(1, ErrorMessages.RECEIVED_A_REQUEST_WITH_NO_IPID);

        throw new ComIOException(2147549459L);
      }
      // Binds the caller's activity to this thread; the finally block clears it on every exit,
      // including errors, so a pooled thread does not carry it into the next call.
      CausalityContext.setCurrentUuid(threadContext);

      Log.log(3, decryptString("") + ipid + decryptString("") + opnum);

      if (ipid.equals(ObjectExportRegistry.getEmptyUuid()))
      {
        // while the control flag is set, the cases fall through
        switch (opnum)
        {
        case 3:
          exporter.handleRemoteQI(input, outputStream);
          if (!flag1)
            break;
        case 4:
          exporter.handleRemoteAddRef(input, outputStream);
          if (!flag1)
            break;
        case 5:
          exporter.handleRemoteRelease(input, outputStream);
          if (!flag1)
            break;
        default:
          Log.log(1, ErrorMessages.translate(ErrorMessages.RECEIVED_ATTEMPT_TO_INVOKE_IREM_UNKNOWN_METHOD, Integer.toString(opnum)));

          throw new ComIOException(1745L);
        }
      }
      else
      {
        // Any IPID other than the empty one must belong to a registered object; its handleRequest
        // writes the results into outputStream and returns the exception to report, if any.
        ComProxy oc = ObjectExportRegistry.findByIpid(ipid);
        if (oc == null)
        {
          Log.log(1, ErrorMessages.translate(ErrorMessages.RECEIVED_ORPC_REQUEST_ON_UNKNOWN_IPID, ipid, Integer.toString(opnum)));
          Log.log(1, ErrorMessages.translate(ErrorMessages.OBJECT_EXPORTER_IPID_IS, ObjectExportRegistry.getEmptyUuid()));

          throw new ComIOException(2147549459L);
        }

        exception = oc.handleRequest(input, outputStream, ipid, opnum);
      }
      long authContextId = 0L;
      // A nonzero auth length means the request ends with an auth trailer, and its context id is
      // echoed on the reply; otherwise 0 is sent.
      if (authLength != 0)
        authContextId = readAuthTrailer(input);

      // The exception is only known after dispatch, but the fault data must come before the body.
      // So the written body is copied out, a fresh writer gets the fault first, and the body is
      // appended behind it.
      byte[] bodyBuffer = outputStream.toByteArray();
      outputStream = outputStream.newWriter();

      outputStream.setLittleEndian(true);
      ServerConnection.writeFault(outputStream, exception);
      outputStream.writeBytes(bodyBuffer, 0, bodyBuffer.length, null);

      responder.sendFragments(outputStream, requestId, contextId, authContextId);
    }
    catch (ComIOException ex)
    {
      // Protocol-level failures are returned to the caller as an error response carrying the
      // exception.
      responder.sendResponse(ex, requestId, contextId);
    }
    catch (IOException ex)
    {
      // Other I/O failures are only logged, and no reply is sent for this request.
      Log.log(1, ErrorMessages.translate(ErrorMessages.UNEXPECTED_IO_EXCEPTION_WHILE_HANDLING_A_REQUEST, ex));
    }
    finally
    {
      CausalityContext.clearCurrentUuid();
    }
  }

  /**
   * Reads the trailer at the end of the request and returns its auth context id. The fixed part is
   * 24 bytes: one type byte, three further bytes, a 4-byte context id and 16 trailing bytes.
   * Everything before that is padding and is skipped. For example, 30 bytes left gives 6 bytes of
   * padding, while fewer than 24 throws IOException.
   */
  long readAuthTrailer(PacketReader reader)
    throws IOException
  {
    reader.begin(decryptString(""));

    int paddingLength = reader.bytesAvailable() - 24;
    if (paddingLength < 0) {
      Log.logError(ErrorMessages.NOT_ENOUGH_DATA_IN_PDU);
      throw new IOException(String.valueOf(ErrorMessages.NOT_ENOUGH_DATA_IN_PDU));
    }

    reader.readBytes(new byte[paddingLength], decryptString(""));

    int authType = reader.readUnsignedByte(decryptString(""), decryptString(""));
    // A type other than 10 is logged, but parsing carries on.
    if (authType != 10)
    {
      Log.logError(ErrorMessages.translate(ErrorMessages.SANITY_CHECK_ON_AUTH_TYPE_FAILED, authType));
    }

    reader.readUnsignedByte(decryptString(""), decryptString(""));
    reader.readUnsignedByte(decryptString(""), decryptString(""));
    reader.readUnsignedByte(decryptString(""), decryptString(""));

    long authContextId = reader.readUnsignedInt(decryptString(""), decryptString(""));

    reader.readBytes(new byte[16], decryptString(""));

    reader.finishReading();

    return authContextId;
  }

  /**
   * With thread context enabled, an exported object found for the IPID supplies its own thread
   * context; otherwise, or when no object is found, the request's activity UUID is used. If the
   * executor refuses the task, the call is answered at once with an error response, and a failure
   * while sending that response is only logged.
   */
  static void scheduleRequest(IncomingRequestTask irt)
  {
    Object securityContext = null;
    if (useThreadContext)
    {
      ObjectProxy exportedObj = ObjectExportRegistry.findByIpid(irt.ipid);
      if (exportedObj == null)
        securityContext = irt.threadContext;
      else
        securityContext = exportedObj.getThreadContext();
    }
    else {
      securityContext = irt.threadContext;
    }
    Log.logDebug(decryptString("") + securityContext);

    if (!Dispatch.getExecutor().executeOnce(irt, securityContext, irt.credentials))
      try
      {
        irt.responder.sendResponse(new ComIOException(2147549185L), irt.requestId, irt.contextId);
      }
      catch (Throwable t)
      {
        Log.logError(ErrorMessages.translate(ErrorMessages.EXCEPTION_REJECTING_CALL, t));
      }
  }

  private ObjectExportRegistry exporter;
  private PacketReader input;
  private PacketWriter outputStream;
  private int opnum;
  private long requestId;
  private int contextId;
  private Uuid ipid;
  private int authLength;
  private Uuid threadContext;
  private ServerConnection responder;
  /**
   * Handed to the executor along with the task in scheduleRequest.
   */
  CallerCredentials credentials;

  /**
   * Read once from settings when the class loads; it decides how scheduleRequest picks the
   * security context.
   */
  private static boolean useThreadContext = false;

  /**
   * Returns a new string in which each character is XORed with a value chosen by its index modulo
   * 5; the input string is left unchanged.
   */
  private static String decryptString(String target) {
    char[] chars = target.toCharArray();
    for (int i = 0, len = chars.length; i < len; ++i) {
      char c = chars[i];
      char xor;
      switch (i % 5) {
        case 0:
          xor = 3;
          break;
        case 1:
          xor = 95;
          break;
        case 2:
          xor = 26;
          break;
        case 3:
          xor = 15;
          break;
        default:
          xor = 26;
          break;
      }
      chars[i] = (char) (c ^ xor);
    }
    return new String(chars);
  }

  static {
    
    useThreadContext = JIntegraSettings.isThreadContextEnabled();
  }
}
