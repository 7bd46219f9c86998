package com.company.product.services.event.mining.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class CountHolder {

    private Long error = 0L;

    private Long info = 0L;

    private Long warning = 0L;
}
