package com.company.product.services.util.operation.call;

import java.util.List;

/**
 * Whether all operations asked to stop ended in time, and the names of those still running.
 */
public record StopAllResponse(boolean success, List<String> remainingOperationNames) {
}
