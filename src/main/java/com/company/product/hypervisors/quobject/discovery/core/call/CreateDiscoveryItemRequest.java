package com.company.product.hypervisors.quobject.discovery.core.call;

import com.company.product.hypervisors.quobject.discovery.core.model.QuObjectDiscoveryItem;

import java.util.List;

import lombok.Generated;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = true)
@Setter(onMethod = @__(@Generated))
@Getter(onMethod = @__(@Generated))
public class CreateDiscoveryItemRequest {

    private String name;

    private String endpoint;

    private List<String> regions;

    private String accessKey;

    private String secretAccessKey;

    private String pinnedKey;

    private Boolean isAcceptNewCertificateAutomatically;

    private QuObjectDiscoveryItem discoveryItem;
}
