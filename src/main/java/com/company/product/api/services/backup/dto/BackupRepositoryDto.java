package com.company.product.api.services.backup.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class BackupRepositoryDto {

    public enum ACTION {
        ADD, DELETE
    }

    public enum AZURE_ACCESS_TIER {
    }

    public enum AZURE_BLOB_TYPE {
        BLOCK_BLOB, PAGE_BLOB
    }

    public enum CHANGE_STATUS {
    }

    public enum CONNECTION_TYPE {
        IP
    }

    public enum DATA_STORAGE_TYPE {
        FOREVER_INCREMENTAL, INCREMENTAL_WITH_FULL_BACKUPS, SAAS_REPOSITORY
    }

    public enum DEVICE_TYPE {
        HPE
    }

    public enum FEDERATED_REPOSITORY_STATE {
    }

    public enum REPOSITORY_TYPE {
        FI_JOB_FEDERATED, NORMAL
    }

    public enum S3_STORAGE_CLASS {
    }

    public enum STATUS {
    }

    public enum TYPE {
        AMAZON_EBS, AMAZON_S3, AZURE_BLOB, BACKBLAZE, DEDUPLICATION_APPLIANCE, FEDERATED, LOCAL, NFS_SHARE, QUOBJECT, S3_COMPATIBLE, SAAS, SHARE, WASABI
    }
}
