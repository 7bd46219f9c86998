package com.company.product.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.DisabledOnOs;
import org.junit.jupiter.api.condition.OS;

class OsUtilsTest {

    @Test
    @DisabledOnOs(OS.WINDOWS)
    void aCommandThatWritesToItsErrorStreamRunsToItsEnd() throws Exception {
        assertEquals("kept\n", OsUtils.execReadToString("sleep 1; echo dropped >&2; echo kept", false));
    }
}
