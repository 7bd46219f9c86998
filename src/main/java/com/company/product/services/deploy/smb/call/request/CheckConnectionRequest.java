package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Checks that each host accepts an SMB connection with the account, through an optional proxy transporter.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CheckConnectionRequest {
    private List<String> hosts;
    private String username;
    private String password;
    private TransporterHostProxyInfoDto transporterHostProxyInfoDto;

    public CheckConnectionRequest(List<String> hosts, String username, String password, TransporterHostProxyInfoDto transporterHostProxyInfoDto) {
        this.hosts = hosts;
        this.username = username;
        this.password = password;
        this.transporterHostProxyInfoDto = transporterHostProxyInfoDto;
    }
}
