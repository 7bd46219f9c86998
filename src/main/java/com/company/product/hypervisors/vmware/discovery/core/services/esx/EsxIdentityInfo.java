package com.company.product.hypervisors.vmware.discovery.core.services.esx;

import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The product version and API version an ESXi host reported in its about info, kept with the host.
 */
@Embeddable
@Getter
@Setter
@Accessors(chain = true)
public class EsxIdentityInfo {

    @Basic
    @Column(name = "Version")
    private String version;

    @Basic
    @Column(name = "ApiVersion")
    private String apiVersion;
}
