/*
 * Builds the event raised after a backup object is removed from a repository. The localized
 * description appends one of three phrases, chosen from the two destroy flags. The object id, the
 * savepoint ids and the repository id are kept for callers to read through the getters. The
 * repository type is shared by every instance through a static right parameter.
 */
package com.company.product.services.backup.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.keys.I18nKeyUtils;

import java.util.List;

@EventObject(uuid = "8BF2CC7FF9794D6596CA83C523568BB2", id = "bo.removed", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
@SuppressWarnings("serial")
public class BackupObjectRemovedEvent extends AbstractEvent implements ParameterAware {

    // right parameter
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();
    // Removed object's id, passed in by the caller rather than read from a model.
    private Long boId;
    // Id of the owning repository, returned by getLParam.
    private Long lParam;
    
    // Kept as the same list reference the caller passed, with no copy and no null check.
    List<Long> savepointIdList;

    public BackupObjectRemovedEvent(Long boId, String boName, List<Long> savepointIdList, BackupRepository br, boolean destroyRequested, boolean wasDestroyed) {
        setL7Title("event.bo.removed.title");
        // Picks the closing phrase: destroy requested and done gives text.1, requested but not
        // done gives text.3, not requested gives text.2 whatever wasDestroyed says.
        setL7Description(
                "event.bo.removed.text",
                boName,
                br.getName(),
                destroyRequested ?
                        (wasDestroyed ?
                                I18nKeyUtils.i18nKey("event.bo.removed.text.1") :
                                I18nKeyUtils.i18nKey("event.bo.removed.text.3")) :
                        I18nKeyUtils.i18nKey("event.bo.removed.text.2"));
        this.boId = boId;
        // br must be non-null; its name and id are both read.
        lParam = br.getId();
        this.savepointIdList = savepointIdList;
    }
    
    public List<Long> getSavepointIdList() {
        return savepointIdList;
    }

    public Long getBoId() {
        return boId;
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }
}
