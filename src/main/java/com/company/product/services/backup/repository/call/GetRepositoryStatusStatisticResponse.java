package com.company.product.services.backup.repository.call;

import com.company.product.services.backup.repository.dto.RepositoryStatusDto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * How many repositories there are, and how many are in each state.
 */
@Data
@Accessors(chain = true)
public class GetRepositoryStatusStatisticResponse {
    private int total;
    private RepositoryStatusDto repositoryStatus;

    public GetRepositoryStatusStatisticResponse(int total, RepositoryStatusDto repositoryStatus) {
        this.total = total;
        this.repositoryStatus = repositoryStatus;
    }
}
