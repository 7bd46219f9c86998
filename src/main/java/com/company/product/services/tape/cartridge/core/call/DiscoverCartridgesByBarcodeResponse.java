package com.company.product.services.tape.cartridge.core.call;

import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

import java.util.List;

/**
 * The cartridges whose headers still have to be read after matching by barcode, in drives and
 * in slots.
 */
public class DiscoverCartridgesByBarcodeResponse {

    private final List<TapeCartridge> needDiscoveredDriveList;
    private final List<TapeCartridge> needDiscoveredSlotList;

    public DiscoverCartridgesByBarcodeResponse(List<TapeCartridge> needDiscoveredDriveList,
            List<TapeCartridge> needDiscoveredSlotList) {
        this.needDiscoveredDriveList = needDiscoveredDriveList;
        this.needDiscoveredSlotList = needDiscoveredSlotList;
    }

    public List<TapeCartridge> getNeedDiscoveredDriveList() {
        return needDiscoveredDriveList;
    }

    public List<TapeCartridge> getNeedDiscoveredSlotList() {
        return needDiscoveredSlotList;
    }

    /**
     * True when some cartridge, in a drive or a slot, still has to be read.
     */
    public boolean isNeedToDiscoverMore() {
        return !needDiscoveredDriveList.isEmpty() || !needDiscoveredSlotList.isEmpty();
    }
}
