/*
 * Chainable Lombok parameter object that carries a host plus the manager's address, port and
 * credentials for removing VME deployment info.
 */
package com.company.product.hypervisors.vme.transporter.core.call;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = true)
@Getter
@Setter
@NoArgsConstructor
public class RemoveVmeDeploymentInfoRequest {
    private String host;
    private String managerHost;
    private int managerPort;
    private String managerUsername;
    private String managerPassword;
}
