package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call;

import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.SourceObject;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * State shared by the actions that run for one site recovery action: the objects the action
 * processes, the activity it runs as, the automatic transporters that must not be used, and the
 * states that earlier actions leave for later ones, keyed by class.
 */
public class RunSiteRecoveryActionContext {
    private final Map<Class, Object> actionStates = new ConcurrentHashMap<>(5);
    private final List<SourceObject> actionObjects;
    private final EventConstants.ACTIVITY activity;
    private volatile Set<Long> excludedAutomaticTransporterIds = Collections.emptySet();

    public RunSiteRecoveryActionContext(List<SourceObject> actionObjects, EventConstants.ACTIVITY activity) {
        this.actionObjects = actionObjects;
        this.activity = activity;
    }

    public List<SourceObject> getActionObjects() {
        return actionObjects;
    }

    public EventConstants.ACTIVITY getActivity() {
        return activity;
    }

    public Set<Long> getExcludedAutomaticTransporterIds() {
        return excludedAutomaticTransporterIds;
    }

    public void setExcludedAutomaticTransporterIds(Set<Long> excludedAutomaticTransporterIds) {
        this.excludedAutomaticTransporterIds = excludedAutomaticTransporterIds;
    }

    public void addActionState(Object actionState) {
        actionStates.put(actionState.getClass(), actionState);
    }

    public <T> T getActionState(Class<T> stateClass) {
        return (T) actionStates.get(stateClass);
    }
}
