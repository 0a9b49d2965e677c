/*
 * Each call builds a new JavaMail session from the fixed SMTP settings, with an Authenticator that
 * gives the login when the server asks for it, and sends one plain-text message from the fixed
 * sender to the team address. The one-argument form only adds a default subject.
 */
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Mails failures and warnings to the team through SMTP with STARTTLS and login. It never throws,
 * as its callers are catch blocks.
 */
public class SendMailTLS {
	final static public String SMTP_HOST = "smtp.mail.example";
	final static public String SMTP_PORT = "587";
	final static public String SMTP_USER = "appdev@mail.example";
	final static public String SMTP_PASS = "SMTP_PASSWORD";
	final static public String MAIL_FROM = "appdev@mail.example";
	final static public String MAIL_TO = "appteam@mail.example";
	
	public static void mail(String body) {
		mail("App process failure", body);
	}
	
	public static void mail(String subject, String body) {
		Properties props = new Properties();
		props.put("mail.smtp.auth", "true");
		props.put("mail.smtp.starttls.enable", "true");
		props.put("mail.smtp.host", SMTP_HOST);
		props.put("mail.smtp.port", SMTP_PORT);
		// A new Session is made on every call, so no connection or state is shared between mails.
		// JavaMail asks the Authenticator for the login because mail.smtp.auth is true.
		Session session = Session.getInstance(props, new Authenticator() {
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(SMTP_USER, SMTP_PASS);
			}
		});
		try {
			Message message = new MimeMessage(session);
			message.setFrom(new InternetAddress(MAIL_FROM));
			// InternetAddress.parse accepts a comma-separated list, so MAIL_TO may hold several
			// recipients.
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(MAIL_TO));
			message.setSubject(subject);
			message.setText(body);
			// Transport.send connects, authenticates and sends in one call. Any failure here or
			// above lands in the catch and is only printed, so the caller cannot tell that the
			// mail was lost.
			Transport.send(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
