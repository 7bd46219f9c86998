/*
 * Builds a repository event reporting members that failed during an action on a repository. The
 * inherited getAction turns the action type into text for the title. The failed member list goes
 * through capFailedMembers, is serialized with RenderingUtils and is kept as UTF-8 bytes in
 * customInfo, which the CustomInfoAware getter exposes. An optional uuid is stored alongside and
 * returned by getUuid.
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

@EventObject(uuid = "2C9050823D0C9C3E013D0C9C3E8FI007",
        id = "fijr007",
        supportsJobs = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR})
public class FiJobRepository007Error extends AbstractFiJobRepositoryEvent implements CustomInfoAware {

    // Holds the UTF-8 bytes of the serialized failed-member data; the constructor sets it through
    // setCustomInfo, and it can be replaced afterwards.
    private byte[] customInfo;
    private String uuid;

    public FiJobRepository007Error(ACTION_TYPE actionType, BackupRepository fiJobBr,
                                              List<FailedMember> failedMembers) {
        // Delegates with a null uuid, so getUuid returns null for events built this way.
        this(actionType, fiJobBr, failedMembers, null);
    }

    public FiJobRepository007Error(ACTION_TYPE actionType, BackupRepository fiJobBr,
                                              List<FailedMember> failedMembers, String uuid) {
        String action = getAction(actionType);
        String fiJobBrVid = InventoryTypeService.toVid(fiJobBr);
        String fiJobBrName = fiJobBr.getName();
        setL7Title("event.fi.job.repo.fijr007.title", action, fiJobBrVid, fiJobBrName);
        // The description key takes no arguments, so the member details travel only in customInfo.
        setL7Description("event.fi.job.repo.fijr007.text");
        // capFailedMembers runs before serialization, so customInfo holds its result rather than
        // the raw list passed in.
        setCustomInfo(RenderingUtils.serialize(capFailedMembers(failedMembers)).getBytes(StandardCharsets.UTF_8));
        lParam = fiJobBr.getId();
        // uuid is null when the three-argument constructor was used.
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

    public void setCustomInfo(final byte[] customInfo) {
        this.customInfo = customInfo;
    }
}
