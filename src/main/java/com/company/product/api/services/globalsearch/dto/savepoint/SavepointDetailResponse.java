package com.company.product.api.services.globalsearch.dto.savepoint;

import com.company.product.api.services.backup.dto.BackupObjectDto;
import com.company.product.api.services.backup.dto.BackupRepositoryDto;
import com.company.product.api.services.job.management.dto.SavepointDto;
import com.company.product.api.services.tape.cartridge.dto.TapeCartridgeDto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SavepointDetailResponse {

    private SavepointDto savepoint;
    private BackupRepositoryDto backupRepository;
    private TapeCartridgeDto tapeCartridge;
    private BackupObjectDto backupObject;
}
