package com.company.product.services.backup.repository.call;

import com.company.product.services.backup.repository.dto.StorageStatisticDto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The storage of all repositories summed up.
 */
@Data
@Accessors(chain = true)
public class GetStorageStatisticResponse {
    private StorageStatisticDto storageStatistic;

    public GetStorageStatisticResponse(StorageStatisticDto storageStatistic) {
        this.storageStatistic = storageStatistic;
    }
}
