package com.company.product.api.services.globalsearch.dto.backup;

import com.company.product.api.services.backup.dto.BackupObjectDto;
import com.company.product.api.services.backup.dto.BackupRepositoryDto;
import com.company.product.api.services.globalsearch.dto.shared.JobItemDto;
import com.company.product.api.services.tape.cartridge.dto.TapeCartridgeDto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class BackupDetailResponse {

    private List<JobItemDto> jobs;
    private BackupObjectDto backupObject;
    private GlobalSearchBackupObjectDto gsBackupObject;
    private BackupRepositoryDto backupRepository;
    private TapeCartridgeDto tapeCartridge;
}
