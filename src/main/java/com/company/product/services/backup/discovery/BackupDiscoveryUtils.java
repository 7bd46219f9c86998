/*
 * Translates plugin repository responses and source types into the service's own enums, and
 * inspects exception cause chains for particular repository outcomes. handlePluginCallResult turns
 * a RepositoryResponse into a RepositoryCallResponse that holds a REPOSITORY_RESULT and the retry
 * flag, or throws a BackupDiscoveryServiceException when there is no response. The chain helpers
 * look at each BackupDiscoveryServiceException they meet. Three of them compare the stored result
 * code, while isPathNotExist and isShareUnreachable match on the exception's message text instead.
 */
package com.company.product.services.backup.discovery;

import com.company.product.api.plugin.features.repository.call.RepositoryResponse;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.services.backup.discovery.call.RepositoryCallResponse;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;

public class BackupDiscoveryUtils {

  /**
   * Only a null response is thrown. Every non-null response, whether successful or not, comes back
   * as a value, so callers must inspect the result code. The retry flag is copied unchanged in
   * every returned case.
   */
  public static RepositoryCallResponse handlePluginCallResult(
          RepositoryResponse r) throws BackupDiscoveryServiceException {
    if (r == null) {
      throw new BackupDiscoveryServiceException(
              Lang.get("common.plugin.no.result"), REPOSITORY_RESULT.CALL_NO_RESULT);
    }
    if (r.isSuccess()) {
      return new RepositoryCallResponse(REPOSITORY_RESULT.OK, r.isRetry());
    }

    // A failed response with no error code yields CALL_NO_RESULT rather than OTHER, and unlike the
    // mapped errors it carries no lock detail.
    if (r.getError() == null) {
      return new RepositoryCallResponse(REPOSITORY_RESULT.CALL_NO_RESULT, r.isRetry());
    }

    REPOSITORY_RESULT finalResult;
    // Each listed plugin error maps to the REPOSITORY_RESULT constant of the same name; for
    // example, SHARE_UNREACHABLE becomes REPOSITORY_RESULT.SHARE_UNREACHABLE. Any plugin error
    // without a case here falls through to OTHER and loses its specific meaning.
    switch (r.getError()) {
      case TRANSPORTER_UNAVAILABLE:
        finalResult = REPOSITORY_RESULT.TRANSPORTER_UNAVAILABLE;
        break;
      case PATH_NOT_EXIST:
        finalResult = REPOSITORY_RESULT.PATH_NOT_EXIST;
        break;
      case PATH_INSUFFICIENT_PERMISSION:
        finalResult = REPOSITORY_RESULT.PATH_INSUFFICIENT_PERMISSION;
        break;
      case SHARE_UNREACHABLE:
        finalResult = REPOSITORY_RESULT.SHARE_UNREACHABLE;
        break;
      case SHARE_INCORRECT_CREDENTIALS:
        finalResult = REPOSITORY_RESULT.SHARE_INCORRECT_CREDENTIALS;
        break;
      case REPO_DEFAULT_RETENTION:
        finalResult = REPOSITORY_RESULT.REPO_DEFAULT_RETENTION;
        break;
      case REPO_CORRUPTED:
        finalResult = REPOSITORY_RESULT.REPO_CORRUPTED;
        break;
      case REPO_NOT_EXIST:
        finalResult = REPOSITORY_RESULT.REPO_NOT_EXIST;
        break;
      case REPO_IN_USE:
        finalResult = REPOSITORY_RESULT.REPO_IN_USE;
        break;
      case CALL_STOPPED:
        finalResult = REPOSITORY_RESULT.CALL_STOPPED;
        break;
      case CALL_CANNOT_RESUME:
        finalResult = REPOSITORY_RESULT.CALL_CANNOT_RESUME;
        break;
      case MAINTENANCE_IN_PROGRESS:
        finalResult = REPOSITORY_RESULT.MAINTENANCE_IN_PROGRESS;
        break;
      case REPO_EXIST:
        finalResult = REPOSITORY_RESULT.REPO_EXIST;
        break;
      case INCORRECT_ENCRYPTION_PASSWORD:
        finalResult = REPOSITORY_RESULT.INCORRECT_ENCRYPTION_PASSWORD;
        break;
      case NO_FREE_SPACE:
        finalResult = REPOSITORY_RESULT.NO_FREE_SPACE;
        break;
      case HPE_CONNECTION_UNAVAILABLE:
        finalResult = REPOSITORY_RESULT.HPE_CONNECTION_UNAVAILABLE;
        break;
      case HPE_CATALYST_STORE_NOT_EXIST:
        finalResult = REPOSITORY_RESULT.HPE_CATALYST_STORE_NOT_EXIST;
        break;
      case NAS_INSUFFICIENT_RESOURCES:
        finalResult = REPOSITORY_RESULT.NAS_INSUFFICIENT_RESOURCES;
        break;
      case WORM_NOT_SUPPORTED:
        finalResult = REPOSITORY_RESULT.WORM_NOT_SUPPORTED;
        break;
      case RETENTION_LOCK_NOT_SUPPORTED:
        finalResult = REPOSITORY_RESULT.RETENTION_LOCK_NOT_SUPPORTED;
        break;
      case REPO_SHIFTED:
        finalResult = REPOSITORY_RESULT.REPO_SHIFTED;
        break;
      case REPO_IN_OTHER_TENANT:
        finalResult = REPOSITORY_RESULT.REPO_IN_OTHER_TENANT;
        break;
      case REPO_STORAGE_API_LIMIT:
        finalResult = REPOSITORY_RESULT.REPO_STORAGE_API_LIMIT;
        break;
      case ENCRYPTION_NOT_SUPPORTED:
        finalResult = REPOSITORY_RESULT.ENCRYPTION_NOT_SUPPORTED;
        break;
      case TRANSPORTER_CERTIFICATE_FORGED:
        finalResult = REPOSITORY_RESULT.TRANSPORTER_CERTIFICATE_FORGED;
        break;
      case TRANSPORTER_CERTIFICATE_CHAIN_FORGED:
        finalResult = REPOSITORY_RESULT.TRANSPORTER_CERTIFICATE_CHAIN_FORGED;
        break;
      case BACKUP_OBJECT_CORRUPTED:
        finalResult = REPOSITORY_RESULT.BACKUP_OBJECT_CORRUPTED;
        break;
      default:
        finalResult = REPOSITORY_RESULT.OTHER;
        break;
    }

    // Lock detail is attached only on this path, where the plugin reported an error. The OK and
    // no-error returns leave it unset.
    return new RepositoryCallResponse(
            finalResult, r.isRetry()).setLockDetail(r.getLockDetail());
  }

  /**
   * Maps a service source type to the plugin enum constant of the same name. Any type without a
   * case raises FeatureNotSupportedException, and a null type throws NullPointerException at the
   * switch before default is reached.
   */
  public static AbstractPluginBackupObject.SOURCE_TYPE toPluginType(BackupObject.SOURCE_TYPE type) {
    switch (type) {
      case OUTLOOK:
        return AbstractPluginBackupObject.SOURCE_TYPE.OUTLOOK;
      case OUTLOOK_OTHER:
        return AbstractPluginBackupObject.SOURCE_TYPE.OUTLOOK_OTHER;
      case OUTLOOK_USER:
        return AbstractPluginBackupObject.SOURCE_TYPE.OUTLOOK_USER;
      case O365_GROUP:
        return AbstractPluginBackupObject.SOURCE_TYPE.O365_GROUP;
      case O365_TEAMS:
        return AbstractPluginBackupObject.SOURCE_TYPE.O365_TEAMS;
      case ONE_DRIVE:
        return AbstractPluginBackupObject.SOURCE_TYPE.ONE_DRIVE;
      case SHARE_POINT:
        return AbstractPluginBackupObject.SOURCE_TYPE.SHARE_POINT;
      case SHARE_POINT_GROUP:
        return AbstractPluginBackupObject.SOURCE_TYPE.SHARE_POINT_GROUP;
      case SHARE_POINT_PERSONAL:
        return AbstractPluginBackupObject.SOURCE_TYPE.SHARE_POINT_PERSONAL;
      case VCLOUD_VAPP:
        return AbstractPluginBackupObject.SOURCE_TYPE.VCLOUD_VAPP;
      case VCLOUD_VM:
        return AbstractPluginBackupObject.SOURCE_TYPE.VCLOUD_VM;
      case VM_BACKUP:
        return AbstractPluginBackupObject.SOURCE_TYPE.VM_BACKUP;
      case SELF_BACKUP:
        return AbstractPluginBackupObject.SOURCE_TYPE.SELF_BACKUP;
      case FILE_LEVEL:
        return AbstractPluginBackupObject.SOURCE_TYPE.FILE_LEVEL;
      default:
        throw new FeatureNotSupportedException(
                "unknown type " + type);
    }
  }

  public static boolean isRepositoryInUse(Throwable t) {
    // The step ends the walk when a throwable reports itself as its own cause, so a
    // self-referencing exception cannot loop forever. The first match found anywhere in the chain
    // returns true, and a null argument returns false.
    for (Throwable cur = t; cur != null;
         cur = cur.getCause() == cur ? null : cur.getCause()) {
      if (cur instanceof BackupDiscoveryServiceException
              && REPOSITORY_RESULT.REPO_IN_USE
              == ((BackupDiscoveryServiceException) cur).getRepositoryResult()) {
        return true;
      }
    }

    return false;
  }

  /**
   * Same walk as isRepositoryInUse, but matching NO_FREE_SPACE on the stored result code.
   */
  public static boolean isNoFreeSpace(Throwable t) {
    for (Throwable cur = t; cur != null;
         cur = cur.getCause() == cur ? null : cur.getCause()) {
      if (cur instanceof BackupDiscoveryServiceException
              && REPOSITORY_RESULT.NO_FREE_SPACE
              == ((BackupDiscoveryServiceException) cur).getRepositoryResult()) {
        return true;
      }
    }

    return false;
  }

  /**
   * True only for a non-null S3-compatible repository whose result is NO_FREE_SPACE. For example,
   * NO_FREE_SPACE on a repository of another type returns false.
   */
  public static boolean isQuotaRefusal(BackupRepository br, REPOSITORY_RESULT repositoryResult) {
    return (br != null)
            && BackupRepository.TYPE.isS3Compatible(br.getType())
            && (REPOSITORY_RESULT.NO_FREE_SPACE == repositoryResult);
  }

  /**
   * Unlike isQuotaRefusal, this does not check the repository type. It requires the repository's
   * own out-of-space flag and a NO_FREE_SPACE code somewhere in the exception chain, and all three
   * conditions must hold.
   */
  public static boolean isHandledQuotaRefusal(BackupRepository br, Throwable t) {
    return br != null && br.isOutOfSpace() && BackupDiscoveryUtils.isNoFreeSpace(t);
  }

  /* returns null when no transporter certificate failure is found in the cause chain */
  public static String getTransporterCertificateReasonKey(Throwable t) {
    // Searches from the outermost exception inward. The first exception carrying either
    // certificate code decides which fixed key is returned, and exceptions with other codes are
    // skipped.
    for (Throwable cur = t; cur != null;
         cur = cur.getCause() == cur ? null : cur.getCause()) {
      if (cur instanceof BackupDiscoveryServiceException) {
        REPOSITORY_RESULT result = ((BackupDiscoveryServiceException) cur).getRepositoryResult();
        if (result == REPOSITORY_RESULT.TRANSPORTER_CERTIFICATE_FORGED) {
          return "services.transporter.reason.certificate.integrity.verification.failed";
        } else if (result == REPOSITORY_RESULT.TRANSPORTER_CERTIFICATE_CHAIN_FORGED) {
          return "services.transporter.reason.ca.chain.verification.failed";
        }
      }
    }

    return null;
  }

  public static boolean isPathNotExist(Throwable t) {
    // Matches on message text, not on the stored code. A BackupDiscoveryServiceException whose
    // message contains PATH_NOT_EXIST counts, while one built with the PATH_NOT_EXIST code but a
    // different message does not.
    for (Throwable cur = t; cur != null; cur = cur.getCause()) {
      if (cur instanceof BackupDiscoveryServiceException) {
        String msg = cur.getMessage();
        if (msg != null && msg.contains("PATH_NOT_EXIST")) {
          return true;
        }
      }
    }
    return false;
  }

  public static boolean isShareUnreachable(Throwable t) {
    // Same message-text match as isPathNotExist, using the constant's name() so the searched
    // substring is SHARE_UNREACHABLE.
    for (Throwable cur = t; cur != null; cur = cur.getCause()) {
      if (cur instanceof BackupDiscoveryServiceException) {
        String msg = cur.getMessage();
        if (msg != null && msg.contains(REPOSITORY_RESULT.SHARE_UNREACHABLE.name())) {
          return true;
        }
      }
    }
    return false;
  }
}
