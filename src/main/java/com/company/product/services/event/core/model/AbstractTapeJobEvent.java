package com.company.product.services.event.core.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public abstract class AbstractTapeJobEvent {

    public enum ACTION {
        READ,
        WRITE
    }

    public enum TYPE {
        FAILED,
        OK,
        STARTED,
        STOPPED
    }

}
