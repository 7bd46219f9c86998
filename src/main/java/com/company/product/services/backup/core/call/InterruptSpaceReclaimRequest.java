package com.company.product.services.backup.core.call;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * Request to interrupt a running space reclaim of a repository.
 */
@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = false)
public class InterruptSpaceReclaimRequest extends AsyncSupportedRequest {
    private BackupRepository br;
    private String reason;
}
