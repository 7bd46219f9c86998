/*
 * Sends one email through the Gmail API using stored OAuth2 settings. sendEmail checks the
 * authentication method, builds an authorized Gmail client, assembles a MimeMessage from
 * recipients, body and attachments, serializes it into a raw Gmail Message and sends it as the
 * authenticated user. Attachments flagged for deletion go into a list that createMimeMessage fills
 * and cleanupFiles drains in a finally block, so they are closed and removed whether sending
 * succeeds or fails. Checked failures from the helper steps surface as GmailApiServiceException.
 */
package com.company.product.services.notification.message.email.google;

import com.company.product.constants.CommonConstants;
import com.company.product.services.notification.message.email.dto.EmailSettings;
import com.company.product.services.notification.message.email.dto.MessageAttachmentInfo;
import com.company.product.services.notification.message.email.util.AttachmentFileDataSource;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.HtmlUtils;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.Base64;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.Message;

import jakarta.activation.DataHandler;
import jakarta.activation.FileDataSource;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimeUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class GmailService {

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * Set as the application name on every Gmail client built by createGmailService.
     */
    private static final String APPLICATION_NAME = "Acme Data Guard";
    private static final JsonFactory JSON_FACTORY = GsonFactory.getDefaultInstance();

    public void sendEmail(
            final EmailSettings emailSettings,
            final List<InternetAddress> to,
            final List<InternetAddress> cc,
            final List<InternetAddress> replyToAddresses,
            final String subject,
            final String body,
            final boolean isHtml,
            final String resourcePath,
            final List<MessageAttachmentInfo> attachments
    ) throws GmailApiServiceException {
        // Checked before the try block, so a wrong method fails with an unchecked exception before
        // any client is built and before there is anything to clean up.
        if (emailSettings.getAuthenticationMethod() != CommonConstants.EMAIL_AUTHENTICATION_METHOD.GMAIL_OAUTH2) {
            throw new IllegalArgumentException("Gmail API service requires Gmail OAuth2 authentication method");
        }

        // Passed by reference into createMimeMessage, so whatever it holds when building stops,
        // even partway through an exception, is still cleaned up in the finally block below.
        List<AttachmentFileDataSource> filesToKill = new ArrayList<>();

        try {
            Gmail service = createGmailService(emailSettings);
            MimeMessage mimeMessage = createMimeMessage(to, cc, replyToAddresses, subject, body, isHtml, resourcePath, attachments, filesToKill);
            Message message = createGmailMessage(mimeMessage);

            // "me" makes Gmail send as the account the OAuth2 credential belongs to; the returned
            // Message replaces the request so its server-assigned ID can be logged.
            message = service.users().messages().send("me", message).execute();

            alerter.l7info("Gmail API: Email sent successfully with message ID: " + message.getId());

        } catch (IOException e) {
            throw new GmailApiServiceException(e);
        } finally {
            // Runs after success, after a wrapped IOException and after a GmailApiServiceException
            // thrown by the helpers, so flagged attachments are handled in every case.
            cleanupFiles(filesToKill);
        }
    }

    private void cleanupFiles(List<AttachmentFileDataSource> filesToKill) {
        if (null == filesToKill) {
            return;
        }

        // Each file is handled in its own try, so a failure on one is logged and the rest are
        // still closed and removed.
        for (AttachmentFileDataSource afds : filesToKill) {
            try {
                // A false result means the file could not be removed; it is only warned about,
                // never rethrown.
                if (!afds.closeAndKill()) {
                    alerter.l7warn("services.email.attachment.cannot.kill",
                            new Object[]{afds.getFile().getAbsolutePath()});
                }
            } catch (Exception e) {
                alerter.l7warn("services.email.attachment.cleanup.error",
                        new Object[]{afds.getFile().getAbsolutePath(), e.getMessage()});
            }
        }
    }

    private Gmail createGmailService(final EmailSettings emailSettings) throws GmailApiServiceException {
        try {
            // A new trusted transport and credential are built on each send; nothing is cached
            // between calls.
            final HttpTransport httpTransport = GoogleNetHttpTransport.newTrustedTransport();

            // Client ID and secret are set alongside the refresh token so the library can obtain a
            // fresh access token when the stored one has expired.
            GoogleCredential credential = new GoogleCredential.Builder()
                    .setTransport(httpTransport)
                    .setJsonFactory(JSON_FACTORY)
                    .setClientSecrets(emailSettings.getClientId(), emailSettings.getClientSecret())
                    .build()
                    .setAccessToken(emailSettings.getAccessToken())
                    .setRefreshToken(emailSettings.getRefreshToken());

            alerter.l7info("Gmail API: Created Gmail service with OAuth2 credentials for client ID: " +
                    emailSettings.getClientId());

            return new Gmail.Builder(httpTransport, JSON_FACTORY, credential)
                    .setApplicationName(APPLICATION_NAME)
                    .build();
        } catch (GeneralSecurityException | IOException e) {
            throw new GmailApiServiceException(e);
        }
    }

    private MimeMessage createMimeMessage(
            final List<InternetAddress> to,
            final List<InternetAddress> cc,
            final List<InternetAddress> replyToAddresses,
            final String subject,
            final String body,
            final boolean isHtml,
            final String resourcePath,
            final List<MessageAttachmentInfo> attachments,
            final List<AttachmentFileDataSource> filesToKill
    ) throws GmailApiServiceException {
        try {
            Properties props = new Properties();
            // The session only serves to construct and serialize the message; no transport is
            // opened, because delivery goes through the Gmail API.
            Session session = Session.getDefaultInstance(props, null);
            MimeMessage message = new MimeMessage(session);

            if (to != null && !to.isEmpty()) {
                InternetAddress[] toAddresses = to.toArray(new InternetAddress[0]);
                message.setRecipients(MimeMessage.RecipientType.TO, toAddresses);
            }

            if (cc != null && !cc.isEmpty()) {
                InternetAddress[] ccAddresses = cc.toArray(new InternetAddress[0]);
                message.setRecipients(MimeMessage.RecipientType.CC, ccAddresses);
            }

            if (replyToAddresses != null && !replyToAddresses.isEmpty()) {
                InternetAddress[] replyToAddressesArr = replyToAddresses.toArray(new InternetAddress[0]);
                message.setReplyTo(replyToAddressesArr);
            }

            // Subject is encoded as UTF-8 so non-ASCII text survives in the header.
            message.setSubject(subject, "UTF-8");

            // Top-level container: the body part comes first, then one part per attachment, e.g.
            // plain text with two files gives mixed[text, file1, file2].
            Multipart mainMultipart = new MimeMultipart("mixed");

            // HTML bodies first get stylesheets embedded, then images; if any images were found
            // the body becomes related[html, image...], otherwise the HTML part is added directly.
            if (isHtml) {
                final String msg = HtmlUtils.embedStylesheets(body, resourcePath);
                final HtmlUtils.EmbeddedResult embeddedResult = HtmlUtils.embedImages(msg, resourcePath);
                if (null != embeddedResult.cidToFile() && !embeddedResult.cidToFile().isEmpty()) {
                    final MimeMultipart relatedMultipart = new MimeMultipart("related");

                    final MimeBodyPart htmlPart = new MimeBodyPart();
                    htmlPart.setContent(embeddedResult.html(), "text/html; charset=utf-8");
                    relatedMultipart.addBodyPart(htmlPart);

                    for (Map.Entry<String, File> e : embeddedResult.cidToFile().entrySet()) {
                        final String cid = e.getKey();
                        final File f = e.getValue();

                        final MimeBodyPart imagePart = new MimeBodyPart();
                        imagePart.setDataHandler(new DataHandler(new FileDataSource(f)));
                        // A Content-ID in angle brackets is the form that cid: references from the
                        // HTML part of a related multipart resolve against.
                        imagePart.setHeader("Content-ID", "<" + cid + ">");
                        imagePart.setDisposition("inline");
                        relatedMultipart.addBodyPart(imagePart);
                    }

                    // The related multipart is wrapped in its own body part so it sits as a single
                    // entry inside the mixed container, ahead of any attachments.
                    final MimeBodyPart messageBodyPart = new MimeBodyPart();
                    messageBodyPart.setContent(relatedMultipart);
                    mainMultipart.addBodyPart(messageBodyPart);
                } else {
                    final MimeBodyPart messageBodyPart = new MimeBodyPart();
                    messageBodyPart.setContent(embeddedResult.html(), "text/html; charset=utf-8");
                    mainMultipart.addBodyPart(messageBodyPart);
                }
            } else {
                // Plain text path: the body is set as text/plain in UTF-8 with no stylesheet or
                // image handling.
                final MimeBodyPart messageBodyPart = new MimeBodyPart();
                messageBodyPart.setText(body, "UTF-8");
                mainMultipart.addBodyPart(messageBodyPart);
            }

            if (attachments != null && !attachments.isEmpty()) {
                for (MessageAttachmentInfo attachmentInfo : attachments) {
                    File file = attachmentInfo.getFile();
                    AttachmentFileDataSource attachment = null;

                    // Missing or unreadable files are skipped with a warning rather than failing
                    // the whole message, and they never reach the cleanup list.
                    if (!file.exists() || !file.canRead()) {
                        alerter.l7warn("services.email.attachment.ignored", new Object[]{file.getAbsolutePath()});
                        continue;
                    }

                    try {
                        attachment = new AttachmentFileDataSource(file);

                        String displayName = attachmentInfo.getDisplayName();
                        // Falls back to the file's own name when no display name is given, e.g.
                        // null or an empty string for report.pdf yields report.pdf.
                        if (displayName == null || displayName.isEmpty()) {
                            displayName = file.getName();
                        }

                        MimeBodyPart attachmentPart = new MimeBodyPart();
                        attachmentPart.setDataHandler(new DataHandler(attachment));
                        // encodeText leaves pure ASCII names unchanged and turns others into RFC
                        // 2047 encoded-words so the filename header stays valid.
                        attachmentPart.setFileName(MimeUtility.encodeText(displayName));

                        mainMultipart.addBodyPart(attachmentPart);
                    } catch (Exception e) {
                        alerter.l7error("Gmail API: Failed to attach file '" + file.getAbsolutePath() +
                                "': " + e.getMessage(), new Object[]{e});
                        continue;
                    }

                    // Reached only when the part was attached, so only successfully added files
                    // flagged deleteWhenDone are queued for cleanupFiles.
                    if (attachmentInfo.isDeleteWhenDone()) {
                        filesToKill.add(attachment);
                    }
                }
            }

            message.setContent(mainMultipart);
            // saveChanges computes headers derived from the content, such as MIME-Version and the
            // multipart Content-Type, before serialization.
            message.saveChanges();

            return message;

        } catch (MessagingException | IOException e) {
            throw new GmailApiServiceException(e);
        }
    }

    /**
     * Serializes the whole MIME message, headers included, into memory and wraps it as the raw
     * field of a Gmail Message.
     */
    private Message createGmailMessage(MimeMessage mimeMessage) throws GmailApiServiceException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            mimeMessage.writeTo(buffer);
            byte[] bytes = buffer.toByteArray();
            // Gmail's raw field expects URL-safe base64, which uses - and _ in place of + and /.
            String encodedEmail = Base64.encodeBase64URLSafeString(bytes);
            Message message = new Message();
            message.setRaw(encodedEmail);
            return message;
        } catch (MessagingException | IOException e) {
            throw new GmailApiServiceException(e);
        }
    }
}
