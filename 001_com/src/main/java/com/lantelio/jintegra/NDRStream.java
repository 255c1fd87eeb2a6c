package com.lantelio.jintegra;

import java.io.PrintStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Base of PacketReader and PacketWriter: byte order, position, alignment and the optional trace.
 * The begin/end calls only indent the trace; they read and write no bytes.
 */
abstract class NDRStream {

    boolean littleEndian;
    int position;
    Object context;

    /** Whether NDR alignment is applied; the reader and the writer use their own name for it. */
    boolean alignmentEnabled;
    boolean align;

    /** Whether the stream traces; the reader and the writer use their own name for it. */
    boolean traceEnabled;
    boolean tracing;

    private final PrintStream trace;
    private String indent = "";

    NDRStream(boolean littleEndian, PrintStream trace) {
        this.littleEndian = littleEndian;
        this.trace = trace;
        this.traceEnabled = this.tracing = trace != null;
    }

    final int getPosition() {
        return position;
    }

    final int position() {
        return position;
    }

    final boolean isLittleEndian() {
        return littleEndian;
    }

    final void setLittleEndian(boolean littleEndian) {
        this.littleEndian = littleEndian;
    }

    final void setAlignmentEnabled(boolean enabled) {
        alignmentEnabled = align = enabled;
    }

    /** The number of zero bytes that bring the position to a multiple of the boundary. */
    final int paddingFor(int boundary) {
        return (boundary - position % boundary) % boundary;
    }

    final void trace(String type, String name, String value) {
        if (tracing && name != null) {
            trace.println(indent + position + " " + type + " " + name + " = " + value);
        }
    }

    final void trace(String type, String name, long value) {
        if (tracing && name != null) {
            trace(type, name, value + " (0x" + Long.toHexString(value) + ")");
        }
    }

    final void trace(String type, String name, byte[] value) {
        if (tracing && name != null) {
            StringBuffer hex = new StringBuffer();
            for (int i = 0; i < value.length; i++) {
                hex.append(Character.forDigit(value[i] >> 4 & 15, 16)).append(Character.forDigit(value[i] & 15, 16));
                hex.append(i % 16 == 15 ? "\n" + indent : " ");
            }
            trace(type, name, value.length + ": " + hex);
        }
    }

    final void beginTrace(String label) {
        if (tracing) {
            trace.println(indent + label + " {");
            indent += "  ";
        }
    }

    final void endTrace() {
        if (tracing && indent.length() >= 2) {
            indent = indent.substring(2);
            trace.println(indent + "}");
        }
    }

    final void traceBegin(String label) {
        beginTrace(label);
    }

    final void traceEnd() {
        endTrace();
    }

    // Names of the callers for opening and closing a traced group.

    final void begin(String label) {
        beginTrace(label);
    }

    final void beginGroup(String label) {
        beginTrace(label);
    }

    final void beginSection(String label) {
        beginTrace(label);
    }

    final void beginStruct(String label) {
        beginTrace(label);
    }

    final void end() {
        endTrace();
    }

    final void endGroup() {
        endTrace();
    }

    final void endSection() {
        endTrace();
    }

    final void endStruct() {
        endTrace();
    }

    final void endRecord() {
        endTrace();
    }

    final void finish() {
        endTrace();
    }

    /** The hex dump of a whole PDU, already read or written elsewhere. */
    final void logPacket(byte[] packet) {
        trace("", "pdu", packet);
    }

    /** The value of a COM DECIMAL: sign byte (non-zero is negative), 96 bit magnitude and scale. */
    static BigDecimal toBigDecimal(int scale, int sign, long high, long low) {
        BigInteger magnitude = BigInteger.valueOf(high & 0xFFFFFFFFL).shiftLeft(64)
            .or(BigInteger.valueOf(low >>> 32).shiftLeft(32)).or(BigInteger.valueOf(low & 0xFFFFFFFFL));
        BigDecimal value = new BigDecimal(magnitude, scale);
        return sign != 0 ? value.negate() : value;
    }

    private static final double DAYS_TO_1970 = 25569.0;
    private static final double MILLIS_PER_DAY = 86400000.0;

    /**
     * An OLE DATE (days since 1899-12-30 in local time; below zero the fraction still counts
     * forward from the day) as a Java date.
     */
    static Date comDateToJavaDate(double comDate) {
        long days = (long) comDate;
        double linear = days + Math.abs(comDate - days);
        GregorianCalendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(Math.round((linear - DAYS_TO_1970) * MILLIS_PER_DAY));
        Calendar local = Calendar.getInstance();
        local.clear();
        local.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH),
            utc.get(Calendar.HOUR_OF_DAY), utc.get(Calendar.MINUTE), utc.get(Calendar.SECOND));
        local.set(Calendar.ERA, utc.get(Calendar.ERA));
        local.set(Calendar.MILLISECOND, utc.get(Calendar.MILLISECOND));
        return local.getTime();
    }

    static double javaDateToComDate(Date date) {
        Calendar local = Calendar.getInstance();
        local.setTime(date);
        GregorianCalendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH),
            local.get(Calendar.HOUR_OF_DAY), local.get(Calendar.MINUTE), local.get(Calendar.SECOND));
        utc.set(Calendar.ERA, local.get(Calendar.ERA));
        utc.set(Calendar.MILLISECOND, local.get(Calendar.MILLISECOND));
        double linear = utc.getTimeInMillis() / MILLIS_PER_DAY + DAYS_TO_1970;
        if (linear >= 0) {
            return linear;
        }
        double days = Math.floor(linear);
        double fraction = linear - days;
        return fraction == 0 ? days : days - fraction;
    }
}
