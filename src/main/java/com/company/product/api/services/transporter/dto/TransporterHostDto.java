package com.company.product.api.services.transporter.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class TransporterHostDto {

    public enum CERTIFICATE_STATUS {
    }

    public enum CHANGE_STATUS {
    }

    public enum DIRECT_CONNECT_STATUS {
    }

    public enum DIRECT_CONNECT_TYPE {
    }

    public enum LOGGING_LEVEL {
    }

    public enum STATUS {
    }

    public enum TYPE {
        PROXMOX, UNIVERSAL, VMWARE_IO_FILTER_DAEMON
    }
}
