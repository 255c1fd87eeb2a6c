package com.valbeza.mail.cdo;

import cdo.AddressEntry;
import cdo.Recipients;

import java.io.IOException;
import java.util.Date;

import javax.mail.Address;
import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeMessage;

/** A text message sent or read through CDO. Build one like a MimeMessage and send it with a
 * CdoTransport; a CdoFolder returns the messages of a mailbox as CdoMessages.
 */

public class CdoMessage extends MimeMessage {

    /** Create a new message to send.
     */

    public CdoMessage(Session session) {
        super(session);
    }

    /** A message read from a folder: subject, sender, time sent and text, copied from CDO.
     */

    CdoMessage(Folder folder, int msgnum, cdo.Message message)
    throws MessagingException, IOException {
        super(folder, msgnum);
        headers = new InternetHeaders();

        setSubject(message.getSubject());
        AddressEntry sender = message.getSender();
        if (sender != null) {
            setFrom(new InternetAddress(sender.getAddress(), sender.getName()));
        }
        if (message.getTimeSent() instanceof Date) {
            setSentDate((Date) message.getTimeSent());
        }
        setText((message.getText() == null) ? "" : message.getText());
    }

    /** Make this message in folder (the Outbox) as a CDO message with its recipients resolved,
     * ready to send.
     */

    cdo.Message toCdoMessage(cdo.Folder folder, boolean showDialog)
    throws MessagingException, IOException {
        if (!isMimeType("text/*")) {
            throw new MessagingException("Only text messages can be sent through CDO");
        }
        cdo.Message message = folder.getMessages().add(getSubject(), getContent(), null, null);

        Recipients recipients = message.getRecipients();
        add(recipients, getRecipients(RecipientType.TO), 1);
        add(recipients, getRecipients(RecipientType.CC), 2);
        add(recipients, getRecipients(RecipientType.BCC), 3);
        recipients.resolve(Boolean.valueOf(showDialog));
        return (message);
    }

    /** Add addresses to CDO recipients as type (1 To, 2 Cc, 3 Bcc).
     */

    private static void add(Recipients recipients, Address[] addresses, int type)
    throws IOException {
        for (int n = 0; addresses != null && n < addresses.length; n++) {
            if (addresses[n] instanceof InternetAddress) {
                InternetAddress address = (InternetAddress) addresses[n];
                String name = (address.getPersonal() != null) ? address.getPersonal() : address.getAddress();
                recipients.add(name, "SMTP:" + address.getAddress(), new Integer(type), null);
            }
            else {
                recipients.add(addresses[n].toString(), null, new Integer(type), null);
            }
        }
    }
}
