package com.company.product.services.savepoint.core.call;

import java.util.Map;
import java.util.Set;
import org.joda.time.DateTime;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class DetermineSurvivorsResponse {

    private Set<DateTime> survivors;

    private Map<DateTime, DateTime> expiredMap;

    private Set<DateTime> neverExpiredList;
}
