package com.company.product.services.backup.core.call;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * Request to resume a backup object verification that was interrupted.
 */
@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = false)
public class ResumeBackupObjectVerificationRequest extends StartBackupObjectVerificationRequest {
}
