package com.company.product.services.savepoint.core.call;

import com.company.product.services.savepoint.core.model.Savepoint;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SavepointSelectionResponse {

    private Boolean latestSavepointForced;

    private Savepoint savepoint;
}
