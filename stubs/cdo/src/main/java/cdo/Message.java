/*
 * A plain stand-in for the CDO library on a Windows host with Exchange behind it, which this machine
 * lacks: the CDO Message object. Send hands it to Host, which delivers it to its recipients' Inboxes.
 */
package cdo;

import java.io.IOException;
import java.util.Date;

public class Message {
    private final String subject;
    private final String text;
    private final Recipients recipients;
    AddressEntry sender = null;
    Date timeSent = null;
    Folder folder = null;

    Message(String subject, String text) {
        this.subject = subject;
        this.text = text;
        this.recipients = new Recipients(this);
    }

    private Message(String subject, String text, Recipients recipients) {
        this.subject = subject;
        this.text = text;
        this.recipients = recipients;
    }

    /** Message.Subject */
    public String getSubject() throws IOException {
        return subject;
    }

    /** Message.Text */
    public String getText() throws IOException {
        return text;
    }

    /** Message.Sender: null until sent */
    public AddressEntry getSender() throws IOException {
        return sender;
    }

    /** Message.TimeSent: null until sent */
    public Object getTimeSent() throws IOException {
        return timeSent;
    }

    /** Message.Recipients */
    public Recipients getRecipients() throws IOException {
        return recipients;
    }

    /** Message.Send; saveCopy defaults to true, showDialog and parentWindow are ignored. */
    public void send(Object saveCopy, Object showDialog, Object parentWindow) throws IOException {
        folder.top().host.send(this, !Boolean.FALSE.equals(saveCopy));
    }

    Message copy() {
        Message copy = new Message(subject, text, recipients);
        copy.sender = sender;
        copy.timeSent = timeSent;
        return copy;
    }
}
