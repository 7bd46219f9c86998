package com.company.product.services.savepoint.core.dto;

import org.joda.time.DateTime;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ConsumedSavepointInfo {

    private DateTime created;
}
