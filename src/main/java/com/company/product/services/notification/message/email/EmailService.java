/*
 * Sends platform email through one of three transports, chosen by a stored authentication method:
 * SMTP via Apache Commons Email, the Gmail service, or the Microsoft 365 Graph service. It also
 * sends test emails built from request values rather than stored ones. Stored settings are read
 * through the settings service as the master system, and each load method turns any failure into
 * an empty EmailSettings. The main send path refuses a config that is not valid, parses
 * delimiter-separated recipient strings with one shared helper, reports the outcome through the
 * alerter and wraps failures in EmailServiceException. Static helpers estimate message size
 * against provider limits and recognise size rejections in SMTP replies or Graph errors.
 */
package com.company.product.services.notification.message.email;

import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.notification.message.email.call.SendEmailRequest;
import com.company.product.services.notification.message.email.call.SendTestEmailRequest;
import com.company.product.services.notification.message.email.call.SendTestEmailResponse;
import com.company.product.services.notification.message.email.dto.EmailSettings;
import com.company.product.services.notification.message.email.dto.MessageAttachmentInfo;
import com.company.product.services.notification.message.email.event.EmailCannotBeSentEvent;
import com.company.product.services.notification.message.email.event.EmailSentEvent;
import com.company.product.services.notification.message.email.google.GmailService;
import com.company.product.services.notification.message.email.microsoft.Microsoft365GraphEmailService;
import com.company.product.services.notification.message.email.microsoft.Microsoft365GraphEmailServiceException;
import com.company.product.services.notification.message.email.microsoft.Microsoft365GraphErrorMapper;
import com.company.product.services.notification.message.email.util.AttachmentFileDataSource;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.settings.interfaces.EmailMultitenancyServiceAware;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.HtmlUtils;
import com.sun.mail.util.MailConnectException;

import jakarta.annotation.PostConstruct;
import jakarta.mail.AuthenticationFailedException;
import jakarta.mail.Session;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.output.TeeOutputStream;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.mail2.core.EmailConstants;
import org.apache.commons.mail2.core.EmailException;
import org.apache.commons.mail2.jakarta.DefaultAuthenticator;
import org.apache.commons.mail2.jakarta.Email;
import org.apache.commons.mail2.jakarta.HtmlEmail;
import org.apache.commons.mail2.jakarta.MultiPartEmail;
import org.apache.commons.mail2.jakarta.SimpleEmail;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Spring service that keeps no per-send state: every send, test or isConfigured call loads its
 * configuration again, and the fields hold only injected beans and constants. Two callers can
 * therefore send concurrently without sharing anything mutable here.
 */
@Service
public class EmailService implements EmailMultitenancyServiceAware {

    /**
     * Every read through this service is wrapped in RunAsClosure.runAsMasterSystem, so stored
     * values are read with master-system rights no matter which user triggered the send.
     */
    @Autowired @Qualifier("SettingsService") private SettingsService settingsService;

    /**
     * Used for localized log lines, user-visible events, exception logging, and as the INFO output
     * stream that receives JavaMail session debug output.
     */
    @Autowired @Qualifier("AlerterMain") private Alerter alerter;

    /**
     * Initialized once at startup by init; not otherwise read in this class.
     */
    @Autowired private EmailServiceDefaults emailServiceDefaults;

    /**
     * Supplies the product name, used in test texts and as the default From display name, and the
     * logo path used in test emails.
     */
    @Autowired private BrandingResolver brandingResolver;

    /**
     * Gmail transport; receives already parsed address lists, and null in place of a list when a
     * request field was empty.
     */
    @Autowired private GmailService gmailApiService;

    /**
     * Graph transport; called with the same argument layout as the Gmail service.
     */
    @Autowired private Microsoft365GraphEmailService microsoft365GraphEmailService;





    /**
     * JavaMail session property naming the host sent in the SMTP greeting; applyConfig sets or
     * removes it according to the local host mode.
     */
    private static final String MAIL_SMTP_LOCALHOST = "mail.smtp.localhost";

    /**
     * JavaMail property listing the enabled TLS protocols; applyConfig writes it only when
     * STARTTLS is required and a specific version is chosen.
     */
    private static final String MAIL_SMTP_TLS_VERSION = "mail.smtp.ssl.protocols";

    /** Google SMTP submission message cap (25 MiB) - see EmailService#exceedsGoogleMessageSize. */
    static final long GOOGLE_MAX_MESSAGE_SIZE = 25L * 1024 * 1024;

    /** Microsoft365 Graph API inline attachment cap (3 MiB). */
    static final long MICROSOFT365_MAX_ATTACHMENT_SIZE = 3L * 1024 * 1024;

    /** Microsoft365 Graph error codes indicating attachment size limit exceeded */
    private static final Set<String> MICROSOFT365_SIZE_ERROR_CODES = Set.of(
            "ErrorMessageSizeExceeded",
            "RequestEntityTooLarge",
            "ErrorRequestEntityTooLarge"
    );

    /** Approximate MIME framing overhead (multipart boundaries, headers) added on top of the
     * encoded body and attachments. */
    private static final long MIME_OVERHEAD = 4L * 1024;

    /** SMTP reply line - reply code in group 1, optional enhanced status in
     * group 2 (e.g. {@code "552 5.3.4 Message size exceeds fixed maximum message size"}). Group 2 is null
     * when the server omits the enhanced code. */
    private static final Pattern SMTP_REPLY = Pattern.compile("^(\\d{3})[ -](?:(\\d\\.\\d{1,3}\\.\\d{1,3})\\s)?");

    // ==================== Init ====================

    @PostConstruct
    private void init() {
        // Runs once after injection because of @PostConstruct, so the defaults are prepared before
        // any send.
        emailServiceDefaults.init();
    }





    // ==================== Test Email ====================

    public SendTestEmailResponse sendTestEmail(SendTestEmailRequest request) {
        // The product name is substituted into the localized subject and body, so the test text
        // matches the current branding.
        String productName = brandingResolver.getProductName();
        String subject = Lang.get("services.email.test.title", productName);
        String message = Lang.get("services.email.test.msg", productName);

        // Dispatches on the method in the request, not the stored one, so a new configuration can
        // be tried before it is saved; a null or unlisted method falls through to generic SMTP.
        return switch (request.getAuthenticationMethod()) {
            case GMAIL_OAUTH2 -> sendTestWithGoogle(request, message, subject);
            case MICROSOFT365_OAUTH2 -> sendTestWithMicrosoft(request, message, subject);
            case null, default -> sendTestWithGenericSmtp(request, message, subject);
        };





    }

    /**
     * Builds SMTP settings from the request, takes only local host mode, local host name and TLS
     * version from storage, and embeds the logo as an inline CID image. JavaMail debug output goes
     * to a temporary log file as well as the alerter. Returns a response without a reason on
     * success; on failure the reason depends on the type of the direct cause.
     */
    @NotNull private SendTestEmailResponse sendTestWithGenericSmtp(SendTestEmailRequest request, String message, String subject) {
        // Declared outside the try so the finally block can close and delete them whichever step
        // fails.
        File debugFile = null;
        FileOutputStream debugStream = null;
        try {
            // Positions 0 to 2 are local host mode, local host name and TLS version. Enum valueOf
            // throws on a null or unknown name, which ends in the catch below with reason OTHER.
            List<String> values = collectSettings();

            // create email configuration from request (not from database)
            EmailSettings testConfig = new EmailSettings(
                    request.getHost(),
                    request.getUsername(),
                    request.getPassword(),
                    request.getFrom(),
                    request.getTo(),
                    request.getPort(),
                    request.getConnectionEncryption(),
                    CommonConstants.SMTP_LOCAL_HOST_MODE.valueOf(values.get(0)),
                    values.get(1),
                    CommonConstants.SMTP_TLS_VERSION.valueOf(values.get(2)),
                    CommonConstants.EMAIL_AUTHENTICATION_METHOD.SMTP_TRADITIONAL
            );

            // The logo path becomes a file URL that embed reads; a missing or unreadable logo
            // fails the test through the catch below.
            URL imgUrl = new File(brandingResolver.getSettings().getLogoPath()).toURI().toURL();

            HtmlEmail email = new HtmlEmail();
            email.setCharset(EmailConstants.UTF_8);
            // embed returns the content id that the HTML references with the cid: scheme, so the
            // image shows inline instead of as a separate attachment.
            String cid = email.embed(imgUrl, "Logo");
            email.setHtmlMsg("<html>" + message + "<br/><br/><img src=\"cid:" + cid + "\"></html>");
            // Plain-text alternative for clients that do not render HTML.
            email.setTextMsg(message);
            email.setSubject(subject);

            // Generate a temp file for Email debug information
            debugFile = File.createTempFile("NKV_", ".log");
            // Passing a non-null stream is what makes applyConfig turn on session debugging; the
            // normal send path passes null.
            debugStream = new FileOutputStream(debugFile);

            // apply test email configuration
            applyConfig(email, testConfig, debugStream);

            // send test email. send() is synchronous!
            email.send();

            // log
            alerter.l7info("services.email.sent", email.getToAddresses().toString(), email.getSubject());

            // A response without a reason means the test succeeded.
            return new SendTestEmailResponse();
        } catch (Throwable t) {
            // log
            alerter.error(t);

            // determine test failure reason
            if ((t.getCause() instanceof SocketTimeoutException) || (t.getCause() instanceof UnknownHostException) || (t.getCause() instanceof MailConnectException)) {
                // Only the direct cause is inspected, not the whole chain. For example, when send
                // wraps a MailConnectException in an EmailException, the result is
                // SERVER_PORT_INCORRECT.
                return new SendTestEmailResponse(SendTestEmailResponse.REASON.SERVER_PORT_INCORRECT);
            } else if (t.getCause() instanceof AuthenticationFailedException) {
                // JavaMail raises AuthenticationFailedException when the server rejects the user
                // name or password.
                return new SendTestEmailResponse(SendTestEmailResponse.REASON.CREDENTIAL_INCORRECT);
            } else {
                // Every other failure, including bad stored enum values and logo errors, lands
                // here.
                return new SendTestEmailResponse(SendTestEmailResponse.REASON.OTHER);
            }
        } finally {
            // release resources
            if (debugStream != null) {
                // A failing close is ignored so that the temp file deletion below still runs.
                try {
                    debugStream.close();
                } catch (Throwable ignore) {
                    // do nothing
                }
            }
            // deleteQuietly accepts null and swallows errors, so this also runs when
            // createTempFile failed before debugFile was assigned.
            FileUtils.deleteQuietly(debugFile);
        }
    }

    /**
     * Builds OAuth settings from the request, including tenant, client certificate and token
     * expiry, and validates them. It parses To and sends HTML with a linked logo through the Graph
     * service, with no Cc, Reply-To, resource path or attachments. Any failure is translated by
     * Microsoft365GraphErrorMapper into a reason, an error code and an HTTP status on the
     * response.
     */
    @NotNull private SendTestEmailResponse sendTestWithMicrosoft(SendTestEmailRequest request, String message, String subject) {
        try {
            // Same three stored values as in the SMTP test; an invalid stored enum name fails the
            // test here.
            List<String> values = collectSettings();

            // create email configuration from request (not from database)
            EmailSettings testConfig = new EmailSettings()
                    .setAuthenticationMethod(CommonConstants.EMAIL_AUTHENTICATION_METHOD.MICROSOFT365_OAUTH2)
                    .setFrom(request.getFrom())
                    .setTo(request.getTo())
                    .setClientId(request.getClientId())
                    .setTenantId(request.getTenantId())
                    .setClientSecret(request.getClientSecret())
                    .setClientCertificate(request.getClientCertificate())
                    .setAccessToken(request.getAccessToken())
                    .setRefreshToken(request.getRefreshToken())
                    .setExpiresAt(request.getExpiresAt())
                    .setLocalHostMode(CommonConstants.SMTP_LOCAL_HOST_MODE.valueOf(values.get(0)))
                    .setLocalHostName(values.get(1))
                    .setTlsVersion(CommonConstants.SMTP_TLS_VERSION.valueOf(values.get(2)));

            // validate config
            if (!testConfig.isValid()) {
                // Thrown inside the try, so an incomplete request comes back as a mapped failure
                // response rather than an exception.
                throw new EmailServiceException(Lang.get("services.email.cannot.send.no.config"));
            }

            // parse recipients
            List<InternetAddress> toRecipients = null;
            // An empty or null To leaves the list null, and the Graph service receives null.
            if (request.getTo() != null && !request.getTo().isEmpty()) {
                toRecipients = new ArrayList<>(parseEmailAddress(request.getTo()));
            }

            // create HTML content with linked logo
            String htmlMessage = createTestEmailHtmlContent(message);






            // send test email
            microsoft365GraphEmailService.sendEmail(
                    testConfig,
                    toRecipients,
                    null,
                    null,
                    subject,
                    htmlMessage,
                    true,  // HTML format
                    null,
                    null
            );

            // log
            alerter.l7info(Lang.get("services.email.test.sent.successfully.m365", testConfig.getTo()));

            // A response without a reason means the test succeeded.
            return new SendTestEmailResponse();

        } catch (Exception e) {
            // log
            alerter.l7error("services.email.test.send.failed.m365");
            // The failure is logged in full before it is reduced to a reason for the caller.
            alerter.error(e);

            // determine error reason
            return new SendTestEmailResponse(Microsoft365GraphErrorMapper.toTestEmailReason(e))
                    .setErrorCode(Microsoft365GraphErrorMapper.errorCodeOf(e))
                    .setHttpStatus(Microsoft365GraphErrorMapper.httpStatusOf(e));
        }
    }

    /**
     * Same flow as the Microsoft test, without tenant, certificate or expiry, sent through the
     * Gmail service. Failures are classified by the text of the direct cause's message instead of
     * by a mapper.
     */
    @NotNull private SendTestEmailResponse sendTestWithGoogle(SendTestEmailRequest request, String message, String subject) {
        try {
            List<String> values = collectSettings();

            // create email configuration from request (not from database)
            EmailSettings testConfig = new EmailSettings()
                    .setAuthenticationMethod(CommonConstants.EMAIL_AUTHENTICATION_METHOD.GMAIL_OAUTH2)
                    .setFrom(request.getFrom())
                    .setTo(request.getTo())
                    .setClientId(request.getClientId())
                    .setClientSecret(request.getClientSecret())
                    .setAccessToken(request.getAccessToken())
                    .setRefreshToken(request.getRefreshToken())
                    .setLocalHostMode(CommonConstants.SMTP_LOCAL_HOST_MODE.valueOf(values.get(0)))
                    .setLocalHostName(values.get(1))
                    .setTlsVersion(CommonConstants.SMTP_TLS_VERSION.valueOf(values.get(2)));

            // validate config
            if (!testConfig.isValid()) {
                // Thrown inside the try, so an incomplete request returns reason OTHER.
                throw new EmailServiceException(Lang.get("services.email.cannot.send.no.config"));
            }

            // parse recipients
            List<InternetAddress> toRecipients = null;
            // An empty or null To leaves the list null for the Gmail service.
            if (request.getTo() != null && !request.getTo().isEmpty()) {
                toRecipients = new ArrayList<>(parseEmailAddress(request.getTo()));
            }

            // create HTML content with linked logo
            String htmlMessage = createTestEmailHtmlContent(message);

            // send test email
            gmailApiService.sendEmail(
                    testConfig,
                    toRecipients,
                    null,
                    null,
                    subject,
                    htmlMessage,
                    true,  // HTML format
                    null,
                    null
            );

            // log
            alerter.l7info(Lang.get("services.email.test.sent.successfully.gmail", testConfig.getTo()));

            // A response without a reason means the test succeeded.
            return new SendTestEmailResponse();

        } catch (Exception e) {
            // log
            alerter.l7error("services.email.test.send.failed.gmail");
            // The failure is logged in full before it is reduced to a reason.
            alerter.error(e);

            // determine error reason
            String causeMessage = (e.getCause() != null && e.getCause().getMessage() != null) ? e.getCause().getMessage() : "";
            // Plain substring match: a cause message containing "403 Forbidden" gives
            // PERMISSION_DENIED. A missing cause or message becomes the empty string and gives
            // OTHER.
            if (causeMessage.contains("Forbidden") || causeMessage.contains("Unauthorized")) {
                return new SendTestEmailResponse(SendTestEmailResponse.REASON.PERMISSION_DENIED);
            } else {
                return new SendTestEmailResponse(SendTestEmailResponse.REASON.OTHER);
            }
        }
    }

    // ==================== send Email ====================

    public void sendEmail(SendEmailRequest request) throws EmailServiceException {
        // Stays false unless loading succeeded with a valid config, so a missing configuration
        // only throws and never raises a user-visible warning event.
        boolean hasValidConfig = false;

        try {
            // Never throws; any storage problem shows up as a settings object that is not valid.
            EmailSettings config = loadSettings();
            hasValidConfig = config.isValid();

            // abort sending if config is incomplete
            if (!hasValidConfig) {
                // This exception is caught by the catch below and rethrown wrapped in a new
                // EmailServiceException.
                throw new EmailServiceException(Lang.get("services.email.cannot.send.no.config"));
            }

            // Dispatches on the stored method; null or any unlisted method uses generic SMTP.
            switch (config.getAuthenticationMethod()) {
                case MICROSOFT365_OAUTH2 -> sendWithMicrosoft(request, config);
                case GMAIL_OAUTH2 -> sendWithGoogle(request, config);
                case null, default -> sendWithGenericSmtp(request, config);
            }

        } catch (Throwable t) {
            // log event to make user aware of it
            if (hasValidConfig) {
                // Raised only after a valid config was found, so the event reports real delivery
                // problems, not a missing setup.
                alerter.eventWarning(EventConstants.SOURCE.SETTINGS, new EmailCannotBeSentEvent(t));
            }

            // rethrow error to notify caller
            throw new EmailServiceException(t);
        }
    }

    /**
     * Sends through SMTP with the stored settings, request recipients, an optional HTML body with
     * embedded resources and file attachments. Marked temporary files are closed and deleted after
     * the send attempt, and an EmailSentEvent is raised on success.
     */
    private void sendWithGenericSmtp(SendEmailRequest request, EmailSettings config) throws EmailServiceException {
        try {
            // determine email type
            final boolean hasAttachment = (request.getAttachments() != null) && !request.getAttachments().isEmpty();
            // HtmlEmail extends MultiPartEmail, so both HTML and attachment cases can take
            // attachments and the later cast holds; SimpleEmail is used only for plain text
            // without attachments.
            Email email = request.isHtml() ? new HtmlEmail() : (hasAttachment ? new MultiPartEmail() : new SimpleEmail());

            // apply email configuration from database
            applyConfig(email, config, null);

            // create message
            email.setCharset(EmailConstants.UTF_8);
            // The charset is set before subject and body so both are encoded as UTF-8.
            email.setSubject(request.getSubject());

            if (email instanceof HtmlEmail) {
                // HTML bodies go through stylesheet and image embedding; every other type takes
                // the message as plain text.
                embedHtmlResources((HtmlEmail) email, request.getMessage(), request.getResourcePath());
            } else {
                email.setMsg(request.getMessage());
            }

            // specify recipient
            if (request.getTo() != null) {
                // Replaces the configured To that applyConfig set; when the request To is null,
                // the configured recipients stay.
                email.setTo(parseEmailAddress(request.getTo()));
            }
            if(request.getCc() != null && !request.getCc().isEmpty()) {
                // Cc is set only for a non-empty string; otherwise the message has no Cc.
                email.setCc(parseEmailAddress(request.getCc()));
            }
            if(request.getReplyTo() != null && !request.getReplyTo().isEmpty()) {
                Collection<InternetAddress> replyToAddress = parseEmailAddress(request.getReplyTo());
                // Parsing can yield nothing, for example for " ; ", and then no Reply-To header is
                // set.
                if(!replyToAddress.isEmpty()) {
                    email.setReplyTo(replyToAddress);
                }
            }

            // add attachments; those marked for deletion are removed after sending,
            // because the mail client still reads them while sending.
            List<AttachmentFileDataSource> filesToKill = null;
            if (hasAttachment) {
                // Only an initial capacity; the list grows as needed.
                filesToKill = new ArrayList<>(5);
                for (MessageAttachmentInfo mai : request.getAttachments()) {
                    // skip missing or unreadable files
                    File file = mai.getFile();
                    // Stays null for skipped files so the deletion check below ignores them.
                    AttachmentFileDataSource attachment = null;
                    // A missing or unreadable file is warned about and left out, and the email is
                    // still sent without it.
                    if (file.exists() && file.canRead()) {
                        attachment = new AttachmentFileDataSource(file);
                        // no description; display name falls back to the file name
                        String displayName = (mai.getDisplayName() != null && !mai.getDisplayName().isEmpty()) ? mai.getDisplayName() : file.getName();
                        ((MultiPartEmail) email).attach(attachment, displayName, null, "attachment");
                    } else {
                        // The warning names the absolute path so the missing file can be found.
                        alerter.l7warn("services.email.attachment.ignored", file.getAbsolutePath());
                    }
                    // Only attached files are collected for deletion; a file skipped above is
                    // never deleted, even when marked deleteWhenDone.
                    if ((attachment != null) && mai.isDeleteWhenDone()) {
                        filesToKill.add(attachment);
                    }
                }
            }

            // send e-mail. send() is synchronous!
            try {
                // Attachments are still open here because send streams their contents, so cleanup
                // must wait for the finally block.
                email.send();
            } finally {
                // delete removed/temporary files
                if (filesToKill != null) {
                    // This loop runs after send() returns or throws, so the marked files are
                    // closed and deleted either way.
                    for (AttachmentFileDataSource afds : filesToKill) {
                        // the file cannot be deleted while its stream is still open,
                        // so the stream is closed before deleting.
                        String path = afds.getFile().getAbsolutePath();
                        // A failed delete only raises a warning. It does not change the outcome
                        // of the send.
                        if (!afds.closeAndKill()) {
                            // The path was captured before closeAndKill, so the warning can still
                            // name the file.
                            alerter.l7warn("services.email.attachment.cannot.kill", path);
                        }
                    }
                }
            }

            // log event
            alerter.eventInfo(EventConstants.SOURCE.SETTINGS, new EmailSentEvent(email.getToAddresses().toString(), email.getSubject()));

        } catch (Throwable t) {
            // Every failure, including one from event logging after a successful send, is wrapped
            // here; sendEmail wraps it again.
            throw new EmailServiceException(t);
        }
    }

    /**
     * Parses To, Cc and Reply-To into lists, or null when a field is empty, and passes them with
     * subject, body, HTML flag, resource path and attachments to the Gmail service. On success it
     * logs and raises an EmailSentEvent; on failure it logs and throws a localized
     * EmailServiceException with the cause attached.
     */
    private void sendWithGoogle(SendEmailRequest request, EmailSettings config) throws EmailServiceException {
        try {
            // parse recipients using existing helper method
            List<InternetAddress> toRecipients = null, ccRecipients = null, replyToAddress = null;

            if (request.getTo() != null && !request.getTo().isEmpty()) {
                // Each list is a mutable copy of the parsed collection.
                toRecipients = new ArrayList<>(parseEmailAddress(request.getTo()));
            }

            if (request.getCc() != null && !request.getCc().isEmpty()) {
                // Cc stays null when the request has none.
                ccRecipients = new ArrayList<>(parseEmailAddress(request.getCc()));
            }

            if (request.getReplyTo() != null && !request.getReplyTo().isEmpty()) {
                // Reply-To stays null when the request has none.
                replyToAddress = new ArrayList<>(parseEmailAddress(request.getReplyTo()));
            }

            // delegate to Google email service
            gmailApiService.sendEmail(config, toRecipients, ccRecipients, replyToAddress, request.getSubject(), request.getMessage(), request.isHtml(), request.getResourcePath(), request.getAttachments());

            // log success
            alerter.l7info(Lang.get("services.email.sent.successfully.gmail"));

            // log event to make user aware of it
            String recipients = (toRecipients != null) ? toRecipients.toString() : config.getTo();
            // The sent event lists the parsed To recipients, or the configured To when the request has none.
            alerter.eventInfo(EventConstants.SOURCE.SETTINGS, new EmailSentEvent(recipients, request.getSubject()));

        } catch (Exception e) {
            // Logging happens here as well, because sendEmail only raises an event and does not
            // log the exception.
            alerter.l7error("services.email.send.failed.gmail");
            alerter.error(e);
            // The localized message gives the caller readable text while the cause keeps the
            // original error.
            throw new EmailServiceException(Lang.get("services.email.send.failed.gmail"), e);
        }
    }

    /**
     * Same flow as the Gmail path, sending through the Graph service with the same argument layout
     * and raising the same success event.
     */
    private void sendWithMicrosoft(SendEmailRequest request, EmailSettings config) throws EmailServiceException {
        try {
            // parse recipients using existing helper method
            List<InternetAddress> toRecipients = null, ccRecipients = null, replyToAddress = null;

            if (request.getTo() != null && !request.getTo().isEmpty()) {
                // Each list is a mutable copy of the parsed collection.
                toRecipients = new ArrayList<>(parseEmailAddress(request.getTo()));
            }

            if (request.getCc() != null && !request.getCc().isEmpty()) {
                // Cc stays null when the request has none.
                ccRecipients = new ArrayList<>(parseEmailAddress(request.getCc()));
            }

            if (request.getReplyTo() != null && !request.getReplyTo().isEmpty()) {
                // Reply-To stays null when the request has none.
                replyToAddress = new ArrayList<>(parseEmailAddress(request.getReplyTo()));
            }

            // delegate to Microsoft Graph email service
            microsoft365GraphEmailService.sendEmail(config, toRecipients, ccRecipients, replyToAddress, request.getSubject(), request.getMessage(), request.isHtml(), request.getResourcePath(), request.getAttachments());

            // log success
            alerter.l7info(Lang.get("services.email.sent.successfully.m365"));

            // log event to make user aware of it
            String recipients = (toRecipients != null) ? toRecipients.toString() : config.getTo();
            // Lists the parsed To recipients, or the configured To when the request has none.
            alerter.eventInfo(EventConstants.SOURCE.SETTINGS, new EmailSentEvent(recipients, request.getSubject()));

        } catch (Exception e) {
            // Logged here because sendEmail does not log the exception itself.
            alerter.l7error("services.email.send.failed.m365");
            alerter.error(e);
            // Localized message for the caller; the original error is kept as the cause.
            throw new EmailServiceException(Lang.get("services.email.send.failed.m365"), e);
        }
    }

    /**
     * Without a resource path the HTML is used unchanged. With one, stylesheets are inlined first
     * and the image pass then works on that result, attaching the images to this email.
     */
    private void embedHtmlResources(HtmlEmail email, String message, @N String resourcePath) throws Exception {
        if(resourcePath != null) {
            // embed stylesheets into HTML body
            message = HtmlUtils.embedStylesheets(message, resourcePath);
            // embed images into HTML body and attach them as resource
            message = HtmlUtils.embedImages(message, email, resourcePath);
        }
        // assign processed HTML body to email
        email.setHtmlMsg(message);
    }

    /**
     * Loads the settings again on each call; any read or parse failure yields an invalid config
     * and therefore false.
     */
    @Override
    public boolean isConfigured() {
        EmailSettings config = loadSettings();
        return config.isValid();
    }

    /**
     * Returns a freshly loaded object on each call, so changes made to it by the caller do not
     * affect later sends.
     */
    public EmailSettings getConfiguration() {
        return loadSettings();
    }

    // ==================== Size limit advisory ====================

    /** True if the configured SMTP host is Google's submission/relay endpoint.
     * Never consults settings storage; host comparison only. */
    public static boolean isGoogleSmtpServer(EmailSettings config) {
        // Purely a host comparison on the given settings.
        String host = config.getHost();
        if (host == null) {
            // A config without a host cannot be the Google endpoint.
            return false;
        }
        host = host.trim().toLowerCase(Locale.ROOT);
        // Trimmed and lower-cased first, so " SMTP.Gmail.COM " matches; only these two exact host
        // names count.
        return host.equals("smtp.gmail.com") || host.equals("smtp-relay.gmail.com");
    }

    /** Checks before sending whether the estimated encoded size of the request exceeds
     * {@link #GOOGLE_MAX_MESSAGE_SIZE}. */
    public static boolean exceedsGoogleMessageSize(SendEmailRequest request) {
        // Example: a single 19 MiB attachment of 19,922,944 bytes encodes to 26,563,928 bytes
        // before line breaks, already above 26,214,400, so this returns true.
        return estimateMessageSize(request) > GOOGLE_MAX_MESSAGE_SIZE;
    }



    /** True when a send failure is a message-size rejection: some message in the cause chain
     * starts with an SMTP reply carrying enhanced status 5.3.4, or with a 552 reply that has
     * no enhanced status or a 5.3.x one. A message that merely mentions the status mid-text
     * does not match. */
    public static boolean isSizeRejection(Throwable t) {
        // The list begins with t itself, followed by each nested cause in turn.
        for (Throwable cause : ExceptionUtils.getThrowableList(t)) {
            String message = cause.getMessage();
            if (message == null) {
                continue;
            }
            // strip removes leading whitespace, and the pattern is anchored at the start, so a
            // match can only begin the message.
            Matcher reply = SMTP_REPLY.matcher(message.strip());
            if (!reply.find()) {
                continue;
            }
            // Traces: "552 5.3.4 too big" and "554 5.3.4 ..." match through 5.3.4; "552 too big"
            // has no enhanced code and matches; "552 5.2.2 mailbox full" does not match.
            String enhanced = reply.group(2);
            if ("5.3.4".equals(enhanced)) {
                return true;
            }
            // The pattern accepts a hyphen after the code as well, so a multi-line reply such as
            // "552-5.3.4 ..." also matches.
            if ("552".equals(reply.group(1)) && (enhanced == null || enhanced.startsWith("5.3."))) {
                return true;
            }


        }
        // No message in the chain began with a matching reply.
        return false;
    }

    /** Checks before sending whether the summed attachment size exceeds
     * {@link #MICROSOFT365_MAX_ATTACHMENT_SIZE}. Unlike {@link #exceedsGoogleMessageSize}, the
     * message body is not counted. */
    public static boolean exceedsMicrosoft365AttachmentSize(SendEmailRequest request) {
        // Raw bytes only, with no base64 expansion, because the Graph limit here is measured on
        // attachments alone.
        long size = 0;
        if (request.getAttachments() != null) {
            for (MessageAttachmentInfo mai : request.getAttachments()) {
                // java.io.File.length returns 0 for a file that does not exist, so such entries
                // add nothing.
                size += mai.getFile().length();
            }
        }
        // Strictly greater: two files of 1,572,864 bytes sum to exactly 3 MiB and pass, while one
        // more byte fails.
        return size > MICROSOFT365_MAX_ATTACHMENT_SIZE;
    }

    /** Returns true if the given throwable contains a Microsoft Graph size-related error
     * (HTTP 413 or one of {@link #MICROSOFT365_SIZE_ERROR_CODES}). */
    public static boolean isMicrosoft365SizeRejection(Throwable t) {
        // throwableOfType searches t and its causes and also matches subclasses; it returns null
        // when none is found.
        Microsoft365GraphEmailServiceException graph = ExceptionUtils.throwableOfType(t, Microsoft365GraphEmailServiceException.class);
        // The null check comes first because the immutable set from Set.of throws
        // NullPointerException on contains(null).
        return (graph != null) && ((graph.getHttpStatus() == 413) || ((graph.getErrorCode() != null) && MICROSOFT365_SIZE_ERROR_CODES.contains(graph.getErrorCode())));
    }

    /** Upper-bound estimate of the encoded message size: MIME overhead plus the UTF-8 body, and
     * for each attachment the 3-to-4 base64 expansion plus MIME line breaks. */
    static long estimateMessageSize(SendEmailRequest request) {
        // Starts at the fixed 4 KiB framing allowance, so even an empty request is estimated at
        // 4,096 bytes.
        long size = MIME_OVERHEAD;
        if (request.getMessage() != null) {
            // UTF-8 byte length, so each "ä" counts two bytes; transfer encoding of the body
            // itself is not added.
            size += request.getMessage().getBytes(StandardCharsets.UTF_8).length;
        }
        if (request.getAttachments() != null) {
            for (MessageAttachmentInfo mai : request.getAttachments()) {
                // Rounds up to whole 3-byte groups: a 1,000-byte file gives (1,002 / 3) × 4 =
                // 1,336 encoded bytes.
                long encoded = ((mai.getFile().length() + 2) / 3) * 4; // base64 (padded)
                // Continuing that example: ceil(1,336 / 76) = 18 lines, so 36 CRLF bytes are
                // added, for 1,372 bytes in total.
                size += encoded + ((encoded + 75) / 76) * 2L; // + CRLF after every 76-char line
            }
        }
        // Example: body "Hi" plus the 1,000-byte file gives 4,096 + 2 + 1,372 = 5,470.
        return size;
    }

    // ==================== private ====================

    private void applyConfig(Email email, EmailSettings config, @N FileOutputStream debugStream) throws EmailException, AddressException {
        // transport encryption of mail
        CommonConstants.SMTP_CONNECTION_ENCRYPTION connectionEncryption = config.getConnectionEncryption();

        // servername is mandatory
        email.setHostName(config.getHost());

        // optional: port
        if (CommonConstants.SMTP_CONNECTION_ENCRYPTION.SSL_REQUIRED.equals(connectionEncryption)) {
            // With implicit SSL the port is given as the SSL port; otherwise it is the plain SMTP
            // port, which STARTTLS also uses.
            email.setSslSmtpPort(String.valueOf(config.getPort()));
        } else {
            email.setSmtpPort(config.getPort());
        }

        // optional: timeouts
        email.setSocketConnectionTimeout(Duration.ofMillis(7_000));
        // Connecting fails after 7 seconds, and a stalled read or write after 120 seconds.
        email.setSocketTimeout(Duration.ofMillis(120_000));

        // optional: authentication
        if (config.hasAuth()) {
            // hasAuth==has user and password
            email.setAuthenticator(new DefaultAuthenticator(config.getUser(), config.getPassword()));
        }

        // outgoing address.
        // user&email vs. single string conversion.
        String addressFrom = config.getFrom();
        // Splits the configured From into address and display name; the product name is the
        // display name when the value carries none.
        Pair<String, String> from = extractSingleAddress(addressFrom, brandingResolver.getProductName());

        // transport security
        boolean useTls = CommonConstants.SMTP_CONNECTION_ENCRYPTION.TLS_REQUIRED.equals(connectionEncryption);
        // SSL_REQUIRED sets SSL on connect, TLS_REQUIRED enables and requires STARTTLS, and any
        // other value uses neither. The To set here is the configured address, which request
        // recipients may replace later.
        email.setSSLOnConnect(CommonConstants.SMTP_CONNECTION_ENCRYPTION.SSL_REQUIRED.equals(connectionEncryption))
                .setStartTLSEnabled(useTls)
                .setStartTLSRequired(useTls)
                .setFrom(from.getOne(), from.getTwo(), StandardCharsets.UTF_8.name())
                .setTo(parseEmailAddress(config.getTo()));

        // extended properties of the mail session
        Session mailSession = email.getMailSession();
        // Taken only after host, port, timeouts, authenticator and TLS flags are set, since the
        // session is built from them; the settings below are made directly on its properties.
        Properties properties = mailSession.getProperties();

        // SMTP localhost
        switch (config.getLocalHostMode()) {
            // DEFAULT sends the loopback literal as the greeting host name.
            case DEFAULT -> properties.put(MAIL_SMTP_LOCALHOST, "127.0.0.1");
            // DNS removes the property so JavaMail works out the local name itself.
            case DNS -> properties.remove(MAIL_SMTP_LOCALHOST);
            case CUSTOM -> {
                // CUSTOM uses the stored name, or falls back to JavaMail's own choice when none is
                // stored.
                if (config.getLocalHostName() != null) {
                    properties.put(MAIL_SMTP_LOCALHOST, config.getLocalHostName());
                } else {
                    properties.remove(MAIL_SMTP_LOCALHOST);
                }
            }
            // Throws for any mode constant not handled above.
            default -> throw new FeatureNotSupportedException("unknown local host mode " + config.getLocalHostMode());
        }

        // SMTP TLS version is only set when STARTTLS is used
        if (useTls) {
            // Only TLS_REQUIRED reaches this point; SSL_REQUIRED connections keep the default
            // protocols.
            String tlsVersion;
            switch (config.getTlsVersion()) {
                // DEFAULT writes nothing, leaving the protocol choice to JavaMail and the JVM.
                case DEFAULT -> tlsVersion = null;
                case TLS10 -> tlsVersion = "TLSv1";
                case TLS11 -> tlsVersion = "TLSv1.1";
                // For example, TLS12 restricts the session to "TLSv1.2".
                case TLS12 -> tlsVersion = "TLSv1.2";
                case TLS13 -> tlsVersion = "TLSv1.3";
                // Throws for any TLS version constant not handled above.
                default -> throw new FeatureNotSupportedException("unknown SMTP TLS version " + config.getTlsVersion());
            }
            if (tlsVersion != null) {
                properties.put(MAIL_SMTP_TLS_VERSION, tlsVersion);
            }
        }

        // debug
        mailSession.setDebug(debugStream != null);
        // The print stream copies output both to the alerter's INFO stream and to the debug file,
        // with auto-flush on, and is installed on every send; the session writes to it only when
        // debugging is on.
        PrintStream stream = new PrintStream(new TeeOutputStream(alerter.getOutputStream(PlatformEventConstants.SEVERITY.INFO), debugStream), true, StandardCharsets.UTF_8);
        mailSession.setDebugOut(stream);
    }

    private Pair<String, String> extractSingleAddress(String address, @N String defaultName) {
        // By default the whole value is the address and the product name is the display name.
        String addressEmail = address, addressName = defaultName;
        if (address.contains("\"")) {
            // The address is taken as everything after the last space, and the name as the text
            // between the first and last quote; for "\"Ops Desk\" a@b" that gives "a@b" and "Ops
            // Desk".
            addressEmail = address.substring(address.lastIndexOf(" ") + 1);
            addressName = address.substring(address.indexOf("\"") + 1, address.lastIndexOf("\""));
        }
        return new ImmutablePair<>(addressEmail, addressName);
    }

    private Collection<InternetAddress> parseEmailAddress(String addresses) throws AddressException {
        // empty or missing addresses return an empty collection (used by e.g. ReplyTo)
        if(addresses == null || addresses.isEmpty()) {
            // This list is immutable; the callers that need a list copy it into a new ArrayList.
            return Collections.emptyList();
        }
        // Splits on any run of whitespace, semicolons and commas, so "a@b; c@d,e@f" gives three
        // tokens.
        String[] emails = addresses.split("[\\s;,]+");
        Collection<InternetAddress> parsedAddresses = new ArrayList<>(emails.length);
        for (String email : emails) {
            // A leading delimiter produces an empty first token, which is skipped.
            if (!email.isEmpty()) {
                // InternetAddress throws AddressException on bad syntax, which aborts the whole
                // parse and the send that called it.
                parsedAddresses.add(new InternetAddress(email));
            }
        }
        return parsedAddresses;
    }

    private EmailSettings loadSettings() {
        // Reads the method key first and then loads the settings set for that method; any failure
        // in this chain returns empty settings.
        try {
            // load and check base settings
            List<String> baseValues = (List) new RunAsClosure() {
                @Override public <T> T execute() throws Exception {
                    return (T) settingsService.getValues("system.email.auth.method");
                }
            }.runAsMasterSystem();
            // Exactly one value is expected for the single requested key; anything else counts as
            // not configured.
            if (baseValues == null || baseValues.size() != 1) {
                return new EmailSettings();
            }

            // check auth method
            CommonConstants.EMAIL_AUTHENTICATION_METHOD emailAuthenticationMethod = (baseValues.getFirst() == null)
                    ? CommonConstants.EMAIL_AUTHENTICATION_METHOD.SMTP_TRADITIONAL
                    : CommonConstants.EMAIL_AUTHENTICATION_METHOD.valueOf(baseValues.getFirst());

            // load settings depending on auth method
            return switch (emailAuthenticationMethod) {
                // The switch expression has no default, so the compiler requires every method
                // constant to be covered; adding a constant means adding a case here.
                case SMTP_TRADITIONAL -> loadGenericSmtpSettings();
                case GMAIL_OAUTH2 -> loadGoogleSettings();
                case MICROSOFT365_OAUTH2 -> loadMicrosoftSettings();
            };
        } catch (Throwable t) {
            // Covers an unknown method name from valueOf as well as read failures.
            return new EmailSettings();
        }
    }

    private EmailSettings loadGenericSmtpSettings() {
        // Ten keys read in a fixed order; the positions below must stay aligned with this key
        // list.
        try {
            List<String> baseValues = (List) new RunAsClosure() {
                @Override public <T> T execute() throws Exception {
                    return (T) settingsService.getValues("system.email.host", "system.email.user", "system.email.pass", "system.email.from", "system.email.to", "system.email.port", "system.email.ssl", "system.email.smtp.localhost.mode", "system.email.smtp.localhost.name", "system.email.smtp.tls.version");
                }
            }.runAsMasterSystem();
            // Any other count means the read did not match the requested keys.
            if (baseValues == null || baseValues.size() != 10) {
                return new EmailSettings();
            }
            // The port is parsed only when present, and a non-numeric port throws into the catch.
            // The encryption, local host mode and TLS values must all be valid constant names,
            // since a null or unknown name throws and yields empty settings.
            return new EmailSettings(baseValues.get(0), baseValues.get(1), baseValues.get(2), baseValues.get(3), baseValues.get(4), (baseValues.get(5) != null ? Integer.valueOf(baseValues.get(5)) : null), CommonConstants.SMTP_CONNECTION_ENCRYPTION.valueOf(baseValues.get(6)), CommonConstants.SMTP_LOCAL_HOST_MODE.valueOf(baseValues.get(7)), baseValues.get(8), CommonConstants.SMTP_TLS_VERSION.valueOf(baseValues.get(9)), CommonConstants.EMAIL_AUTHENTICATION_METHOD.SMTP_TRADITIONAL);
        } catch (Throwable t) {
            // Parse failures above, such as a bad port or enum name, end here with empty settings.
            return new EmailSettings();
        }
    }

    private EmailSettings loadGoogleSettings() {
        // Six keys read in a fixed order matching the positions below.
        try {
            List<String> oauthValues = (List) new RunAsClosure() {
                @Override public <T> T execute() throws Exception {
                    return (T) settingsService.getValues("system.email.oauth.client.id", "system.email.oauth.client.secret", "system.email.oauth.access.token", "system.email.oauth.refresh.token", "system.email.from", "system.email.to");
                }
            }.runAsMasterSystem();

            EmailSettings settings = new EmailSettings();
            // On a count mismatch the object stays empty and gets no authentication method.
            if (oauthValues != null && oauthValues.size() == 6) {
                settings.setClientId(oauthValues.get(0));
                settings.setClientSecret(oauthValues.get(1));
                settings.setAccessToken(oauthValues.get(2));
                settings.setRefreshToken(oauthValues.get(3));
                settings.setFrom(oauthValues.get(4));
                settings.setTo(oauthValues.get(5));
                // The method is set only together with the values, so an empty object never claims
                // Gmail.
                settings.setAuthenticationMethod(CommonConstants.EMAIL_AUTHENTICATION_METHOD.GMAIL_OAUTH2);
            }
            return settings;
        } catch (Throwable t) {
            // Read failures yield empty settings, as in the other loaders.
            return new EmailSettings();
        }
    }

    private EmailSettings loadMicrosoftSettings() {
        // Eight keys read in a fixed order; position 2 is the certificate and position 3 the
        // tenant.
        try {
            List<String> oauthValues = (List) new RunAsClosure() {
                @Override public <T> T execute() throws Exception {
                    return (T) settingsService.getValues("system.email.oauth.client.id", "system.email.oauth.client.secret", "system.email.oauth.client.certificate", "system.email.oauth.tenant.id", "system.email.oauth.access.token", "system.email.oauth.refresh.token", "system.email.from", "system.email.to");
                }
            }.runAsMasterSystem();

            EmailSettings settings = new EmailSettings();
            // On a count mismatch the object stays empty and gets no authentication method.
            if (oauthValues != null && oauthValues.size() == 8) {
                settings.setClientId(oauthValues.get(0));
                settings.setClientSecret(oauthValues.get(1));
                settings.setClientCertificate(oauthValues.get(2));
                settings.setTenantId(oauthValues.get(3));
                settings.setAccessToken(oauthValues.get(4));
                settings.setRefreshToken(oauthValues.get(5));
                settings.setFrom(oauthValues.get(6));
                settings.setTo(oauthValues.get(7));
                // Set only together with the values, as in the Gmail loader.
                settings.setAuthenticationMethod(CommonConstants.EMAIL_AUTHENTICATION_METHOD.MICROSOFT365_OAUTH2);
            }


            return settings;
        } catch (Throwable t) {
            // Read failures yield empty settings.
            return new EmailSettings();
        }
    }

    private String createTestEmailHtmlContent(String message) {
        // Any failure here, such as a null logo path that makes the File constructor throw, falls
        // back to a body without the logo.
        try {
            // logo file URL from the branding settings
            URL imgUrl = new File(brandingResolver.getSettings().getLogoPath()).toURI().toURL();
            // A path such as /opt/x/logo.png becomes file:/opt/x/logo.png, which the recipient's
            // client must resolve itself, since the image is not embedded.
            String logoPath = imgUrl.toString();
            // The message is inserted unchanged as the first %s and the logo URL as the second.
            return String.format("<html><body>%s<br/><br/><img src=\"%s\" alt=\"Logo\" style=\"max-width: 200px;\"/></body></html>", message, logoPath);
        } catch (Exception e) {
            // Only a warning: the test still proceeds without the logo.
            alerter.l7warn(Lang.get("services.email.test.embed.logo.failed"), e.getMessage());
            return String.format("<html><body>%s</body></html>", message);
        }
    }

    /**
     * Reads the local host mode, local host name and TLS version used by every test path. Unlike
     * the load methods it has no catch, so a read error reaches the test method's own catch.
     */
    private List<String> collectSettings() throws Exception {
        List<String> values = (List) new RunAsClosure() {
            @Override public <T> T execute() throws Exception {
                return (T) settingsService.getValues("system.email.smtp.localhost.mode", "system.email.smtp.localhost.name", "system.email.smtp.tls.version");
            }
        }.runAsMasterSystem();
        // The count is not checked; callers read positions 0 to 2, so a shorter list throws inside
        // their try and reports the test as failed.
        return values;
    }
}
