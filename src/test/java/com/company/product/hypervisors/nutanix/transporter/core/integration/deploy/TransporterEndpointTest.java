package com.company.product.hypervisors.nutanix.transporter.core.integration.deploy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.hypervisors.nutanix.transporter.core.integration.deploy.TransporterEndpointVerifier.OUTCOME;
import com.company.product.services.deploy.ssh.exception.InvalidCredentialsException;
import com.company.product.services.deploy.ssh.exception.TimeoutException;
import io.swagger.client.model.GetDtoAcropolisVMNicSpecDTO;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

/**
 * A deployed Nutanix transporter is followed to its address and proven to be the VM just created.
 */
class TransporterEndpointTest {

    private static GetDtoAcropolisVMNicSpecDTO nic(String mac, String ip, String... learned) {
        GetDtoAcropolisVMNicSpecDTO nic = new GetDtoAcropolisVMNicSpecDTO();
        nic.setMacAddress(mac);
        nic.setIpAddress(ip);
        nic.setIpAddresses(Arrays.asList(learned));
        return nic;
    }

    @Test
    void addressesArePrimaryFirstWithoutBlanksDuplicatesOrTheRecordedHost() {
        List<GetDtoAcropolisVMNicSpecDTO> nics = Arrays.asList(nic(" ", "10.0.0.5 ", "fe80::1", "10.0.0.6"), null,
                nic("50:6B:8D:00:00:01 ", "10.0.0.6", " "));
        assertEquals(List.of("10.0.0.5", "10.0.0.6", "fe80::1"), TransporterAddressFollower.reportedAddresses(nics));
        assertEquals("50:6B:8D:00:00:01", TransporterAddressFollower.primaryMacAddress(nics));
        assertNull(TransporterAddressFollower.primaryMacAddress(null));
        assertEquals(List.of("10.0.0.6", "fe80::1"),
                TransporterAddressFollower.candidates(" 10.0.0.5", List.of("10.0.0.5", "10.0.0.6", "", "fe80::1", "10.0.0.6")));
        assertTrue(TransporterAddressFollower.candidates("h", null).isEmpty());
    }

    @Test
    void theGuestMustReportTheExpectedMacInAnyNotation() {
        String output = "00:00:00:00:00:00\r\n50:6b:8d:00:00:01\n";
        assertTrue(TransporterEndpointVerifier.containsMacAddress(output, "50-6B-8D-00-00-01"));
        assertFalse(TransporterEndpointVerifier.containsMacAddress(output, "50:6b:8d:00:00:02"));
        assertFalse(TransporterEndpointVerifier.containsMacAddress(output, ""));
    }

    @Test
    void failuresAreClassifiedAndCancellationIsRethrown() throws Exception {
        assertEquals(OUTCOME.REFUSED, TransporterEndpointVerifier.classify(new InvalidCredentialsException("no")));
        assertEquals(OUTCOME.INCONCLUSIVE, TransporterEndpointVerifier.classify(new RuntimeException(new SocketTimeoutException())));
        assertThrows(InterruptedException.class, () -> TransporterEndpointVerifier.classify(
                new TimeoutException("h", 22, null, new InterruptedIOException(), false)));
        assertTrue(Thread.interrupted(), "the interrupt flag is restored");

        long inTwoSeconds = System.nanoTime() + TimeUnit.SECONDS.toNanos(2);
        assertEquals(2000, TransporterAddressFollower.probeTimeoutMs(System.nanoTime() + TimeUnit.SECONDS.toNanos(60)));
        assertTrue(TransporterEndpointVerifier.remainingBudgetMs(inTwoSeconds) > 1000);
        assertEquals(0, TransporterEndpointVerifier.remainingCommandTimeoutMs(System.nanoTime() - 1));
        assertEquals(1, TransporterEndpointVerifier.boundedCommandTimeoutMs(System.nanoTime() - 1, 30000));
    }
}
