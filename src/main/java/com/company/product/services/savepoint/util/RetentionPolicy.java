package com.company.product.services.savepoint.util;

/**
 * Why a savepoint that would otherwise expire is kept.
 */
public enum RetentionPolicy {
    KeepOnlyFullSavePoint,
    ProtectedSavePoint,
    KeepImmutableCount,
    UsedByOtherJob
}
