/*
 * Describes the outcome of a repository migration run as one of three results, plus flags that
 * tell the caller what to do next. The static factories set the result, and Lombok's chained
 * setters let a caller add a reason or flags in the same expression.
 */
package com.company.product.services.backup.repository.call;

import com.company.product.services.i18n.keys.I18nKey;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class RunRepositoryMigrationResponse {
    private RESULT result;
    private String reason;
    private I18nKey federatedRepositoryReason;
    private boolean retry;
    /**
     * Defaults to true, so a response from any factory keeps this set unless a caller clears it.
     */
    private boolean continueToOtherBackups = true;
    private boolean relatedToTargetRepository = false;
    private boolean targetTransporterConnectionFailure = false;

    public static RunRepositoryMigrationResponse succeeded() {
        return new RunRepositoryMigrationResponse().setResult(RESULT.OK);
    }

    /**
     * Only this factory sets retry; the other two leave it false.
     */
    public static RunRepositoryMigrationResponse failed(boolean retry) {
        return new RunRepositoryMigrationResponse().setResult(RESULT.FAILED).setRetry(retry);
    }

    public static RunRepositoryMigrationResponse stopped() {
        return new RunRepositoryMigrationResponse().setResult(RESULT.STOPPED);
    }

    /**
     * A response built with new and no result set answers false to all three checks, because
     * equals with a null result returns false.
     */
    public boolean isSuccess() {
        return RESULT.OK.equals(getResult());
    }

    public boolean isStopped() {
        return RESULT.STOPPED.equals(getResult());
    }

    public boolean isFailed() {
        return RESULT.FAILED.equals(getResult());
    }

    @Override
    public String toString() {
        return "RunRepositoryMigrationResponse{" +
                "result=" + result +
                ", reason=" + reason +
                ", retry=" + retry +
                ", continueToOtherBackups=" + continueToOtherBackups +
                ", relatedToTargetRepository=" + relatedToTargetRepository +
                ", targetTransporterConnectionFailure=" + targetTransporterConnectionFailure +
                '}';
    }

    enum RESULT {
        OK, FAILED, STOPPED
    }

    public enum ERROR_TYPE {
        BM001,
        BM002,
        BM003,
        BM005,
        BM006,
        BM007,
        BM008,
        BM009,
        BM009REPO,
        BM012,
        BM013,
        BM014,
        BM015,
        BM016,
        BM017,
        BM018
    }
}
