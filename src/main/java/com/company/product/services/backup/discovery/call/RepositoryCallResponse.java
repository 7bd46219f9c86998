/*
 * Records the outcome of one repository call: a REPOSITORY_RESULT and a retry flag, given at
 * construction. Optional repository, lock and immutability-check details can be attached
 * afterwards with chained setters. isOneOf and isCorrupted let callers test the result.
 */
package com.company.product.services.backup.discovery.call;

import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.call.RepositoryLockDetail;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;
import com.company.product.services.backup.repository.model.BackupRepository;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@EqualsAndHashCode
public class RepositoryCallResponse {

    private REPOSITORY_RESULT result;
    private boolean canRetry;
    private BackupRepository br;
    private RepositoryLockDetail lockDetail;
    /**
     * Starts as NOT_REPORTED so the field is never null before a caller records a check outcome.
     */
    private RepositoryConstants.IMMUTABILITY_CHECK immutabilityCheck = RepositoryConstants.IMMUTABILITY_CHECK.NOT_REPORTED;
    private String immutabilityCheckDetails;

    public RepositoryCallResponse(REPOSITORY_RESULT result, boolean canRetry) {
        this.result = result;
        this.canRetry = canRetry;
    }

    /**
     * Compares each candidate by reference. For example, isOneOf(A, B) with result B returns true
     * on the second pass, and calling it with no arguments returns false.
     */
    public boolean isOneOf(REPOSITORY_RESULT ...results) {
        for (REPOSITORY_RESULT result : results) {
            if (this.result == result) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the repository call reported the repository as corrupted.
     */
    public boolean isCorrupted() {
        // Because equals is called on the constant, a null result returns false instead of
        // throwing.
        return REPOSITORY_RESULT.REPO_CORRUPTED.equals(result);
    }

    @Override
    public String toString() {
        // Prints only result and canRetry and leaves out the repository, lock and immutability
        // fields, although equals and hashCode still compare them.
        return "result=" + result + ", canRetry=" + canRetry;
    }

}
