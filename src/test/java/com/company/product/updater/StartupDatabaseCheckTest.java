package com.company.product.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.updater.StartupDatabaseCheck.Verdict;
import com.company.product.updater.database.call.CheckCompatibleDatabaseResponse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartupDatabaseCheckTest {

    private static CheckCompatibleDatabaseResponse response(boolean empty, boolean changeSetApplied, boolean compatible) {
        return new CheckCompatibleDatabaseResponse().setEmptyDatabase(empty)
                .setProductConfigurationChangeSetApplied(changeSetApplied).setCompatible(compatible);
    }

    @Test
    void emptyEmbeddedDatabaseIsRefusedWhileKeyOrBackupsRemain() {
        CheckCompatibleDatabaseResponse empty = response(true, false, false);
        assertEquals(Verdict.PROCEED, StartupDatabaseCheck.decide(empty, false, false, true, true));
        assertEquals(Verdict.REFUSE_EMPTY_KEY_PRESENT, StartupDatabaseCheck.decide(empty, true, false, true, true));
        assertEquals(Verdict.REFUSE_EMPTY_BACKUPS_PRESENT, StartupDatabaseCheck.decide(empty, true, false, false, true));
        assertEquals(Verdict.PROCEED, StartupDatabaseCheck.decide(empty, true, false, false, false));
    }

    @Test
    void filledDatabaseFollowsItsCompatibility() {
        CheckCompatibleDatabaseResponse unverifiable = response(false, false, false);
        assertEquals(Verdict.REFUSE_INCOMPATIBLE, StartupDatabaseCheck.decide(unverifiable, false, false, false, false));
        assertEquals(Verdict.PROCEED_UNVERIFIABLE, StartupDatabaseCheck.decide(unverifiable, true, false, false, false));
        assertEquals(Verdict.PROCEED_UNVERIFIABLE, StartupDatabaseCheck.decide(unverifiable, false, true, false, false));
        assertEquals(Verdict.PROCEED, StartupDatabaseCheck.decide(response(false, true, true), false, false, true, true));
        assertEquals(Verdict.REFUSE_INCOMPATIBLE, StartupDatabaseCheck.decide(response(false, true, false), true, true, false, false));
    }

    @Test
    void onlyAutomaticAndScheduledBackupsOfTheSameFileCount(@TempDir Path dir) throws IOException {
        File database = dir.resolve("db.mv.db").toFile();
        assertFalse(StartupDatabaseCheck.hasDatabaseBackups(null));
        assertFalse(StartupDatabaseCheck.hasDatabaseBackups(new File("db.mv.db")));
        Files.createFile(dir.resolve("db.mv.db(copy)"));
        Files.createFile(dir.resolve("other.mv.db(autobackup_1).zip"));
        Files.createFile(dir.resolve("db.mv.db(autobackup_2).ZIP"));
        Files.createDirectory(dir.resolve("db.mv.db(scheduledbackup_dir)"));
        assertFalse(StartupDatabaseCheck.hasDatabaseBackups(database));
        Files.createFile(dir.resolve("db.mv.db(scheduledbackup_2024).zip"));
        assertTrue(StartupDatabaseCheck.hasDatabaseBackups(database));
    }
}
