package com.company.product.hypervisors.physical.discovery.core.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.company.product.api.plugin.features.transporter.call.CollectHostInfoResponse;
import com.company.product.hypervisors.physical.util.WindowsPlatformHelper;

/**
 * The host info a transporter answers, in the text form that a physical machine backup reads back: a host that was read is
 * available and complete with its disks, processors and memory; one that was not is unavailable.
 */
class HostInfoAnswerTest {

    @Test
    void aHostInfoAnswerReadsBackAsTheHostItDescribes() {
        CollectHostInfoResponse sent = new CollectHostInfoResponse().setOsName("Microsoft Windows").setOsVersion("10").setBiosId("KLZ8711D.86A")
            .setMemorySize(8192L);
        sent.getDisks().add(new CollectHostInfoResponse.Disk().setName("C").setSize(1024L).setBootRecordType("GPT"));
        sent.getCpus().add(new CollectHostInfoResponse.Cpu().setName("Core").setCoreCount(4));
        CollectHostInfoResponse read = WindowsPlatformHelper.parseHostInfoResponse(sent.toString(), message -> { });
        assertTrue(read.isAvailable());
        assertTrue(PhysicalMachineService.isFirmwareAndOsTypeComplete(read));
        assertEquals(List.of("C 1024 GPT", "Core 4", "8192 KLZ8711D.86A"), List.of(
            read.getDisks().getFirst().getName() + " " + read.getDisks().getFirst().getSize() + " " + read.getDisks().getFirst().getBootRecordType(),
            read.getCpus().getFirst().getName() + " " + read.getCpus().getFirst().getCoreCount(), read.getMemorySize() + " " + read.getBiosId()));
        assertFalse(new CollectHostInfoResponse("Cannot connect").isAvailable());
    }
}
