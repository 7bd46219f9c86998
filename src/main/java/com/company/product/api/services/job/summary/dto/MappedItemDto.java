package com.company.product.api.services.job.summary.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.summary.MappedItem;

import java.util.Collection;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class MappedItemDto implements MappedItem {

    private String name;
    private String vid;
    private int selectedItemsCount;
    private int savepointCount;
    private ApiConstants.JOB_OBJECT_POWER_STATE powerState;
    private long sizeKb;
    private String localizedLastSavepointBackupType;
    private DateTime lastSavepointTimestamp;
    private DateTime savepointTimestamp;
    private long allocatedKb;
    private String parentVid;
    private String parentName;
    private String diName;
    private String diVid;
    private String subType;
    private Collection<String> storages;
    private Collection<String> networks;
    private String path;
    private String connectionType;
    private String hostnameOrIp;
    private int rpo;
    private long journalSize;
    private Integer detectedThreatCount;
}
