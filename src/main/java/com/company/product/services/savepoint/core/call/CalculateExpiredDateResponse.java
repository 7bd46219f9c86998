package com.company.product.services.savepoint.core.call;

import java.util.Map;
import org.joda.time.DateTime;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class CalculateExpiredDateResponse {

    private Map<DateTime, DateTime> expiredMap;
}
