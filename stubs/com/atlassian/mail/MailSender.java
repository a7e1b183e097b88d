/* Stand-in for the host's mail: prints each mail to standard output instead of sending it. */
package com.atlassian.mail;

public class MailSender {
    public void send(String to, String subject, String body) {
        System.out.println("Mail to " + to + ": " + subject + "\n" + body);
    }
}
