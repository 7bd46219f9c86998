package com.company.product.api.services.job.summary;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class MappedItem {

    private String vid;
    private String subType;
    private DateTime lastSavepointTimestamp;
    private Integer savepointCount;
    private String localizedLastSavepointBackupType;
    private String name;
}
