/*
 * Plain parameter holder for reaching a host: transporter host type, target OS, address, entrance
 * credentials, optional SSH port and a proxy transporter host, all filled through chained setters.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Setter
@Getter
@Accessors(chain = true)
public class DetectTransporterKeyOnHostRequest {
    public enum TARGET_OS {
        WINDOWS, LINUX, AIX;
    }
    private TransporterHost.TYPE type;
    private TARGET_OS targetOs;
    private String host;
    private EntranceCredentials entranceCredentials;
    /**
     * Boxed, so null when unset.
     */
    private Integer sshPort;

    private TransporterHost proxyTransporterHost;
    
    
}
