/*
 * An AWT form for a company name, a contact e-mail and a 32-hex-digit code. It checks the code
 * against a digest that ByteCipher computes from the two text fields. The three strings can be
 * saved to and loaded from a file by Java serialization. buildDialog creates the widgets lazily
 * and only once, and validate and show call it first, so the text fields always exist before they
 * are read. Each text edit re-runs validate to enable or disable Save. A successful validate
 * stores the values and keyBytes, which writeLicense then chains into a second digest.
 */
package com.lantelio.java2com;

import java.awt.Button;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.PrintStream;

class LicenseDialog implements java.io.Serializable, ActionListener, TextListener
{
    /**
     * The only serialized state, since every other field is transient. It starts empty so
     * buildDialog can seed the text fields with non-null text.
     */
    String company = "", email = "", licenseCode = "";
    transient String directory, fileName;
    transient Button loadButton, saveButton, closeButton;
    transient Frame frame;
    transient TextField emailField, companyField, codeField;
    /**
     * Set only by a successful validate. writeLicense feeds these 16 bytes into its digest.
     */
    transient byte[] keyBytes;
    

    public void textValueChanged (TextEvent e)
    {
        // Runs on every edit of any of the three fields, so Save is enabled exactly while the
        // current input validates.
        saveButton.setEnabled (validate ());
    }



    boolean validate ()
    {
        // Builds the hidden frame if needed, so validate also works when called from writeLicense
        // on a dialog that was never shown.
        buildDialog ();

        String company = companyField.getText ().trim ();
        String email = emailField.getText ().trim ();
        String code = codeField.getText ().trim ();
        
        // 32 characters is two hex digits for each of the 16 digest bytes that are compared.
        if (company.length () == 0 || email.length () == 0 ||
            code.length () != 32)
            return false;


        // the 32 hex digits of the code must match the first 16 bytes
        // computed from company and e-mail
        byte[] buf = (
            decode ("")
            + company 
            + decode ("") 
            + email
            + decode ("")).getBytes ();
        // Overwrites the last five bytes of the assembled buffer with fixed characters. This
        // indexing needs the buffer to be at least five bytes long.
        buf[buf.length - 4] = 'e';
        buf[buf.length - 2] = 'u';
        buf[buf.length - 5] = 'x';
        buf[buf.length - 3] = 'n';
        buf[buf.length - 1] = '!';
                               
        // The cipher is reset and then fed the whole buffer. Only b[0] to b[15] of the result are
        // compared below.
        ByteCipher cipher = new ByteCipher ();
        cipher.reset ();
        cipher.process (buf, buf.length);
        byte[] b = cipher.result ();
        for (int i = 0; i < 16; i++)
        {
            // Each pair of hex digits is parsed as 0 to 255, then narrowed to a signed byte, so
            // "ff" becomes 255 and then -1, which equals a digest byte of -1. A non-hex character
            // throws NumberFormatException, which validate does not catch.
            byte ii = (
                Integer.valueOf 
                (code.substring (i * 2, i * 2 + 2), 16)).byteValue ();

            if (b[i] != ii)
                return false;
        }

        // The fields are updated only on success, so a failed check keeps the previous accepted
        // values and keyBytes.
        this.company = company;
        this.email = email;
        this.licenseCode = code;
        this.keyBytes = b;
        return true;

    }

    public void actionPerformed (ActionEvent e)
    {
        // One listener serves all three buttons and tells them apart by event source.
        if (e.getSource () == closeButton)
        {
            frame.setVisible (false);
            return;
        }     
        if (e.getSource () == saveButton)
        {
            FileDialog fd = new FileDialog 
                (frame, 
                Messages.SAVE_LICENSE_DIALOG_TITLE, 
                FileDialog.SAVE);
            fd.setDirectory (directory);
            fd.setFile (fileName);
            fd.show ();
            // getFile returns null when the user cancels the file chooser.
            if (fd.getFile () == null)
                return;
            // Remembers the chosen location, so the next save or load dialog opens there.
            directory = fd.getDirectory ();
            fileName = fd.getFile ();

            try 
            {
                File file = new File (fd.getDirectory (), fd.getFile ());
                ObjectOutputStream os = new ObjectOutputStream 
                    (new FileOutputStream (file));
                // Serializes this object. Transient widgets, paths and keyBytes are skipped, so
                // only company, email and licenseCode reach the file. An IOException is ignored.
                os.writeObject (this);
                os.close ();
            }
            catch (IOException e1)
            {
            }
            return;
        }
        if (e.getSource () == loadButton)
        {
            FileDialog fd = new FileDialog 
                (frame, 
                Messages.LOAD_LICENSE_DIALOG_TITLE, 
                FileDialog.LOAD);
            fd.setDirectory (directory);
            fd.setFile (fileName);
            fd.show ();
            if (fd.getFile () == null)
                return;
            directory = fd.getDirectory ();
            fileName = fd.getFile ();
            try { 
                
                File file = new File (directory, fileName);
                ObjectInputStream os = new ObjectInputStream 
                    (new FileInputStream (file))
                {
                    // Rejects every class descriptor except LicenseDialog's, so reading the stream
                    // can only produce this type.
                    protected Class resolveClass (ObjectStreamClass desc)
                        throws IOException, ClassNotFoundException
                    {
                        if (!desc.getName ().equals (LicenseDialog.class.getName ()))
                            throw new InvalidClassException (desc.getName ());
                        return super.resolveClass (desc);
                    }
                };

                LicenseDialog licInfo = (LicenseDialog) os.readObject ();

                os.close ();
                // Copies the loaded strings into this instance and its text fields. Any failure
                // during loading is ignored and leaves both unchanged.
                company = licInfo.company;
                email = licInfo.email;
                licenseCode = licInfo.licenseCode;

                companyField.setText (company);
                emailField.setText (licInfo.email);
                codeField.setText (licInfo.licenseCode);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * If the current input does not validate, prints three fixed lines and stops. Otherwise it
     * prints a company line, then a digest of company and tlid chained with keyBytes, and then
     * keyBytes itself.
     */
    void writeLicense (PrintStream file, String tlid) throws IOException
    {
        try 
        {
            if (!validate ())
            {
                file.println (decode (""));
                file.println (decode (""));
                file.println (decode (""));
                return;
            }

            file.println (decode ("")+company+decode (""));

            ByteArrayOutputStream os1 = new ByteArrayOutputStream ();
            byte[] buf = (decode ("")+company+decode ("")+tlid+decode (""))
                .getBytes ();
            // Replaces the first byte with 7, so the buffer must not be empty.
            buf[0] = 7;

            ByteCipher cipher = new ByteCipher ();
            cipher.reset ();
            cipher.process (buf, buf.length);
            // A second process call continues the same digest. The result therefore covers buf
            // followed by the 16 key bytes that validate stored just above.
            cipher.process (keyBytes, 16);
            byte[] b = cipher.result ();

            file.print (decode (""));
            for (int i = 0; i < b.length; i++)
                file.print (b[i]+decode (""));
            file.println (decode (""));
            file.print (decode (""));
            for (int i = 0; i < keyBytes.length; i++)
                file.print (keyBytes[i]+decode (""));
            file.println (decode (""));
        }
        catch (Exception e)
        {
            // Exceptions are printed, not thrown, so the stream may already hold some of the
            // lines.
            e.printStackTrace ();
        }
    }

    void buildDialog ()
    {
        // A non-null loadButton marks that the widgets exist. A deserialized instance has its
        // transient widgets null, so it builds a fresh frame.
        if (loadButton != null)
            return;

        loadButton = new Button (Messages.LOAD);
        saveButton = new Button (Messages.SAVE);
        closeButton = new Button (Messages.CLOSE);

        frame = new Frame (Messages.LICENSE_INFORMATION);
        // The text fields are seeded from the current strings, so a loaded or validated instance
        // shows its values.
        emailField = new TextField (email, 40);
        companyField = new TextField (company, 40);
        codeField = new TextField (licenseCode, 40);

        GridBagLayout gbl = new GridBagLayout ();
        GridBagConstraints gbc = new GridBagConstraints ();

        gbc.fill = GridBagConstraints.BOTH;
        // REMAINDER ends the row after each component that uses these constraints. The labels keep
        // the layout defaults.
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 1.0;

        frame.setLayout (gbl);
        frame.add (new Label (Messages.COMPANY));
        frame.add (companyField);
        gbl.setConstraints (companyField, gbc);

        frame.add (new Label (Messages.CONTACT_EMAIL));
        frame.add (emailField); 
        gbl.setConstraints (emailField, gbc);

        frame.add (new Label (Messages.LICENSE_CODE));
        frame.add (codeField);
        gbl.setConstraints (codeField, gbc);

        Panel p = new Panel ();
        p.add (loadButton, decode (""));
        p.add (saveButton, decode (""));
        p.add (closeButton, decode (""));
        frame.add (p);
        gbl.setConstraints (p, gbc);

        frame.pack ();

        loadButton.addActionListener (this);
        saveButton.addActionListener (this);
        closeButton.addActionListener (this);

        emailField.addTextListener (this);
        companyField.addTextListener (this);
        codeField.addTextListener (this);
    }

    void show ()
    {
        buildDialog ();
        // Sets Save for the content at the moment of showing, because text events fire only on
        // later edits.
        saveButton.setEnabled (validate ());
        frame.setVisible (true);
    }

    private static String decode (String s) 
    {
        char[] cs = s.toCharArray();

        for (int i = 0, len = cs.length; i < len; i++)
        {
            // Uses the same scheme as the other decode methods, with its own five constants.
            cs[i] ^= ((i%5) == 0 ? 0x72 : ((i%5) == 1 ? 0x3e : ((i%5) == 2 ? 0x01 : ((i%5) == 3 ? 0x27 : 0x73))));
        }

        return new String(cs);
    }
}
