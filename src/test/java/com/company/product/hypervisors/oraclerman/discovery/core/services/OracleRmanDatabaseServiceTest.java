package com.company.product.hypervisors.oraclerman.discovery.core.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.company.product.hypervisors.oraclerman.rman.dto.OracleRmanBackupInfo;

/**
 * The savepoints of an Oracle RMAN database are read from RMAN's list of backup sets, and a backup runs RMAN's backup command file
 * with its level and tag.
 */
class OracleRmanDatabaseServiceTest {

    @Test
    void theProductsBackupsOfTheListOfBackupSetsAreItsSavepoints() {
        String list = String.join("\n", "List of Backup Sets", "===================", "",
            "BS Key  Type LV Size       Device Type Elapsed Time Completion Time",
            "7      Incr 0  1.00G      DISK        00:00:05     2026-12-15 06:00:00",
            "        BP Key: 7   Status: AVAILABLE  Compressed: NO  Tag: NBR_A",
            "        Piece Name: /fra/o1_mf_nnnd0_7.bkp",
            "  File LV Type Ckp SCN    Ckp Time            Abs Fuz SCN Sparse Name",
            "  1    0  Incr 1000    2026-12-15 06:00:00              NO    /oradata/system01.dbf",
            "  2    0  Incr 1200    2026-12-15 06:00:02              NO    /oradata/users01.dbf",
            "BS Key  Type LV Size       Device Type Elapsed Time Completion Time",
            "8      Incr 1  1.00G      DISK        00:00:05     2026-12-15 07:00:00",
            "        BP Key: 8   Status: AVAILABLE  Compressed: NO  Tag: TAG20261215T070000",
            "        Piece Name: /fra/o1_mf_nnnd1_8.bkp",
            "  1    1  Incr 2000    2026-12-15 07:00:00              NO    /oradata/system01.dbf");
        Map<String, OracleRmanBackupInfo> backups = OracleRmanDatabaseService.toBackups(list);
        assertEquals(1, backups.size());
        OracleRmanBackupInfo backup = backups.get("NBR_A");
        assertEquals("/fra/o1_mf_nnnd0_7.bkp", backup.getBackupPiece());
        assertEquals(1200L, backup.getScn());
        assertEquals(2, backup.getScnTime().getSecondOfMinute());
        assertTrue(OracleRmanDatabaseService.toBackups("").isEmpty());
    }

    @Test
    void aBackupRunsTheBackupCommandFileWithItsLevelAndTag() {
        String command = OracleRmanDatabaseService.linuxCommand("ORCL", null, "rman target /", "BACKUP INCREMENTAL LEVEL &1 DATABASE TAG &2;",
            "backup-diff-incremental.rman USING 1 'NBR_B'");
        assertTrue(command.contains("cat > \"$NBR_DIR\"/backup-diff-incremental.rman <<'NBR_EOF'\nBACKUP INCREMENTAL LEVEL &1 DATABASE TAG &2;\nNBR_EOF\n"),
            command);
        assertTrue(command.contains("rman target / cmdFile=\"$NBR_DIR\"/backup-diff-incremental.rman USING 1 'NBR_B'\n"), command);
        assertTrue(OracleRmanDatabaseService.windowsCommand("ORCL", null, "rman target /", "LIST BACKUP OF DATABASE;", "list-savepoint.rman")
            .endsWith("> \"%TEMP%\\nbr_rman\\list-savepoint.rman\"&& rman target / cmdFile=\"%TEMP%\\nbr_rman\\list-savepoint.rman\""));
    }
}
