package com.company.product.services.multitenancy.discovery.call;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class AssignRepositoriesResponse {
    private List<String> failedNewItems;
    private List<String> failedUnassignedItems;

    public boolean hasError() {
        return (failedNewItems != null && !failedNewItems.isEmpty()) || (failedUnassignedItems != null && !failedUnassignedItems.isEmpty());
    }
}
