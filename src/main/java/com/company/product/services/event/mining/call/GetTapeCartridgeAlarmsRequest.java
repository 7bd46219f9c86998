package com.company.product.services.event.mining.call;

import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class GetTapeCartridgeAlarmsRequest {

    private TapeCartridge cartridge;

    private boolean skipDismissed;
}
