package com.company.product.services.backup.volume.call;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The outcome of a repository resize: whether it succeeded, whether a volume is left down, and why it failed.
 */
@Data
@Accessors(chain = true)
public class ResizeRepositoryResponse {
    private boolean success;
    private boolean volumeDown;
    private String reason;
}
