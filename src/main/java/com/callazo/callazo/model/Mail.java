/*
 * Holds SMTP credentials from the constructor and the message fields from the setters. send checks
 * those fields and builds a JavaMail session whose authenticator answers with the stored user and
 * password. It then sends one plain-text message to all recipients. Failures are logged and
 * returned as false, not thrown.
 */
package com.callazo.callazo.model;

import android.util.Log;

import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * A plain-text mail sent over SMTP with JavaMail. The server is a setting: the JVM's
 * mail.smtp.host, mail.smtp.port, mail.smtp.auth and mail.smtp.ssl.enable properties, with the
 * support account's service as the default.
 */
public class Mail {

    private String _user;
    private String _pass;

    private String[] _to;
    private String _from;
    private String _subject;
    private String _body;

    public Mail(String user, String pass) {
        _user = user;
        _pass = pass;
    }

    /**
     * Returns whether the mail was handed to the server; false when a field is missing or the
     * server refuses or can't be reached.
     */
    public boolean send() {
        // Recipients, sender, subject and body must all be set before sending; an empty recipient
        // array counts as missing.
        if (_to == null || _to.length == 0 || _from == null || _subject == null || _body == null) {
            return false;
        }
        Properties props = new Properties();
        // Each system property overrides its default; without them, port 465 with SSL and
        // authentication is used.
        props.put("mail.smtp.host", System.getProperty("mail.smtp.host", "smtp.gmail.com"));
        props.put("mail.smtp.port", System.getProperty("mail.smtp.port", "465"));
        props.put("mail.smtp.auth", System.getProperty("mail.smtp.auth", "true"));
        props.put("mail.smtp.ssl.enable", System.getProperty("mail.smtp.ssl.enable", "true"));
        // Ten-second limits for connecting and for each read, so a server that can't be reached
        // ends in false instead of a hang.
        props.put("mail.smtp.connectiontimeout", "10000");
        props.put("mail.smtp.timeout", "10000");

        Session session = Session.getInstance(props, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                // JavaMail asks for this only when authentication is on.
                return new PasswordAuthentication(_user, _pass);
            }
        });
        try {
            MimeMessage msg = new MimeMessage(session);
            msg.setFrom(new InternetAddress(_from));
            InternetAddress[] to = new InternetAddress[_to.length];
            for (int i = 0; i < _to.length; i++) {
                // A malformed address throws AddressException, which is a MessagingException, so
                // send returns false.
                to[i] = new InternetAddress(_to[i]);
            }
            msg.setRecipients(Message.RecipientType.TO, to);
            msg.setSubject(_subject, "UTF-8");
            msg.setSentDate(new Date());
            msg.setText(_body, "UTF-8");
            // Transport.send opens, uses and closes the connection itself. It blocks on the
            // network, so on Android it must not run on the main thread.
            Transport.send(msg);
            return true;
        } catch (MessagingException e) {
            Log.e("Mail", "Could not send the mail", e);
            return false;
        }
    }

    public void set_to(String[] to) {
        _to = to;
    }

    public void set_from(String from) {
        _from = from;
    }

    public void set_subject(String subject) {
        _subject = subject;
    }

    public void setBody(String body) {
        _body = body;
    }
}
