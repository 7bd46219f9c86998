package com.company.product.services.storagesnapshot.call;

import lombok.Getter;

/**
 * Whether backups can be taken from storage snapshots for a job or one of its objects.
 */
@Getter
public class GetSupportedStorageSnapshotResponse {

    private final boolean supported;

    public GetSupportedStorageSnapshotResponse(boolean supported) {
        this.supported = supported;
    }
}
