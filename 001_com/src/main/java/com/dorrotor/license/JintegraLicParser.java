/*
 * Reads a license XML stream and turns its encrypted contents into shared license state: seeds,
 * provider entries, a serial value and a list of product licenses. load runs parseStream at most
 * once per class load, guarded by the static parsed_ flag. parseStream walks the root's children
 * in document order, so the seed element must come before any encrypted child, because initCrypto
 * is what creates crypto_. Product nodes are handed to parseElement, which builds one license
 * object per product through the three read helpers and stores the finished list in Container.
 */
package com.dorrotor.license;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.StringTokenizer;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.IXMLParser;
import net.n3.nanoxml.StdXMLReader;
import net.n3.nanoxml.XMLParserFactory;

class JintegraLicParser implements LicenseToolContract
{
  /**
   * Stays null until the seed element is read; any decrypt before that throws and ends up as a
   * LicenseException.
   */
  private JintegraCrypto crypto_;
  private String keySeed_;
  private String secondarySeed_;

  protected JintegraLicParser()
  {
    crypto_ = null;
    keySeed_ = "";
    secondarySeed_ = "";
  }

  private void parseStream(String id, InputStream input)
  {
    try {
      IXMLParser parser = XMLParserFactory.createDefaultXMLParser();
      StdXMLReader reader = new StdXMLReader(input);
      reader.setSystemID(id);
      parser.setReader(reader);
      IXMLElement root = (IXMLElement)parser.parse();
      Enumeration elems = root.enumerateChildren();
      while (elems.hasMoreElements()) {
        IXMLElement topLevelNode = (IXMLElement)elems.nextElement();

        // keySeed_ and secondarySeed_ are copied into each product license inside parseElement, so
        // both elements must come before the product list for their values to be used.
        if (topLevelNode.getName().equals(decryptString("")))
        {
          keySeed_ = topLevelNode.getContent();

          // crypto is initialized using the seed specified in the file
          initCrypto(keySeed_);
        }

        if (topLevelNode.getName().equals(decryptString(""))) {
          secondarySeed_ = topLevelNode.getContent();

          JintegraHelpers.storeValue(secondarySeed_);
        }

        if (topLevelNode.getName().equals(decryptString(""))) {
          // look at the sub-items
          Enumeration subElems = topLevelNode.enumerateChildren();
          while (subElems.hasMoreElements()) {
            IXMLElement subNode = (IXMLElement)subElems.nextElement();
            if (subNode.getName().equals(decryptString("")))
            {
              // we will read the entry
              String key = subNode.getContent();
              String value = subNode.getAttribute(decryptString(""), "");
              addEntry(key, value);
            }
            if (subNode.getName().equals(decryptString("")))
            {
              String serialnum = subNode.getContent();
              // Needs crypto_ already set; the decrypted serial goes through the two calls and the
              // result replaces JintegraHelpers.serializedData.
              JintegraHelpers.serializedData = com.dorrotor.license.Acme.Crypto.a.a(com.dorrotor.license.Acme.Crypto.a.b(crypto_.decrypt(serialnum)));
            }
            if (subNode.getName().equals(decryptString("")))
            {
              parseElement(subNode);
            }
          }
        }
      }
    } catch (Exception e) {
      JintegraHelpers.logError(e);
      // Every parse failure, including a missing seed or a bad cast, reaches callers as this
      // single exception type.
      throw new LicenseException(decryptString(""));
    }
  }

  protected void load(String id, InputStream input)
  {
    try {
      // parsed_ is static and starts true, so only the first successful load on any instance
      // parses the stream. It is cleared only after parseStream returns, so a failed parse leaves
      // it true and a later load retries.
      if (parsed_) {
        parseStream(id, input);
        parsed_ = false;
      }
    } catch (Exception e) {
      JintegraHelpers.logError(e);
      throw new LicenseException(decryptString(""));
    }
  }

  private void parseElement(IXMLElement topLevelNode)
  {
    try {
      // The list is stored even when no child matches, giving an empty list rather than none.
      SecureVector prodSpecList = new SecureVector();
      Enumeration subElems = topLevelNode.enumerateChildren();
      while (subElems.hasMoreElements()) {
        IXMLElement subNode = (IXMLElement)subElems.nextElement();

        if (subNode.getName().equals(decryptString("")))
        {
          JintegraProductSpecificLicenseImpl license = new JintegraProductSpecificLicenseImpl();
          license.keySeed = keySeed_;
          license.secondarySeed = secondarySeed_;

          // read the attributes of the product
          readProductNames(subNode, license);

          // read the license info
          readProductKey(subNode, license);

          // read the details of the license
          readProductDetails(subNode, license);

          // Each license is added with this parser passed as the caller.
          prodSpecList.secureAdd(this, license);
        }
      }

      Container.put(decryptString(""), prodSpecList);
    }
    catch (Exception e) {
      JintegraHelpers.logError(e);
      throw new LicenseException(decryptString(""));
    }
  }

  private void addEntry(String key, String value)
  {
    key = crypto_.decrypt(key);
    // An absent attribute defaults to the empty string and is kept as is instead of being
    // decrypted.
    if (!value.equals("")) {
      value = crypto_.decrypt(value);
    }
    int count = 1;
    ProviderEntry pe = new ProviderEntry();
    StringTokenizer st = new StringTokenizer(key, "");
    // Only the first two tokens are used: a decrypted key that splits into a, b, c gives provider
    // a and subKey b, and c is dropped. With one token, subKey is left unset.
    while (st.hasMoreTokens()) {
      String t = st.nextToken();
      if (count == 1)
      {
        pe.provider = t;
      }
      if (count == 2)
      {
        pe.subKey = t;
      }
      count += 1;
    }
    pe.value = value;
    Container.put(decryptString(""), pe);
  }

  private void initCrypto(String hash)
  {
    JintegraConstants c = new JintegraConstants();

    // build the key from the constants, followed by the seed
    String hashKey = (c.lookup(decryptString(""), this) + c.lookup(decryptString(""), this) + c.lookup(decryptString(""), this) +
      c.lookup(decryptString(""), this) + c.lookup(decryptString(""), this) +
      c.lookup(decryptString(""), this) + c.lookup(decryptString(""), 

                                                                                          this) + decryptString("") + hash);

    crypto_ = new JintegraCrypto(hashKey);
  }

  private void readProductNames(IXMLElement subNode, JintegraProductSpecificLicenseImpl license)
  {
    // Both attributes default to the empty string when absent.
    String ptName = subNode.getAttribute(decryptString(""), "");
    String sig = subNode.getAttribute(decryptString(""), "");
    license.productName = ptName;
    license.signature = sig;
  }

  private void readProductKey(IXMLElement subNode, JintegraProductSpecificLicenseImpl license)
  {
    Enumeration subElems = subNode.enumerateChildren();
    while (subElems.hasMoreElements()) {
      IXMLElement subElem = (IXMLElement)subElems.nextElement();

      if (subElem.getName().equals(decryptString("")))
      {
        String key = subElem.getContent();
        // parseLicense runs once for each matching child, in document order.
        license.parseLicense(crypto_.decrypt(key));
      }
    }
  }

  private void readProductDetails(IXMLElement subNode, JintegraProductSpecificLicenseImpl license)
  {
    Enumeration subElems = subNode.enumerateChildren();
    while (subElems.hasMoreElements()) {
      IXMLElement subElem = (IXMLElement)subElems.nextElement();

      if (subElem.getName().equals(decryptString("")))
      {
        String user = subElem.getContent();
        user = crypto_.decrypt(user);
        // With repeated user or email children, the last one read wins.
        license.user = user;
      }

      if (subElem.getName().equals(decryptString(""))) {
        String email = subElem.getContent();
        email = crypto_.decrypt(email);
        license.email = email;
      }
    }
  }

  private static String decryptString(String in)
  {
    char[] plain = in.toCharArray();
    // XOR with a five-value key repeated over the string, so position 7 uses xorKey[2]. Running
    // the method twice on a string returns the original.
    char[] xorKey = { 65, 69, 58, 24, 49 };
    int pos = 0;
    int length = plain.length;

    while (pos < length) {
      char cur = plain[pos];
      plain[pos] = (char)(cur ^ xorKey[(pos++ % xorKey.length)]);
    }

    return new String(plain); }

  private static boolean parsed_ = true;
}
