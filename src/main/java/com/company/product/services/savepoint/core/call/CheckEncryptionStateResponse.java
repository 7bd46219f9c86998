/*
 * Immutable outcome of an encryption-state check: whether data is encrypted, the pair of
 * encryption state and password state, whether a password can be supplied, and whether the state
 * could be resolved at all. Lombok's @Data generates getters, equals, hashCode and toString;
 * because the fields are final, no setters are generated. The no-argument constructor and
 * unresolved() both report not encrypted with a NOT_APPLICABLE password state and differ only in
 * stateResolved. The public three-argument constructor always marks the state as resolved, so
 * unresolved() is the only way to get stateResolved false.
 */
package com.company.product.services.savepoint.core.call;

import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;

/**
 * Result of checking the encryption state.
 */
@lombok.Data
public class CheckEncryptionStateResponse {

    private final boolean isEncrypted;
    private final Pair<RepositoryConstants.ENCRYPTION_STATE, RepositoryConstants.ENCRYPTION_PASSWORD_STATE> encryptionState;
    private final boolean canProvidePassword;
    private final boolean stateResolved;

    public CheckEncryptionStateResponse() {
        this(false, notEncrypted(), false, true);
    }

    public CheckEncryptionStateResponse(boolean isEncrypted,
            Pair<RepositoryConstants.ENCRYPTION_STATE, RepositoryConstants.ENCRYPTION_PASSWORD_STATE> encryptionState, boolean canProvidePassword) {
        this(isEncrypted, encryptionState, canProvidePassword, true);
    }

    private CheckEncryptionStateResponse(boolean isEncrypted,
            Pair<RepositoryConstants.ENCRYPTION_STATE, RepositoryConstants.ENCRYPTION_PASSWORD_STATE> encryptionState, boolean canProvidePassword, boolean stateResolved) {
        this.isEncrypted = isEncrypted;
        this.encryptionState = encryptionState;
        this.canProvidePassword = canProvidePassword;
        this.stateResolved = stateResolved;
    }

    /**
     * Creates instance with unresolved state.
     */
    public static CheckEncryptionStateResponse unresolved() {
        return new CheckEncryptionStateResponse(false, notEncrypted(), false, false);
    }

    /**
     * Each call returns a new pair holding NOT_ENCRYPTED and NOT_APPLICABLE.
     */
    private static Pair<RepositoryConstants.ENCRYPTION_STATE, RepositoryConstants.ENCRYPTION_PASSWORD_STATE> notEncrypted() {
        return new ImmutablePair<>(
                RepositoryConstants.ENCRYPTION_STATE.NOT_ENCRYPTED,
                RepositoryConstants.ENCRYPTION_PASSWORD_STATE.NOT_APPLICABLE
        );
    }
}
