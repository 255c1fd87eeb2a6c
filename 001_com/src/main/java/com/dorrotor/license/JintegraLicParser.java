package com.dorrotor.license;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.StringTokenizer;

import net.n3.nanoxml.m;
import net.n3.nanoxml.q;

class JintegraLicParser implements LicenseToolContract
{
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
      net.n3.nanoxml.g parser = q.a();
      parser.a(m.a(id ,input));
      net.n3.nanoxml.e root = (net.n3.nanoxml.e)parser.e();
      Enumeration elems = root.e();
      while (elems.hasMoreElements()) {
        net.n3.nanoxml.e topLevelNode = (net.n3.nanoxml.e)elems.nextElement();

        if (topLevelNode.c().equals(decryptString("")))
        {
          keySeed_ = topLevelNode.o();

          // crypto is initialized using the seed specified in the file
          initCrypto(keySeed_);
        }

        if (topLevelNode.c().equals(decryptString(""))) {
          secondarySeed_ = topLevelNode.o();

          JintegraHelpers.storeValue(secondarySeed_);
        }

        if (topLevelNode.c().equals(decryptString(""))) {
          // look at the sub-items
          Enumeration subElems = topLevelNode.e();
          while (subElems.hasMoreElements()) {
            net.n3.nanoxml.e subNode = (net.n3.nanoxml.e)subElems.nextElement();
            if (subNode.c().equals(decryptString("")))
            {
              // we will read the entry
              String key = subNode.o();
              String value = subNode.e(decryptString(""), "");
              addEntry(key, value);
            }
            if (subNode.c().equals(decryptString("")))
            {
              String serialnum = subNode.o();
              JintegraHelpers.serializedData = com.dorrotor.license.Acme.Crypto.a.a(com.dorrotor.license.Acme.Crypto.a.b(crypto_.decrypt(serialnum)));
            }
            if (subNode.c().equals(decryptString("")))
            {
              parseElement(subNode);
            }
          }
        }
      }
    } catch (Exception e) {
      JintegraHelpers.logError(e);
      throw new LicenseException(decryptString(""));
    }
  }

  protected void load(String id, InputStream input)
  {
    try {
      if (parsed_) {
        parseStream(id, input);
        parsed_ = false;
      }
    } catch (Exception e) {
      JintegraHelpers.logError(e);
      throw new LicenseException(decryptString(""));
    }
  }

  private void parseElement(net.n3.nanoxml.e topLevelNode)
  {
    try {
      SecureVector prodSpecList = new SecureVector();
      Enumeration subElems = topLevelNode.e();
      while (subElems.hasMoreElements()) {
        net.n3.nanoxml.e subNode = (net.n3.nanoxml.e)subElems.nextElement();

        if (subNode.c().equals(decryptString("")))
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
    if (!value.equals("")) {
      value = crypto_.decrypt(value);
    }
    int count = 1;
    ProviderEntry pe = new ProviderEntry();
    StringTokenizer st = new StringTokenizer(key, "");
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

  private void readProductNames(net.n3.nanoxml.e subNode, JintegraProductSpecificLicenseImpl license)
  {
    String ptName = subNode.e(decryptString(""), "");
    String sig = subNode.e(decryptString(""), "");
    license.productName = ptName;
    license.signature = sig;
  }

  private void readProductKey(net.n3.nanoxml.e subNode, JintegraProductSpecificLicenseImpl license)
  {
    Enumeration subElems = subNode.e();
    while (subElems.hasMoreElements()) {
      net.n3.nanoxml.e subElem = (net.n3.nanoxml.e)subElems.nextElement();

      if (subElem.c().equals(decryptString("")))
      {
        String key = subElem.o();
        license.parseLicense(crypto_.decrypt(key));
      }
    }
  }

  private void readProductDetails(net.n3.nanoxml.e subNode, JintegraProductSpecificLicenseImpl license)
  {
    Enumeration subElems = subNode.e();
    while (subElems.hasMoreElements()) {
      net.n3.nanoxml.e subElem = (net.n3.nanoxml.e)subElems.nextElement();

      if (subElem.c().equals(decryptString("")))
      {
        String user = subElem.o();
        user = crypto_.decrypt(user);
        license.user = user;
      }

      if (subElem.c().equals(decryptString(""))) {
        String email = subElem.o();
        email = crypto_.decrypt(email);
        license.email = email;
      }
    }
  }

  private static String decryptString(String in)
  {
    char[] plain = in.toCharArray();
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
