package com.company.product.services.activity.core.integration;

import com.company.product.services.i18n.Lang;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Why the running activities are cleaned up: the product restarted, or a database was imported
 * (then the newest running system backup, which made that database, is known).
 */
@Getter
@RequiredArgsConstructor
public class ActivityCrashCleanupContext {

    private final boolean afterImport;
    private final Long newestRunningSelfBackupId;

    public String getCrashFailureMessage() {
        return Lang.get(afterImport ? "services.activity.crashed.after.import" : "services.activity.crashed.after.restart");
    }
}
