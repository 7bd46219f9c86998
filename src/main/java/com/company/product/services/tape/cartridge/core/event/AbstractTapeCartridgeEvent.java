package com.company.product.services.tape.cartridge.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.interfaces.RelatedEntityAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

/**
 * Base for events about one tape cartridge. lParam holds the cartridge id and rParam the tape
 * cartridge type UUID; the related vid is the cartridge's.
 */
public abstract class AbstractTapeCartridgeEvent extends AbstractEvent implements ParameterAware, RelatedEntityAware {

    protected Long lParam;
    protected Long rParam;
    private String[] relatedVids;

    protected AbstractTapeCartridgeEvent(TapeCartridge tapeCartridge) {
        this.lParam = tapeCartridge.getId();
        this.rParam = ResourceConstants.TYPE.TAPE_CARTRIDGE.getTypeUuid();
        setRelatedVids(InventoryTypeService.toVid(tapeCartridge));
    }

    @Override
    public Long getLParam() {
        return lParam;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }

    @Override
    public String[] getRelatedVids() {
        return relatedVids;
    }

    @Override
    public void setRelatedVids(String... relatedVids) {
        this.relatedVids = relatedVids;
    }
}
