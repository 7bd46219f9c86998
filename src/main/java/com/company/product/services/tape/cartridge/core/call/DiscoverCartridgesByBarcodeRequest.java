package com.company.product.services.tape.cartridge.core.call;

import com.company.product.api.plugin.features.tape.library.call.GetLibraryInfoResponse;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;

/**
 * Request to match the cartridges a library reports, by barcode, with the known ones, locking
 * each container it works on under the given owner and reason.
 */
public class DiscoverCartridgesByBarcodeRequest {

    private final TapeLibrary library;
    private final GetLibraryInfoResponse physicalLibraryInfo;
    private final boolean useDesiredValues;
    private final LockOwner lockOwner;
    private final LockingConstants.LOCK_REASON lockReason;

    public DiscoverCartridgesByBarcodeRequest(TapeLibrary library, GetLibraryInfoResponse physicalLibraryInfo,
            boolean useDesiredValues, LockOwner lockOwner, LockingConstants.LOCK_REASON lockReason) {
        this.library = library;
        this.physicalLibraryInfo = physicalLibraryInfo;
        this.useDesiredValues = useDesiredValues;
        this.lockOwner = lockOwner;
        this.lockReason = lockReason;
    }

    public TapeLibrary getLibrary() {
        return library;
    }

    public GetLibraryInfoResponse getPhysicalLibraryInfo() {
        return physicalLibraryInfo;
    }

    public boolean isUseDesiredValues() {
        return useDesiredValues;
    }

    public LockOwner getLockOwner() {
        return lockOwner;
    }

    public LockingConstants.LOCK_REASON getLockReason() {
        return lockReason;
    }
}
