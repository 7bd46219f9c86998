package com.company.product.services.rts.rts.core.call;

import java.util.Collections;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * How mounting the disks of a savepoint ended: on success, the paths the volumes were mounted
 * at.
 */
@Getter
@Setter
@ToString(callSuper = true)
@Accessors(chain = true)
public class DiskMountResponse extends RecoveryResponse {

    private List<String> volumes = Collections.emptyList();

    public DiskMountResponse(List<String> volumes) {
        this.volumes = volumes;
    }

    public DiskMountResponse(boolean failed, String reason) {
        super(failed, reason);
    }
}
