/*
 * Builds a FiJob repository event whose failed members are carried as custom info rather than in
 * the description. The constructor caps the member list, serializes it with RenderingUtils, stores
 * the UTF-8 bytes through setCustomInfo, and records lParam and an optional uuid. getCustomInfo,
 * getUuid and the parameter getters then read these fields back.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.CustomInfoAware;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * This event does not support jobs.
 */
@EventObject(uuid = "2C9050823D0C9C3E013D0C9C3E8FI002",
        id = "fijr002",
        supportsJobs = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class FiJobRepository002Error extends AbstractFiJobRepositoryEvent implements CustomInfoAware {
    private byte[] customInfo;
    private String uuid;
    
    public FiJobRepository002Error(ACTION_TYPE actionType,
            BackupRepository fiJobBr,
            List<FailedMember> failedMembers) {
    	// Delegates with a null uuid, so getUuid returns null for events built this way.
    	this(actionType, fiJobBr, failedMembers, null);
    }
    
    public FiJobRepository002Error(ACTION_TYPE actionType,
            BackupRepository fiJobBr,
            List<FailedMember> failedMembers,
            String uuid) {
        String action = getAction(actionType);
        String fiJobBrVid = InventoryTypeService.toVid(fiJobBr);
        String fiJobBrName = fiJobBr.getName();
        setL7Title("event.fi.job.repo.fijr002.title", action, fiJobBrVid, fiJobBrName);
        setL7Description("event.fi.job.repo.fijr002.text");
        // capFailedMembers runs before serialization, so the stored bytes reflect only the capped
        // list. UTF-8 fixes the encoding regardless of the platform default.
        setCustomInfo(RenderingUtils.serialize(capFailedMembers(failedMembers)).getBytes(StandardCharsets.UTF_8));
        lParam = fiJobBr.getId();
        this.uuid = uuid;
    }

    public String getUuid() {
        return uuid;
    }

    @Override
    public Long getLParam() {
        return lParam;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }

    public byte[] getCustomInfo() {
        return customInfo;
    }

    @Override
    public void setCustomInfo(final byte[] customInfo) {
        this.customInfo = customInfo;
    }
}
