package com.company.product.services.savepoint.core.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class Disk {

    public enum CONTROLLER_TYPE {
        
    }

    public enum TYPE {
        
    }

    private String identifier;

    private Long capacityInKb;

    private Savepoint savepoint;

    private String name;

    private String storageVid;

    private String diskIdentifier;

    private Boolean nakivoManaged;

    private String id;

    private Disk.TYPE type;

    private Long size;

    private String bootRecordType;

    private String controllerType;

    private Boolean cluster;

    private Boolean isBoot;

    private Integer sectorSize;

    private String status;

    private Boolean csv;

    private Boolean isRoot;

    private String storagePath;
}
