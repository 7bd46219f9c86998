package com.company.product.libs.vme.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.List;
import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
public class NetworkDto {

    private Long id;
    private String name;
    private String cidr;
    private String status;
    private NetworkTypeDto type;
    private List<RefDto> hosts;

    /** The ids of the hypervisor hosts that carry the network. */
    public List<Long> hostLocationIds() {
        List<Long> ids = new java.util.ArrayList<>();
        if (hosts != null) {
            for (RefDto host : hosts) {
                ids.add(host.getId());
            }
        }
        return ids;
    }
}
