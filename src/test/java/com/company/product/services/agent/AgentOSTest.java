package com.company.product.services.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The agent is installed only on the operating systems that AgentOS accepts from the host's probe output.
 */
class AgentOSTest {

    private static boolean supported(String probe) {
        AgentOS os = new AgentOS(probe);
        return os.getName().isValidOs(os);
    }

    @Test
    void parsesTheProbeOutput() {
        AgentOS os = new AgentOS("linux::ubuntu::22.04.3::x86_64::jammy::5.15");
        assertEquals(AgentOS.KERNEL.LINUX, os.getKernel());
        assertEquals(AgentOS.NAME.UBUNTU, os.getName());
        assertEquals(22, os.getVersionMajor());
        assertEquals(4, os.getVersionMinor());
        assertEquals("jammy", os.getPseudoname());
    }

    @Test
    void acceptsSupportedVersionsOnly() {
        assertTrue(supported("linux::ubuntu::24.04::x86_64"));
        assertFalse(supported("linux::ubuntu::14.04::x86_64"));
        assertTrue(supported("linux::oracle linux server::9.3::x86_64"));
        assertTrue(supported("aix::aix::7.2::64"));
        assertFalse(supported("aix::aix::6.1::64"));
    }

    @Test
    void rejectsThirtyTwoBitAndUnknownSystems() {
        assertFalse(supported("linux::centos::7.9::i686"));
        assertTrue(supported("linux::centos::7.9::x86_64"));
        assertFalse(supported("linux::gentoo::2.14::x86_64"));
        assertFalse(supported(null));
    }

    @Test
    void suseTwelveNeedsAServicePack() {
        assertTrue(supported("linux::suse::12.4::x86_64::sp4"));
        assertFalse(supported("linux::suse::12.1::x86_64::sp1"));
        assertTrue(supported("linux::suse::15.5::x86_64"));
    }
}
