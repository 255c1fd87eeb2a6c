package com.lantelio.jintegra;

import java.io.IOException;
import java.io.Serializable;

/**
 * Represents a DCE RPC binding table. A binding table consists of a
 * (terminated) array of string bindings, followed by a (terminated) array of
 * security bindings.
 * <p/>
 * <pre>
 * unsigned16   length                 // length of the whole table
 * unsigned16   securityOffset         // offset of the security bindings
 *      unsigned16  towerId            // protocol identifier
 *      null-terminated-string         // encoded string binding
 * unsigned16   terminator             // 0x0000
 *      unsigned16  rpcAuthn           // authentication service identifier
 *      unsigned16  rpcAuthz           // authorization service identifier
 *      null-terminated-string         // principal name of security provider
 * unsigned16   terminator             // 0x0000
 * </pre>
 */

final class BindingTable implements Serializable {

    private static final int MAX_BINDINGS = 255;
    static final int TAG_AUTHN_SVC = 8;
    static final int TAG_STRING_BINDING = 7;
    static final int TAG_PRINCIPAL = 14;
    static final int TAG_SECURITY_BINDING = 12;
    static final int TAG_ROOT_OID = 18;
    static final int TAG_OBJECT_ID = 13;
    static final int TAG_SEPARATOR = 4;

    static final int BIT_MASK = 0x1F;
    static final int MAX_PORT = 65535;
    static final int TAG_TERMINATOR = 10;
    private String address;
    private String cachedString = null;
    private int cursor = -1;
    private int port = -1;
    private int stringCount = 0;

    /**
     * Tower identifiers of the string bindings.
     */

    private int[] stringTypes = new int[MAX_BINDINGS];

    /**
     * String bindings.
     */

    private String[] stringValues = new String[MAX_BINDINGS];

    /**
     * Number of security bindings in this table.
     */

    private int securityCount = 0;

    /**
     * Security provider's authentication service identifier, for the specified
     * security provider.
     */

    private int[] authnSvcs = new int[MAX_BINDINGS];

    /**
     * Security provider's authorization service identifier, for the specified
     * security provider.
     */

    private int[] authzSvcs = new int[MAX_BINDINGS];

    /**
     * Security account for the specified security provider.
     */

    private String[] principalNames = new String[MAX_BINDINGS];

    /**
     * Returns a string representation of this binding table, suitable for
     * debugging.
     *
     * @return String representation of this binding table
     */

    public String toString() {
        if (cachedString != null) return cachedString;

        cachedString = decodeString("");

        for (int i = 0; i < stringCount; i++) {
            if (i != 0)
                cachedString += decodeString("");

            cachedString += decodeString("") + Integer.toHexString(stringTypes[i]) + decodeString("") +
                    stringValues[i] + "";
        }

        cachedString += decodeString("");

        for (int j = 0; j < securityCount; j++) {
            if (j != 0)
                cachedString += decodeString("");

            cachedString += decodeString("") + Integer.toHexString(authnSvcs[j]) + decodeString("") +
                    Integer.toHexString(authzSvcs[j]) + decodeString("") + principalNames[j] + "";
        }

        cachedString += "";

        return cachedString;
    }

    /**
     * Compares this binding table with the specified object.
     *
     * @param that object to compare with this binding table
     * @return true if the object is equivalent to this binding table and false
     *         otherwise
     */

    public boolean equals(Object that) {
        if (!(that instanceof BindingTable))
            return false;

        return address == null ? this == that : address.equals(((BindingTable) that).address);
    }

    /**
     * Returns a hash code for this binding table. The hash code is the hash
     * code of the address string binding, 0 without one.
     *
     * @return hash code for this binding table
     */

    public int hashCode() {
        return address == null ? 0 : address.hashCode();
    }

    void resetCursor() {
        cursor = -1;
    }

    /**
     * Returns the host part of the next address string binding, or null when
     * none is left.
     */

    String nextString() {
        cursor++;

        while (cursor < stringValues.length) {
            if (stringTypes[cursor] == TAG_STRING_BINDING) {
                String str = stringValues[cursor];

                int index = str.indexOf("");

                if (index == -1)
                    return str;
                else
                    return str.substring(0, index);
            } else {
                cursor++;
            }
        }

        return null;
    }

    /**
     * Returns the address string binding of this binding table.
     *
     * @return address string binding of this binding table
     */

    String getAddress() {
        return address;
    }

    /**
     * Returns the host part of the address of this binding table.
     *
     * @return host name.
     */

    String getHostInfoString() {
        if (address == null)
            return null;

        int index = address.indexOf("");

        if (index == -1)
            return address;
        else
            return address.substring(0, index);
    }

    void setPort(int port) {
        this.port = port;
        if (address == null) return;
        int index = address.indexOf("");
        if (index == -1 && this.port != -1)
            address += "" + this.port + "";
    }

    /**
     * Returns the port given in the address, or else the port that was set.
     */

    int getPort() {
        int index = address.indexOf("");

        if (index == -1) {
            if (port == -1) {
                throw new RuntimeException(decodeString("") + this);
            } else
                return port;
        }

        int index2 = address.indexOf("");

        return Integer.parseInt(address.substring(index + 1, index2));
    }

    /**
     * Creates an empty binding table.
     */

    BindingTable() {
    }

    /**
     * Adds a security binding to this binding table.
     *
     * @param authenticationService authentication service
     * @param authorizationService  authorization service
     * @param principalName         server's principal name
     */

    void addSecurityBinding(int authenticationService, int authorizationService, String principalName) {
        authnSvcs[securityCount] = authenticationService;
        authzSvcs[securityCount] = authorizationService;
        principalNames[securityCount] = principalName;

        securityCount++;
        cachedString = null;
    }

    /**
     * Adds a string binding to this binding table.
     *
     * @param stringBindingType tower identifier of the binding
     * @param stringBinding     string binding
     */

    void addStringBinding(int stringBindingType, String stringBinding) {
        if (stringBindingType == TAG_STRING_BINDING) {
            address = stringBinding;

            if (address.indexOf("") == -1 && port != -1)
                address += "" + port + "";
        }
        stringTypes[stringCount] = stringBindingType;
        stringValues[stringCount] = stringBinding;

        stringCount++;
        cachedString = null;
    }

    /**
     * Reads a binding table from the given packet reader.
     *
     * @param reader packet reader to read from
     * @throws java.io.IOException
     */

    BindingTable(PacketReader reader) throws IOException {
        reader.readLabel(decodeString(""));

        int bindingLength = reader.readUnsignedShort(decodeString(""), decodeString(""));

        int securityOffset = reader.readUnsignedShort(decodeString(""), decodeString(""));

        int stringEndPos = reader.position() + 2 * securityOffset - 3;
        int principalEndPos = reader.position() + 2 * bindingLength - 2;

        while (reader.position() < stringEndPos - 2) {
            reader.readLabel(decodeString(""));

            stringTypes[stringCount] = reader.readUnsignedShort(decodeString(""), decodeString(""));

            stringValues[stringCount] = reader.readWideCString(decodeString(""));

            if (stringTypes[stringCount] == TAG_STRING_BINDING && address == null) {
                cursor = stringCount;
                address = stringValues[stringCount];

                if (address.indexOf("") == -1 && port != -1)
                    address += "" + port + "";
            }

            stringCount++;

            if (stringCount == MAX_BINDINGS)
                throw new RuntimeException(ErrorMessages.TOO_MANY_STRING_BINDINGS);

            reader.endRecord();
        }

        reader.readUnsignedShort(decodeString(""), decodeString(""));

        while (reader.position() < principalEndPos - 2) {
            reader.readLabel(decodeString(""));

            authnSvcs[securityCount] = reader.readUnsignedShort(decodeString(""), decodeString(""));

            authzSvcs[securityCount] = reader.readUnsignedShort(decodeString(""), decodeString(""));

            principalNames[securityCount] = reader.readWideCString(decodeString(""));

            securityCount++;

            if (securityCount == MAX_BINDINGS)
                throw new RuntimeException(ErrorMessages.TOO_MANY_SECURITY_BINDINGS);

            reader.endRecord();
        }

        reader.readUnsignedShort(decodeString(""), decodeString(""));

        reader.endRecord();
    }

    /**
     * Computes the encoded length of this binding table.
     */

    int computeLength() {
        int result = 8 - 4;

        for (int i = 0; i < stringCount; i++) {
            result += 1 + stringValues[i].length() + 1;
        }

        for (int i = 0; i < securityCount; i++) {
            result += 2 + principalNames[i].length() + 1;
        }

        return result;
    }

    private int computeStringLength() {
        int result = 0;

        for (int i = 0; i < stringCount; i++) {
            result += 1 + stringValues[i].length() + 1;
        }

        result += 1;

        return result;
    }

    /**
     * Writes this binding table to the given packet writer.
     *
     * @param writer packet writer to write to
     * @throws java.io.IOException
     */

    void writeTo(PacketWriter writer) throws IOException {
        writer.writeLabel(decodeString(""));

        if (stringCount == 0) {
            writer.writeUnsignedInt(0L, decodeString(""), decodeString(""));

            writer.endRecord();

            return;
        }

        writer.writeShortAligned(computeLength() - 2, decodeString(""), decodeString(""));

        writer.writeShortAligned(computeStringLength(), decodeString(""), decodeString(""));

        for (int i = 0; i < stringCount; i++) {
            writer.writeLabel(decodeString(""));

            writer.writeShortAligned(stringTypes[i], decodeString(""), decodeString(""));

            writer.writeUnicodeChars(stringValues[i] + "", decodeString(""));

            writer.endRecord();
        }

        writer.writeShortAligned(0, decodeString(""), decodeString(""));

        for (int j = 0; j < securityCount; j++) {
            writer.writeLabel(decodeString(""));

            writer.writeShortAligned(authnSvcs[j], decodeString(""), decodeString(""));

            writer.writeShortAligned(authzSvcs[j], decodeString(""), decodeString(""));

            writer.writeUnicodeChars(principalNames[j] + "", decodeString(""));

            writer.endRecord();
        }

        writer.writeShortAligned(0, decodeString(""), decodeString(""));

        writer.endRecord();
    }

    private static String decodeString(String s) {
        char[] chars = s.toCharArray();

        for (int i = 0; i < chars.length; i++) {
            int key;

            switch (i % 5) {
                case 0:
                    key = 22;
                    break;
                case 1:
                    key = 49;
                    break;
                case 2:
                    key = 40;
                    break;
                case 3:
                    key = 17;
                    break;
                default:
                    key = 27;
                    break;
            }

            chars[i] = (char) (chars[i] ^ key);
        }

        return new String(chars);
    }
}
