package com.company.product.libs.vme.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.List;
import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
public class DataStoreDto {

    private Long id;
    private String name;
    private String type;
    private Boolean active;
    private Boolean online;
    private Long freeSpace;
    private Long storageSize;
    private Long refId;
    private String uniqueId;
    private List<RefDto> hosts;

    /** The ids of the hypervisor hosts that mount the datastore. */
    public List<Long> hostLocationIds() {
        List<Long> ids = new java.util.ArrayList<>();
        if (hosts != null) {
            for (RefDto host : hosts) {
                ids.add(host.getId());
            }
        }
        return ids;
    }

    @Override
    public String toString() {
        return "DataStoreDto{id=" + id + ", name='" + name + "', type='" + type + "', online=" + online + "}";
    }
}
