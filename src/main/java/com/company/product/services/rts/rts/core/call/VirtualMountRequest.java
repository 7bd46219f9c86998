package com.company.product.services.rts.rts.core.call;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.flr.FlrConstants;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Request to mount the disks of a backup savepoint through a recovery agent, for item recovery,
 * a disk mount or a malware scan.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class VirtualMountRequest extends AsyncSupportedRequest {

    private CommonConstants.HvType hvType;
    private String userSessionId;
    /**
     * Type and id of the backup object whose savepoint is mounted.
     */
    private ResourceConstants.TYPE type;
    private Long id;
    private Long spId;
    private Long spEncryptionPasswordId;
    private FlrConstants.APP_TYPE appType;
    private Boolean appScan;
    private List<String> originalDriveUuids;
    /**
     * True when the mount serves a malware scan rather than a user's recovery.
     */
    private boolean malwareScanSession;

    @Override
    public VirtualMountRequest setAsync(boolean async) {
        super.setAsync(async);
        return this;
    }
}
