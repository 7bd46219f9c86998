/*
 * Builds the critical notification raised when files in a repository are missing, corrupted or
 * both. typeKey picks the wording from the two counts, and the description reports their sum with
 * the repository's identifier and desired name. Both parameters are final, and the right one is a
 * static type uuid shared by every instance.
 */
package com.company.product.services.backup.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Reported when files in a backup repository are missing or corrupted.
 */
@EventObject(uuid = "8A9E9EF14391CF66014391CF66280000",
             id = "error103",
             isTransient = false,
             supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING},
             isCritical = true,
             supportsJobs = false)
public class EventError103 extends AbstractEvent implements ParameterAware {

    // Final and assigned only at the end of the constructor.
    private final Long lParam;
    private static final Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    public EventError103(int missingCount, int corruptedCount, BackupRepository br) {

        // Computed once and reused in both the title and the description, so they name the same
        // kind of problem.
        Object type = Lang.toKey(typeKey(missingCount, corruptedCount));

        setL7CapitalizedTitle("notification.error103.title", type, br.getNameDesired());
        // Reports a single total; for example, 3 missing and 2 corrupted gives 5.
        setL7Description("notification.error103.text", missingCount + corruptedCount, type, InventoryTypeService.toVid(br),
                br.getNameDesired());
        lParam = br.getId();
    }

    // Returns "both" only when both counts are positive. Otherwise it returns "corrupted" when
    // corruptedCount is above zero, and "missing" in every other case, including (0, 0) and
    // negative counts.
    private static String typeKey(int missingCount, int corruptedCount) {
        if (missingCount > 0 && corruptedCount > 0)
            return "notification.error103.type.both";

        return corruptedCount > 0 ? "notification.error103.type.corrupted" : "notification.error103.type.missing";
    }

    @Override
    public Long getLParam() {
        return lParam;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }
}
