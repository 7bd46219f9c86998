package com.company.product.services.savepoint.core.call;

import com.company.product.services.savepoint.core.model.Savepoint;
import java.util.Map;
import org.joda.time.DateTime;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class CalculateExpiredDateRequest {

    private Map<DateTime, Savepoint> savepointMap;

    private Boolean hasFullIncrementalSavepoint;

    private Integer days;

    private Integer weeks;

    private Integer months;

    private Integer years;
}
