package com.company.product.hypervisors.oraclerman.job.run.action.jobObject.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Where to recover a database to: the SCN, the current incarnation, the incarnation to reset to
 * (0 to stay on the current one) and the control file backup piece to restore.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SelectRecoveryInfoResponse {

    private Long recoverScn;
    private Long currentIncarnationKey;
    private Long resetIncarnationKey;
    private String restoreControlFileBackupPiece;

    /** Whether recovery must reset the database to another incarnation. */
    public boolean isResetIncarnationKey() {
        return resetIncarnationKey != null && resetIncarnationKey > 0;
    }
}
