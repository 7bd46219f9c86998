/*
 * Sends one email through the Microsoft Graph sendMail endpoint on behalf of the configured
 * account. sendEmail first obtains valid OAuth tokens and stores any refreshed pair back into
 * settings. It then has buildEmailRequest turn recipients, the body, inline images and file
 * attachments into a nested map, which sendGraphRequest serializes to JSON and POSTs with a bearer
 * token. Any non-202 reply becomes a Microsoft365GraphEmailServiceException carrying the HTTP
 * status and the parsed Graph error code. Attachments marked delete-when-done are collected during
 * the build and removed in a finally block, whatever the outcome.
 */
package com.company.product.services.notification.message.email.microsoft;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.notification.message.email.dto.EmailSettings;
import com.company.product.services.notification.message.email.dto.MessageAttachmentInfo;
import com.company.product.services.notification.message.email.util.AttachmentFileDataSource;
import com.company.product.services.oauth.core.dto.Microsoft365TokenResponse;
import com.company.product.services.oauth.core.dto.TokenValidationResult;
import com.company.product.services.oauth.core.microsoft.Microsoft365OAuthService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.HtmlUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.mail.internet.InternetAddress;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class Microsoft365GraphEmailService {

  @Autowired
  @Qualifier("AlerterMain")
  private Alerter alerter;

  @Autowired
  @Qualifier("SettingsService")
  private SettingsService settingsService;

  @Autowired
  private Microsoft365OAuthService microsoft365OAuthService;

  private static final String GRAPH_SEND_MAIL_ENDPOINT = "https://graph.microsoft.com/v1.0/me/sendMail";
  /**
   * Shared by sendGraphRequest to serialize the payload and by parseGraphErrorCode to read error
   * bodies; Jackson's ObjectMapper may be reused across threads once configured.
   */
  private final ObjectMapper objectMapper = new ObjectMapper();

  /**
   * Every failure reaches the caller as Microsoft365GraphEmailServiceException: token problems
   * carry status 0 with the token-unavailable code, Graph rejections carry the real status and
   * code, and other errors are wrapped with status 0. The config must be non-null because its
   * getters are called before any check.
   */
  public void sendEmail(
      EmailSettings config,
      List<InternetAddress> to,
      List<InternetAddress> cc,
      List<InternetAddress> replyToAddresses,
      String subject,
      String body,
      boolean isHtml,
      String resourcePath,
      List<MessageAttachmentInfo> attachments) throws Microsoft365GraphEmailServiceException {

    // buildEmailRequest fills this list, and the finally block drains it, so it must be created
    // before the try.
    List<AttachmentFileDataSource> filesToKill = new ArrayList<>();
    try {
      // The final flag passed here is true exactly when the config has no client secret.
      Microsoft365TokenResponse tokens = microsoft365OAuthService.getValidTokens(
          config.getClientId(),
          config.getClientSecret(),
          config.getClientCertificate(),
          config.getTenantId(),
          config.getAccessToken(),
          config.getRefreshToken(),
          config.getClientSecret() == null
      );

      // Status 0 matches UNKNOWN_HTTP_STATUS because no Graph request has been sent yet. The
      // token-unavailable code lets Microsoft365GraphErrorMapper classify this as invalid
      // authorization.
      if (tokens == null || !tokens.hasAccessToken()) {
        throw new Microsoft365GraphEmailServiceException(
            "Microsoft 365 access token is unavailable - the authorization is no longer valid: "
                + describeTokenFailure(tokens),
            0,
            Microsoft365GraphErrorMapper.ERROR_CODE_TOKEN_UNAVAILABLE);
      }

      // Tokens are persisted whenever a non-empty refresh token comes back. persistRefreshedTokens
      // only logs its own failures, so a save error never stops the send.
      if (tokens.getRefreshToken() != null && !tokens.getRefreshToken().isEmpty()) {
        persistRefreshedTokens(tokens);
      }

      Map<String, Object> emailRequest = buildEmailRequest(
          to, cc, replyToAddresses, subject, body, isHtml, resourcePath, attachments, filesToKill);

      sendGraphRequest(tokens.getAccessToken(), emailRequest);

    } catch (Microsoft365GraphEmailServiceException e) {
      // Rethrown unchanged so that the HTTP status and error code set deeper down are not lost by
      // the generic wrapping below.
      throw e;
    } catch (Exception e) {
      throw new Microsoft365GraphEmailServiceException(e);
    } finally {
      // Runs on success and failure alike, so files marked delete-when-done are removed even when
      // Graph rejected the message.
      cleanupFiles(filesToKill);
    }
  }

  /**
   * Each file is handled on its own. A false result or an exception is logged as a warning and the
   * loop moves to the next file.
   */
  private void cleanupFiles(List<AttachmentFileDataSource> filesToKill) {
    if (filesToKill != null) {
      for (AttachmentFileDataSource afds : filesToKill) {
        try {
          if (!afds.closeAndKill()) {
            alerter.l7warn("services.email.attachment.cannot.kill", new Object[]{afds.getFile().getAbsolutePath()});
          }
        } catch (Exception e) {
          alerter.l7warn("services.email.attachment.cleanup.error",
              new Object[]{afds.getFile().getAbsolutePath(), e.getMessage()});
        }
      }
    }
  }

  /**
   * Returns a map shaped as the sendMail body: {message: {subject, body, toRecipients?,
   * ccRecipients?, replyTo?, attachments?}, saveToSentItems: true}. Keys for empty or null lists
   * are left out.
   */
  private Map<String, Object> buildEmailRequest(
      List<InternetAddress> to,
      List<InternetAddress> cc,
      List<InternetAddress> replyToAddresses,
      String subject,
      String body,
      boolean isHtml,
      String resourcePath,
      List<MessageAttachmentInfo> attachments,
      List<AttachmentFileDataSource> filesToKill) throws IOException {

    Map<String, Object> emailRequest = new HashMap<>();
    Map<String, Object> messageObj = new HashMap<>();

    String finalBody = body;
    Map<String, File> embeddedImages = null;

    // Stylesheets are inlined before images are embedded, and image embedding replaces image
    // references with cids mapped to files. If either step throws IOException, the error is logged
    // and the untouched body is sent with no inline images.
    if (isHtml) {
      try {
        String msgWithStyles = HtmlUtils.embedStylesheets(body, resourcePath);
        HtmlUtils.EmbeddedResult embeddedResult = HtmlUtils.embedImages(msgWithStyles, resourcePath);
        finalBody = embeddedResult.html();
        embeddedImages = embeddedResult.cidToFile();
      } catch (IOException e) {
        alerter.l7error("Failed to embed stylesheets/images for Microsoft Graph email: " + e.getMessage(), new Object[]{e});
      }
    }

    messageObj.put("subject", subject);

    Map<String, Object> bodyObj = new HashMap<>();
    bodyObj.put("contentType", isHtml ? "html" : "text");
    bodyObj.put("content", finalBody);
    messageObj.put("body", bodyObj);

    if (to != null && !to.isEmpty()) {
      List<Map<String, Object>> toList = new ArrayList<>();
      for (InternetAddress recipient : to) {
        Map<String, Object> toRecipient = new HashMap<>();
        Map<String, Object> emailAddr = new HashMap<>();
        emailAddr.put("address", recipient.getAddress());
        if (recipient.getPersonal() != null) {
          emailAddr.put("name", recipient.getPersonal());
        }
        toRecipient.put("emailAddress", emailAddr);
        toList.add(toRecipient);
      }
      messageObj.put("toRecipients", toList);
    }

    if (cc != null && !cc.isEmpty()) {
      List<Map<String, Object>> ccList = new ArrayList<>();
      for (InternetAddress recipient : cc) {
        Map<String, Object> ccRecipient = new HashMap<>();
        Map<String, Object> emailAddr = new HashMap<>();
        emailAddr.put("address", recipient.getAddress());
        if (recipient.getPersonal() != null) {
          emailAddr.put("name", recipient.getPersonal());
        }
        ccRecipient.put("emailAddress", emailAddr);
        ccList.add(ccRecipient);
      }
      messageObj.put("ccRecipients", ccList);
    }

    if (replyToAddresses != null && !replyToAddresses.isEmpty()) {
      List<Map<String, Object>> replyToList = new ArrayList<>();
      for (InternetAddress recipient : replyToAddresses) {
        Map<String, Object> replyToRecipient = new HashMap<>();
        Map<String, Object> emailAddr = new HashMap<>();
        emailAddr.put("address", recipient.getAddress());
        if (recipient.getPersonal() != null) {
          emailAddr.put("name", recipient.getPersonal());
        }
        replyToRecipient.put("emailAddress", emailAddr);
        replyToList.add(replyToRecipient);
      }
      messageObj.put("replyTo", replyToList);
    }

    List<Map<String, Object>> allAttachments = new ArrayList<>();

    // Each inline image is sent as a fileAttachment with isInline true and contentId set to its
    // cid so the HTML can reference it. A missing or unreadable image is skipped without a log
    // entry, while a read error is logged and skipped.
    if (embeddedImages != null && !embeddedImages.isEmpty()) {
      for (Map.Entry<String, File> entry : embeddedImages.entrySet()) {
        String cid = entry.getKey();
        File imageFile = entry.getValue();

        if (imageFile.exists() && imageFile.canRead()) {
          try {
            byte[] fileBytes = Files.readAllBytes(imageFile.toPath());
            String base64 = Base64.getEncoder().encodeToString(fileBytes);

            Map<String, Object> imageAttachment = new HashMap<>();
            imageAttachment.put("@odata.type", "#microsoft.graph.fileAttachment");
            imageAttachment.put("name", imageFile.getName());
            imageAttachment.put("contentId", cid);
            imageAttachment.put("isInline", true);
            imageAttachment.put("contentBytes", base64);

            allAttachments.add(imageAttachment);
          } catch (IOException e) {
            alerter.l7error("Failed to read embedded image: " + imageFile.getAbsolutePath(), new Object[]{e});
          }
        }
      }
    }

    // A missing or unreadable file is warned about and skipped instead of failing the send. Each
    // file is read whole into memory, and base64 grows it by about 4/3: 3000 bytes become 4000
    // characters.
    if (attachments != null && !attachments.isEmpty()) {
      for (MessageAttachmentInfo attachmentInfo : attachments) {
        File file = attachmentInfo.getFile();

        if (!file.exists() || !file.canRead()) {
          alerter.l7warn("services.email.attachment.ignored", new Object[]{file.getAbsolutePath()});
          continue;
        }

        try {
          byte[] fileBytes = Files.readAllBytes(file.toPath());
          String base64 = Base64.getEncoder().encodeToString(fileBytes);

          // Falls back to the file's own name when the display name is null or empty.
          String displayName = (attachmentInfo.getDisplayName() != null && !attachmentInfo.getDisplayName().isEmpty())
              ? attachmentInfo.getDisplayName()
              : file.getName();

          Map<String, Object> fileAttachment = new HashMap<>();
          fileAttachment.put("@odata.type", "#microsoft.graph.fileAttachment");
          fileAttachment.put("name", displayName);
          fileAttachment.put("isInline", false);
          fileAttachment.put("contentBytes", base64);
          // size records the raw file length, not the length of the base64 text.
          fileAttachment.put("size", file.length());

          allAttachments.add(fileAttachment);

          // Only files that were actually attached are queued for deletion. Skipped or unreadable
          // files stay on disk.
          if (attachmentInfo.isDeleteWhenDone() && filesToKill != null) {
            filesToKill.add(new AttachmentFileDataSource(file));
          }

        } catch (IOException e) {
          alerter.l7error("Failed to read attachment: " + file.getAbsolutePath(), new Object[]{e});
        }
      }
    }

    if (!allAttachments.isEmpty()) {
      messageObj.put("attachments", allAttachments);
    }

    emailRequest.put("message", messageObj);
    emailRequest.put("saveToSentItems", true);

    return emailRequest;
  }

  /** Renders a token failure as a log- and throw-safe string. */
  private String describeTokenFailure(Microsoft365TokenResponse tokens) {
    TokenValidationResult error = tokens != null ? tokens.getTokenValidationResult() : null;
    if (error == null) {
      return "token refresh failed";
    }
    return error.getMessage()
        + (error.getErrorDetails() != null ? " (" + error.getErrorDetails() + ")" : "");
  }

  /**
   * Runs as the master system so settings can be written. Any exception is logged as a warning and
   * never propagates to the caller.
   */
  private void persistRefreshedTokens(final Microsoft365TokenResponse tokens) {
    try {
      new RunAsClosure(){
        @Override
        public <T> T execute() throws Exception {
          // setValues receives a flat array of alternating key and value entries: four entries, or
          // six when an expiry time is present.
          List<String> values = new ArrayList<>(Arrays.asList(
              "system.email.oauth.access.token", tokens.getAccessToken(),
              "system.email.oauth.refresh.token", tokens.getRefreshToken()));
          if (tokens.getExpiresAt() != null) {
            values.add("system.email.oauth.access.token.expires.at");
            values.add(tokens.getExpiresAt().toString());
          }
          settingsService.setValues(values.toArray(new String[0]));
          return null;
        }
      }.runAsMasterSystem();
    } catch (Exception e) {
      alerter.warn("Microsoft 365 OAuth: Failed to persist refreshed tokens: " + e.getMessage());
    }
  }

  private void sendGraphRequest(String accessToken, Map<String, Object> emailRequest) throws Microsoft365GraphEmailServiceException {
    // Creating the connection is kept apart from using it so the finally below can always call
    // disconnect on a non-null connection.
    HttpsURLConnection conn;
    try {
      URL url = new URL(GRAPH_SEND_MAIL_ENDPOINT);
      conn = (HttpsURLConnection) url.openConnection();
    } catch (Exception e) {
      throw new Microsoft365GraphEmailServiceException("Failed to create connection to Microsoft Graph API", e);
    }

    // The connection is disconnected in finally on every path.
    try {
      conn.setRequestMethod("POST");
      conn.setRequestProperty("Authorization", "Bearer " + accessToken);
      conn.setRequestProperty("Content-Type", "application/json");
      conn.setRequestProperty("Accept", "application/json");
      // Timeouts are in milliseconds: 15 seconds to connect and 30 seconds to read the response.
      conn.setConnectTimeout(15000);
      conn.setReadTimeout(30000);
      conn.setDoOutput(true);

      String requestJson = objectMapper.writeValueAsString(emailRequest);

      try (OutputStream os = conn.getOutputStream()) {
        os.write(requestJson.getBytes(StandardCharsets.UTF_8));
      }

      int responseCode = conn.getResponseCode();

      // Only 202 Accepted counts as success, so even a 200 would be reported as a failure. The
      // error body is read first and then mined for error.code.
      if (responseCode != HttpsURLConnection.HTTP_ACCEPTED) {
        String errorResponse = readErrorResponse(conn);
        throw new Microsoft365GraphEmailServiceException(
            "Microsoft Graph sendMail failed with HTTP " + responseCode + ": " + errorResponse,
            responseCode,
            parseGraphErrorCode(errorResponse));
      }

    } catch (Microsoft365GraphEmailServiceException e) {
      throw e;
    } catch (Exception e) {
      throw new Microsoft365GraphEmailServiceException(e);
    } finally {
      conn.disconnect();
    }
  }

  /**
   * Expects a body like {"error":{"code":"X"}} and returns "X". A missing path produces a
   * non-textual node, so it returns null. A blank code also returns null, and a body that is not
   * JSON is logged and returns null.
   */
  private String parseGraphErrorCode(String errorResponse) {
    if (errorResponse == null || errorResponse.isBlank()) {
      return null;
    }
    try {
      JsonNode code = objectMapper.readTree(errorResponse).path("error").path("code");
      return code.isTextual() && !code.asText().isBlank() ? code.asText() : null;
    } catch (Exception e) {
      alerter.warn("Microsoft Graph error body is not parsable JSON: " + errorResponse);
      return null;
    }
  }

  /**
   * Lines are joined without separators. Any exception while reading, including when there is no
   * error stream, yields a descriptive string instead, so callers always have text for the
   * exception message.
   */
  private String readErrorResponse(HttpsURLConnection conn) {
    try (BufferedReader reader = new BufferedReader(
        new InputStreamReader(conn.getErrorStream(), StandardCharsets.UTF_8))) {
      StringBuilder error = new StringBuilder();
      String line;
      while ((line = reader.readLine()) != null) {
        error.append(line);
      }
      return error.toString();
    } catch (Exception e) {
      return "Unable to read error response: " + e.getMessage();
    }
  }
}
