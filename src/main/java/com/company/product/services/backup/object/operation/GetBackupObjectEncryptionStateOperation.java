package com.company.product.services.backup.object.operation;

import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.savepoint.core.SavepointEncryptionOptionsService;
import com.company.product.services.savepoint.core.call.CheckEncryptionStateResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * The encryption state of a backup object, summed up from the states of its savepoints: encrypted
 * when any savepoint is, with the password available only when it is for every encrypted one.
 */
@Component
public class GetBackupObjectEncryptionStateOperation {

    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private SavepointEncryptionOptionsService savepointEncryptionOptionsService;

    /**
     * An unresolved state when the savepoints cannot be read.
     */
    public CheckEncryptionStateResponse getBackupObjectEncryptionState(BackupObject bo) {
        try {
            List<Savepoint> savepoints = gr.getMultipleByAttribute(Savepoint.class, null, "backupObjectSavepointId", bo.getId());
            return summarize(savepointEncryptionOptionsService.getSavepointEncryptionStates(savepoints).values());
        } catch (Throwable t) {
            alerter.error(t);
            return CheckEncryptionStateResponse.unresolved();
        }
    }

    /**
     * The states of the backup objects by id, from the savepoints given per backup object id.
     * Objects whose savepoints cannot be read get an unresolved state.
     */
    public Map<Long, CheckEncryptionStateResponse> getBackupObjectEncryptionStates(List<BackupObject> backupObjects,
                                                                                  Map<Long, List<Savepoint>> savepointsByBoId) {
        Map<Long, CheckEncryptionStateResponse> result = new HashMap<>();
        Map<Long, CheckEncryptionStateResponse> savepointStates;
        try {
            List<Savepoint> all = new ArrayList<>();
            savepointsByBoId.values().forEach(all::addAll);
            savepointStates = savepointEncryptionOptionsService.getSavepointEncryptionStates(all);
        } catch (Throwable t) {
            alerter.error(t);
            backupObjects.forEach(bo -> result.put(bo.getId(), CheckEncryptionStateResponse.unresolved()));
            return result;
        }
        for (BackupObject bo : backupObjects) {
            List<CheckEncryptionStateResponse> states = new ArrayList<>();
            for (Savepoint sp : savepointsByBoId.getOrDefault(bo.getId(), Collections.emptyList())) {
                CheckEncryptionStateResponse state = savepointStates.get(sp.getId());
                if (state != null) {
                    states.add(state);
                }
            }
            result.put(bo.getId(), summarize(states));
        }
        return result;
    }

    /**
     * The state from savepoint counts: how many savepoints there are, how many of them are
     * encrypted, and for how many encrypted ones the password is available.
     */
    public CheckEncryptionStateResponse fromCounts(int total, int encrypted, int withPassword, boolean canProvidePassword) {
        if (total == 0 || encrypted == 0) {
            return new CheckEncryptionStateResponse();
        }
        RepositoryConstants.ENCRYPTION_PASSWORD_STATE passwordState = withPassword >= encrypted
                ? RepositoryConstants.ENCRYPTION_PASSWORD_STATE.AVAILABLE
                : RepositoryConstants.ENCRYPTION_PASSWORD_STATE.NOT_AVAILABLE;
        return new CheckEncryptionStateResponse(true,
                new ImmutablePair<>(RepositoryConstants.ENCRYPTION_STATE.ENCRYPTED, passwordState), canProvidePassword);
    }

    private CheckEncryptionStateResponse summarize(Collection<CheckEncryptionStateResponse> states) {
        int encrypted = 0;
        int withPassword = 0;
        boolean canProvidePassword = false;
        for (CheckEncryptionStateResponse state : states) {
            if (!state.isStateResolved()) {
                return CheckEncryptionStateResponse.unresolved();
            }
            if (state.isEncrypted()) {
                encrypted++;
                canProvidePassword |= state.isCanProvidePassword();
                if (state.getEncryptionState().getTwo() == RepositoryConstants.ENCRYPTION_PASSWORD_STATE.AVAILABLE) {
                    withPassword++;
                }
            }
        }
        return fromCounts(states.size(), encrypted, withPassword, canProvidePassword);
    }
}
