package com.dorrotor.license;

import com.dorrotor.license.Acme.Crypto.f;
import com.dorrotor.license.Acme.Crypto.i;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Sign and verify license keys.
 */
public class LicenseKey {

    // The underlying license key text.
    private String licenseText = null;
    // The shared password used to encrypt the key.
    private String password = null;

    // The product code.
    private String productCode = null;
    // The issue date of the key.
    private Date issueDate = null;
    // A random nonce, from 0..2^13-1.
    private int nonce = -1;

    /**
     * Create a key from its text and password, parsing it if it verifies.
     */
    public LicenseKey(String licenseText, String password)
	throws Exception {
	this.licenseText = licenseText;
	this.password = password;
	if (verify())
	    parse();
    }

    /**
     * Create an empty key.
     */
    public LicenseKey() {
    }

    /**
     * Create a signed license key.
     *
     * @param productCode The product code.
     * @param password  The shared password.
     * @return  The resulting license.
     */
    public static LicenseKey create(String productCode, String password)
	throws Exception {
	return create(productCode, new Date(), password);
    }

    /**
     * Create a signed license key with a specific issue date.
     */
    public static LicenseKey create(String productCode, Date now, String password)
	throws Exception {
	// 104-bits of data.
	byte[] data = new byte[13];
	int j = 0;

	// The product code is 7 characters, we need it uppercase and padded.
	{
	    productCode = productCode.toUpperCase();
	    {
		// First get rid of any characters that we can't encode.
		byte[] pcbytes = productCode.getBytes();
		for (int i = 0; i < productCode.length(); ++i) {
		    if ((pcbytes[i] < 'A' || pcbytes[i] > 'Z') && pcbytes[i] != ' ')
			pcbytes[i] = '_';
		}
		productCode = new String(pcbytes);
	    }
	    while (productCode.length() < 7)
		productCode += " ";
	    byte[] pc40bits = new byte[5];
	    packChars(productCode, pc40bits, 7);
	    for (int i = 0; i < pc40bits.length; ++i)
		data[j++] = pc40bits[i];
	}
	{
	    // Add a random 13-bit nonce.  Its top five bits share the last
	    // byte of the product code.
	    int nonce = (int) (Math.random() * 100000) % (1<<13);
	    data[j-1] |= (nonce >> 8);
	    data[j++] = (byte) nonce;
	}
	{
	    // Add a datestamp, measured in minutes from the calendar date
	    // (2000, 0, 0), which is Dec 31, 1999.
	    int minutes = (int) ((now.getTime() - new GregorianCalendar(2000, 0, 0, 0, 0, 0).getTime().getTime()) / 1000 / 60);
	    for (int i = 0; i < 3; ++i)
		data[j++] = (byte) (minutes >> (3 - 1 - i) * 8);
	}
	{
	    // Add a checksum field.  Uses the first 32 bits of a digest.
	    i digest = new i();
	    digest.d(data, 0, j);
	    for (int i = 0; i < 4; ++i)
		data[j++] = digest.d()[i];
	}

	// Encrypt the result.
	{
	    byte[] crypted = new byte[13];
	    new f(password).c(data, 0, crypted, 0, 13);
	    String licenseText = encode(crypted);
	    return new LicenseKey(licenseText, password);
	}
    }

    /**
     * Parse the license key string.
     * The resulting object should be immutable, so make sure to verify
     * the integrity of the data.
     */
    private void parse()
	throws Exception {
	if (!verify())
	    throw new IllegalArgumentException(xorString("") + licenseText + xorString(""));
	byte[] crypted = decode(licenseText);
	// OK, decrypt.
	byte[] data = new byte[13];
	new f(password).d(crypted, 0, data, 0, 13);

	int j = 0;

	// The product code is first, 7 characters.
	{
	    byte[] pcbytes = new byte[5];
	    for (int i = 0; i < pcbytes.length; ++i)
		pcbytes[i] = data[j++];
	    // Keep only the top three bits; the rest belong to the nonce.
	    pcbytes[pcbytes.length - 1] &= 0xe0;
	    productCode = unpackChars(pcbytes, 7);
	}

	// Nonce is next, starting in the last product code byte.
	{
	    nonce = (int) ((data[j-1] & 0xff) << 8 & ((1<<13)-1) | data[j] & 0xff);
	    j += 1;
	}

	// Datestamp is next.
	{
	    int minutes = 0;
	    for (int i = 0; i < 3; ++i)
		minutes |= ((data[j++] & 0xff) << (3 - 1 - i) * 8);
	    issueDate = new Date(new GregorianCalendar(2000, 0, 0, 0, 0, 0).getTime().getTime() + minutes * 60L * 1000L);
	}

	// Ignore checksum.
    }

    /**
     * Verify the data.
     */
    public boolean verify()
	throws Exception {
	byte[] crypted = decode(licenseText);
	// OK, decrypt.
	byte[] data = new byte[13];
	new f(password).d(crypted, 0, data, 0, 13);

	// Read the checksum stored in the last 4 bytes.
	int checksum = 0;
	for (int i = 0; i < 4; ++i)
	    checksum |= ((data[9 + i] & 0xff)) << (4 - 1 - i) * 8;
	// And now calculate the checksum of the first 9 bytes.
	int actualsum = 0;
	{
	    i digest = new i();
	    digest.d(data, 0, 9);
	    for (int i = 0; i < 4; ++i)
		actualsum |= (((digest.d()[i]) & 0xff)) << (4 - 1 - i) * 8;
	}

	return actualsum == checksum;
    }

    /*
     * Pack characters at 5 bits apiece: 'A'..'Z' map to 0..25 and
     * space maps to 26.
     */
    private static int packChars(String chars, byte[] data, int numChars) {
	byte[] charbytes = chars.getBytes();
	int curbit = 0;
	for (int i = 0; i < numChars; ++i) {
	    byte o = 0;
	    if (charbytes[i] == 0x20)
		o = 'Z' + 1 - 'A';
	    else
		o = (byte) (charbytes[i] - 'A');

	    // Pack it.
	    if (curbit % 8 <= 3) {
		data[curbit/8] |= (o << (3 - curbit%8));
	    } else {
		data[curbit/8] |= (o >> (curbit%8 - 3));
		data[curbit/8+1] = (byte) (o << (11 - curbit%8));
	    }
	    curbit += 5;
	}
	return curbit % 8;
    }

    private static String unpackChars(byte[] data, int numChars) {
	byte[] charbytes = new byte[numChars];
	int curbit = 0;
	for (int i = 0; i < charbytes.length; ++i) {
	    int o = 0;
	    if (curbit % 8 <= 3) {
		o = (data[curbit/8] & 0xff) >>> 3 - curbit % 8 & 0x1f;
	    } else {
		// The character spans two bytes; a missing second byte reads as zero.
		int next = curbit/8 + 1 < data.length ? data[curbit/8 + 1] & 0xff : 0;
		o = ((data[curbit/8] & (0xff >>> curbit % 8)) << (curbit % 8 - 3))
		     | (next >>> (11 - curbit % 8));
	    }
	    charbytes[i] = (byte) (o + 'A');
	    if (charbytes[i] == 'Z' + 1)
		charbytes[i] = (byte) (' ');
	    curbit += 5;
	}
	return new String(charbytes);
    }

    public String toString() {
	return licenseText;
    }

    /**
     * Retrieve the product code associated with this key.
     */
    public String getProductCode() {
	return productCode;
    }

    /**
     * Retrieve the nonce associated with this key.
     */
    public int getNonce() {
	return nonce;
    }

    /**
     * Retrieve the issue date associated with this key.
     */
    public Date getIssueDate() {
	return issueDate;
    }

    /*
     * Encode the given bytes as text, five bits per character.
     */
    private final static String EMPTY = "";
    private static String encode(byte[] data) {
	StringBuffer sb = new StringBuffer((data.length * 8 + 4) / 5);

	int c;
	for (int i = 0; i < data.length; ) {
	    c = data[i++] & 0xff;
	    sb.append(xorString(EMPTY).charAt(c>>3 & 31)); // First five bits.
	    int cbits = c << 2;
	    if (i >= data.length) {
		// Last byte.
		sb.append(xorString(EMPTY).charAt(cbits & 31)); // Last three bits
		break;
	    }

	    c = data[i++] & 0xff;
	    sb.append(xorString(EMPTY).charAt((cbits | c>>6) & 31)); // 3:2
	    sb.append(xorString(EMPTY).charAt(c>>1 & 31)); // 5:1
	    cbits = c << 4;
	    if (i >= data.length) {
		// Last byte.
		sb.append(xorString(EMPTY).charAt(cbits & 31)); // Last bit
		break;
	    }

	    c = data[i++] & 0xff;
	    sb.append(xorString(EMPTY).charAt((cbits | c>>4) & 31)); // 1:4
	    cbits = c << 1;
	    if (i >= data.length) {
		// Last byte.
		sb.append(xorString(EMPTY).charAt(cbits & 31)); // Last four bits
		break;
	    }

	    c = data[i++] & 0xff;
	    sb.append(xorString(EMPTY).charAt((cbits | c>>7) & 31)); // 4:1
	    sb.append(xorString(EMPTY).charAt(c>>2 & 31)); // 5:2
	    cbits = c << 3;
	    if (i >= data.length) {
		// Last byte.
		sb.append(xorString(EMPTY).charAt(cbits & 31)); // Last two bits
		break;
	    }

	    c = data[i++] & 0xff;
	    sb.append(xorString(EMPTY).charAt((cbits | c>>5) & 31)); // 2:3
	    sb.append(xorString(EMPTY).charAt(c & 31)); // 5:0 
	}

	return sb.toString();
    }

    /*
     * Decode base-32 text back into bytes.  The table maps a character
     * minus '2' to its five-bit value, or -1 if it is not valid.
     */
    private static final byte[] decodeTable = {
	26, 27, 28, 29, 30, 31, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0,
	1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15,
	16, 17, 18, 19, 20, 21, 22, 23, 24, 25, -1, -1, -1, -1, -1, -1,
	0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14,
	15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25
    };
    private static byte[] decode(String str)
	throws IllegalArgumentException {
	// Only certain lengths are valid encodings of whole bytes.
	byte[] data = null;
	switch (str.length() % 8) {
	case 1:
	case 3:
	case 6:
	    throw new IllegalArgumentException(xorString(""));
	default:
	    data = new byte[str.length() * 5 / 8];
	    break;
	}

	// Eight characters decode to five bytes.
	int c0;
	byte cbits = 0; // saved bits.
	for (int di = 0, si = 0; si < str.length(); ) {
	    // Five bits.
	    c0 = str.charAt(si++) - '2';
	    if (c0 < 0 || c0 >= decodeTable.length)
		throw new IllegalArgumentException(xorString(""));
	    c0 = decodeTable[c0];
	    if (c0 == -1)
		throw new IllegalArgumentException(xorString(""));
	    cbits = (byte) (c0 << 3); // Top five bits.

	    c0 = str.charAt(si++) - '2';
	    if (c0 < 0 || c0 >= decodeTable.length)
		throw new IllegalArgumentException(xorString(""));
	    c0 = decodeTable[c0];
	    if (c0 == -1)
		throw new IllegalArgumentException(xorString(""));
	    data[di++] = (byte) (cbits | c0 >> 2); // 5 + 3 = 8
	    cbits = (byte) ((c0 & 3) << 6); // Leaves 2 for the next.
	    if (si >= str.length()) {
		// Leftover bits must be zero padding.
		if (cbits != 0)
		    throw new IllegalArgumentException(xorString(""));
		// Otherwise just return the array.
		return data;
	    }

	    c0 = str.charAt(si++) - '2';
	    if (c0 < 0 || c0 >= decodeTable.length)
		throw new IllegalArgumentException(xorString(""));
	    c0 = decodeTable[c0];
	    if (c0 == -1)
		throw new IllegalArgumentException(xorString(""));
	    cbits |= (byte) (c0 << 1); // Next five bits
	    c0 = str.charAt(si++) - '2';
	    if (c0 < 0 || c0 >= decodeTable.length)
		throw new IllegalArgumentException(xorString(""));
	    c0 = decodeTable[c0];
	    if (c0 == -1)
		throw new IllegalArgumentException(xorString(""));
	    data[di++] = (byte) (cbits | c0 >> 4); // 2 + 5 + 1 = 8
	    cbits = (byte) ((c0 & 0xf) << 4); // Leaves 4 for the next.
	    if (si >= str.length()) {
		// Leftover bits must be zero padding.
		if (cbits != 0)
		    throw new IllegalArgumentException(xorString(""));
		// Otherwise just return the array.
		return data;
	    }

	    c0 = str.charAt(si++) - '2';
	    if (c0 < 0 || c0 >= decodeTable.length)
		throw new IllegalArgumentException(xorString(""));
	    c0 = decodeTable[c0];
	    if (c0 == -1)
		throw new IllegalArgumentException(xorString(""));
	    data[di++] = (byte) (cbits | c0 >> 1); // 4 + 4 = 8
	    cbits = (byte) ((c0 & 1) << 7); // Leaves 1 for the next.
	    if (si >= str.length()) {
		// Leftover bits must be zero padding.
		if (cbits != 0)
		    throw new IllegalArgumentException(xorString(""));
		// Otherwise just return the array.
		return data;
	    }

	    c0 = str.charAt(si++) - '2';
	    if (c0 < 0 || c0 >= decodeTable.length)
		throw new IllegalArgumentException(xorString(""));
	    c0 = decodeTable[c0];
	    if (c0 == -1)
		throw new IllegalArgumentException(xorString(""));
	    cbits |= (byte) (c0 << 2); // Next five bits
	    c0 = str.charAt(si++) - '2';
	    if (c0 < 0 || c0 >= decodeTable.length)
		throw new IllegalArgumentException(xorString(""));
	    c0 = decodeTable[c0];
	    if (c0 == -1)
		throw new IllegalArgumentException(xorString(""));
	    data[di++] = (byte) (cbits | c0 >> 3); // 1 + 5 + 2 = 8
	    cbits = (byte) ((c0 & 7) << 5); // Leaves 3 for the next
	    if (si >= str.length()) {
		// Leftover bits must be zero padding.
		if (cbits != 0)
		    throw new IllegalArgumentException(xorString(""));
		// Otherwise just return the array.
		return data;
	    }

	    c0 = str.charAt(si++) - '2';
	    if (c0 < 0 || c0 >= decodeTable.length)
		throw new IllegalArgumentException(xorString(""));
	    c0 = decodeTable[c0];
	    if (c0 == -1)
		throw new IllegalArgumentException(xorString(""));
	    data[di++] = (byte) (cbits | c0); // 3 + 5 = 8
	}
	return data;
    }

    /**
     * XOR decode a string.
     *
     * @param s		The string to decode.
     * @return		The decoded string.
     */
    private static String xorString(String s) {
	char[] chars = s.toCharArray();
	for (int i = 0, len = chars.length; i < len; ++i) {
	    char c = chars[i];
	    char w = 0;
	    switch (i % 5) {
	    case 0: w = Character.valueOf('x').charValue(); break;
	    case 1: w = Character.valueOf('2').charValue(); break;
	    case 2: w = Character.valueOf('\u001d').charValue(); break;
	    case 3: w = Character.valueOf('p').charValue(); break;
	    default: w = Character.valueOf('?').charValue(); break;
	    };
	    chars[i] = (char) (c ^ w);
	}
	return new String(chars);
    }
}
