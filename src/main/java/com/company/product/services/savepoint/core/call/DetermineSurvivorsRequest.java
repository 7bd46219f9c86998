package com.company.product.services.savepoint.core.call;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.savepoint.core.model.Savepoint;
import java.util.Map;
import org.joda.time.DateTime;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class DetermineSurvivorsRequest {

    private Map<DateTime, Savepoint> candidates;

    private Boolean hasIncrementalSavepointType;

    private Integer maxSavepointCount;

    private Integer keepDayCount;

    private Integer keepMonthCount;

    private Integer keepWeekCount;

    private Integer keepYearCount;

    private Integer keepImmutableCount;

    private Identifiable targetItem;

    private Boolean backupToTape;

    private DateTime applyRetentionFrom;
}
