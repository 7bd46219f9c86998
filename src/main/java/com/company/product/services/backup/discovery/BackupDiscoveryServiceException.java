/*
 * Checked exception for backup discovery failures that can carry a REPOSITORY_RESULT code. The
 * constructors that take a cause copy the code from that cause when it is itself one of these
 * exceptions, so the code survives being wrapped again; the other constructors set it explicitly
 * or leave it null.
 */
package com.company.product.services.backup.discovery;

public class BackupDiscoveryServiceException extends Exception {
  private final REPOSITORY_RESULT repositoryResult;

  public BackupDiscoveryServiceException() {
    this.repositoryResult = null;
  }

  public BackupDiscoveryServiceException(String message) {
    super(message);
    this.repositoryResult = null;
  }

  public BackupDiscoveryServiceException(String message, REPOSITORY_RESULT repositoryResult) {
    super(message);
    this.repositoryResult = repositoryResult;
  }

  public BackupDiscoveryServiceException(String message, Throwable cause) {
    super(message, cause);
    this.repositoryResult = resultOf(cause);
  }

  public BackupDiscoveryServiceException(Throwable cause) {
    super(cause);
    this.repositoryResult = resultOf(cause);
  }

  public REPOSITORY_RESULT getRepositoryResult() {
    return repositoryResult;
  }

  /**
   * Only the direct cause is inspected. Any other cause type, or a null cause, yields null.
   */
  private static REPOSITORY_RESULT resultOf(Throwable cause) {
    return cause instanceof BackupDiscoveryServiceException
           ? ((BackupDiscoveryServiceException) cause).getRepositoryResult()
           : null;
  }
}
