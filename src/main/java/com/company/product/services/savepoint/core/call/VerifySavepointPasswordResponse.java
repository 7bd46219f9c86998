package com.company.product.services.savepoint.core.call;

import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.services.savepoint.core.model.Savepoint;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * The savepoints the password does not open, and the encryption info derived for the others, by
 * savepoint id.
 */
@Getter
@RequiredArgsConstructor
public class VerifySavepointPasswordResponse {

    private final List<Savepoint> mismatched;
    private final Map<Long, BackupEncryptionInfo> derived;
}
