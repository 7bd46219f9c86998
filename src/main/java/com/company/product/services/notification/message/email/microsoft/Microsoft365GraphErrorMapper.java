package com.company.product.services.notification.message.email.microsoft;

import com.company.product.services.notification.message.email.call.SendTestEmailResponse;

import java.util.List;
import java.util.Locale;

/**
 * Classifies a failed Microsoft 365 (Microsoft Graph) test-email attempt.
 * <p>
 * A Microsoft Graph failure contributes three facts, all carried on a {@link Microsoft365GraphEmailServiceException}:
 * the HTTP status, the Graph {@code error.code} (or a token-failure code) and the human message. The failure may arrive
 * wrapped, so {@link #findGraphFailure} unwraps the cause chain to reach it.
 */
public final class Microsoft365GraphErrorMapper {

  /**
   * Error code used when a Microsoft 365 access token could not be obtained. Set by
   * {@link Microsoft365GraphEmailService} (the token is obtained before any Graph request is sent) and mapped to an
   * authorization-invalid reason.
   */
  public static final String ERROR_CODE_TOKEN_UNAVAILABLE = "token_refresh_failed";

  private static final int HTTP_UNAUTHORIZED = 401;
  private static final int HTTP_FORBIDDEN = 403;
  private static final int HTTP_TOO_MANY_REQUESTS = 429;

  // Codes that mean the request was throttled.
  private static final List<String> THROTTLING_CODES = List.of(
      "activitylimitreached", "throttl", "submissionquotaexceeded", "toomanyrequests");

  // Codes that mean the sender token is invalid, expired or lacks consent.
  private static final List<String> AUTHORIZATION_CODES = List.of(
      "invalidauthenticationtoken",
      "expiredauthenticationtoken",
      "tokenexpired",
      "unauthenticated",
      "invalid_grant",
      "invalid_client",
      "unauthorized_client",
      "consent_required",
      "interaction_required",
      ERROR_CODE_TOKEN_UNAVAILABLE);

  // Codes emitted for Outlook account/mailbox issues.
  private static final List<String> ACCOUNT_CODES = List.of(
      "mailbox", "licen", "quota", "storage", "recipientnotfound", "resourceunhealthy");

  private static final List<String> PERMISSION_CODES = List.of(
      "accessdenied", "authorization_requestdenied", "insufficient", "forbidden");

  /**
   * Searched in the collected exception messages, and only when no error code is known.
   */
  private static final List<String> AUTHORIZATION_MARKERS = List.of("aadsts", "invalid_grant", "invalid_client");

  private Microsoft365GraphErrorMapper() {
  }

  /**
   * Rules run in order: throttling, authorization, account, permission. Permission needs both a
   * 403 and a permission code, so any other 403 becomes unexpected.
   */
  public static SendTestEmailResponse.REASON toTestEmailReason(Throwable t) {
    Microsoft365GraphEmailServiceException failure = findGraphFailure(t);
    int httpStatus = failure == null ? Microsoft365GraphEmailServiceException.UNKNOWN_HTTP_STATUS : failure.getHttpStatus();
    // lowerCase turns null into "", so the isEmpty check below cannot throw.
    String code = lowerCase(failure == null ? null : failure.getErrorCode());

    if (httpStatus == HTTP_TOO_MANY_REQUESTS || containsAny(code, THROTTLING_CODES)) {
      return SendTestEmailResponse.REASON.M365_THROTTLED;
    }
    if (httpStatus == HTTP_UNAUTHORIZED || containsAny(code, AUTHORIZATION_CODES)
        || (code.isEmpty() && containsAny(collectMessages(t), AUTHORIZATION_MARKERS))) {
      return SendTestEmailResponse.REASON.M365_AUTHORIZATION_INVALID;
    }
    // Checked before the generic-403 rule so a mailbox/account 403 (quota, storage, licence, recipient/resource
    // health) is assigned the account reason rather than the permission reason.
    if (containsAny(code, ACCOUNT_CODES)) {
      return SendTestEmailResponse.REASON.M365_ACCOUNT_ISSUE;
    }
    if (httpStatus == HTTP_FORBIDDEN && containsAny(code, PERMISSION_CODES)) {
      return SendTestEmailResponse.REASON.PERMISSION_DENIED;
    }
    return SendTestEmailResponse.REASON.M365_UNEXPECTED;
  }

  /** The Graph/token {@code error.code} carried by the failure, or {@code null}. */
  public static String errorCodeOf(Throwable t) {
    Microsoft365GraphEmailServiceException failure = findGraphFailure(t);
    return failure == null ? null : failure.getErrorCode();
  }

  /**
   * The HTTP status carried by the failure, or {@link Microsoft365GraphEmailServiceException#UNKNOWN_HTTP_STATUS} when
   * no Graph response reached us.
   */
  public static int httpStatusOf(Throwable t) {
    Microsoft365GraphEmailServiceException failure = findGraphFailure(t);
    return failure == null ? Microsoft365GraphEmailServiceException.UNKNOWN_HTTP_STATUS : failure.getHttpStatus();
  }

  /** Walks the cause chain to the Graph failure, or {@code null} when none is present. */
  private static Microsoft365GraphEmailServiceException findGraphFailure(Throwable t) {
    // Returns the outermost match. The loop stops at a cause that points to itself.
    for (Throwable current = t; current != null && current != current.getCause(); current = current.getCause()) {
      if (current instanceof Microsoft365GraphEmailServiceException graphFailure) {
        return graphFailure;
      }
    }
    return null;
  }

  private static String collectMessages(Throwable t) {
    StringBuilder messages = new StringBuilder();
    // Messages from the whole chain are joined with spaces and lower-cased.
    for (Throwable current = t; current != null && current != current.getCause(); current = current.getCause()) {
      if (current.getMessage() != null) {
        messages.append(current.getMessage()).append(' ');
      }
    }
    return lowerCase(messages.toString());
  }

  private static boolean containsAny(String value, List<String> markers) {
    if (value == null || value.isEmpty()) {
      return false;
    }
    for (String marker : markers) {
      if (value.contains(marker)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Locale.ROOT keeps matching independent of the default locale, for example Turkish dotless i.
   */
  private static String lowerCase(String value) {
    return value == null ? "" : value.toLowerCase(Locale.ROOT);
  }
}
