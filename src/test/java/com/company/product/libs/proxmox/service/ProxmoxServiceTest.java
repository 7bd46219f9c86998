package com.company.product.libs.proxmox.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.libs.LocalHttpsServer;
import com.company.product.libs.LocalHttpsServer.Answer;
import com.company.product.libs.proxmox.exception.AccessForbiddenException;
import com.company.product.libs.proxmox.exception.AuthInvalidException;
import com.company.product.libs.proxmox.exception.InvalidTargetHostException;
import com.company.product.libs.proxmox.exception.ProxmoxNotFoundException;
import com.company.product.libs.proxmox.model.GetNetworkRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigRequest;
import com.company.product.libs.proxmox.model.TaskResponse;
import com.company.product.libs.proxmox.model.VirtualDisk;
import com.company.product.libs.proxmox.model.VirtualMachineConfig;
import com.company.product.libs.proxmox.model.VirtualMachineRequest;
import com.company.product.libs.proxmox.model.VirtualNic;
import org.junit.jupiter.api.Test;

/**
 * The Proxmox VE client against a local stand-in of /api2/json: sign-in, VM config parsing and error mapping.
 */
class ProxmoxServiceTest {

    private static final String CONFIG = "{\"data\":{\"name\":\"web\",\"memory\":4096,\"smbios1\":\"uuid=abcd-1234,manufacturer=x\","
            + "\"scsi0\":\"local-lvm:vm-100-disk-0,size=32G\",\"ide2\":\"local:iso/x.iso,media=cdrom\","
            + "\"efidisk0\":\"local-lvm:vm-100-disk-1,size=528K\",\"scsihw\":\"virtio-scsi-pci\","
            + "\"net0\":\"virtio=BC:24:11:00:00:01,bridge=vmbr0,tag=5\"}}";

    private static Answer answer(LocalHttpsServer.Request r) {
        String uri = r.uri().replace("/api2/json", "");
        return switch (uri) {
            case "/access/ticket" -> new Answer(200, "{\"data\":{\"ticket\":\"T1\",\"CSRFPreventionToken\":\"C1\"}}");
            case "/nodes/pve1/qemu/100/config" -> new Answer(200, CONFIG);
            case "/nodes/pve1/qemu/100/status/current" -> new Answer(200, "{\"data\":{\"status\":\"running\"}}");
            case "/nodes/pve1/qemu/100/status/start" -> new Answer(200, "{\"data\":\"UPID:pve1:1\"}");
            case "/nodes/pve1/qemu/101/status/start" -> new Answer(500, "{\"message\":\"VM is locked (backup)\"}");
            case "/nodes/pve1/qemu/999/config" -> new Answer(500, "{\"message\":\"Configuration file 999.conf does not exist\"}");
            case "/nodes/pve1/network/vmbr9" -> new Answer(403, "{\"message\":\"Permission check failed\"}");
            case "/nodes/ghost/version" -> new Answer(500, "{\"message\":\"hostname lookup 'ghost' failed\"}");
            default -> new Answer(401, "{\"message\":\"invalid token\"}");
        };
    }

    @Test
    void tokenSignInAndVmConfigParsing() throws Exception {
        try (LocalHttpsServer server = new LocalHttpsServer(ProxmoxServiceTest::answer);
                ProxmoxService service = new ProxmoxService("127.0.0.1", server.port(), "root@pam!t=s", null)) {
            VirtualMachineConfig vm = service.getVirtualMachineConfig(new GetVirtualMachineConfigRequest("pve1", 100L)).getVmConfig();
            assertEquals("PVEAPIToken=root@pam!t=s", server.requests.get(0).header("Authorization"));
            assertEquals("web", vm.getName());
            assertEquals("running", vm.getStatus());
            assertEquals("abcd-1234", vm.getUuid());
            assertEquals(1, vm.getCores());
            assertEquals(3, vm.getDisks().size());
            VirtualDisk scsi0 = vm.getDisks().stream().filter(d -> d.getName().equals("scsi0")).findFirst().orElseThrow();
            assertEquals(32L * 1024 * 1024, scsi0.getSize());
            assertEquals("local-lvm:vm-100-disk-0", scsi0.getUuid());
            assertEquals(528L, vm.getDisks().stream().filter(d -> d.getName().equals("efidisk0")).findFirst().orElseThrow().getSize());
            VirtualDisk cdrom = vm.getDisks().stream().filter(d -> d.getName().equals("ide2")).findFirst().orElseThrow();
            assertEquals("cdrom", cdrom.getMedia());
            assertNull(cdrom.getSize());
            VirtualNic nic = vm.getNetworks().get(0);
            assertEquals("virtio", nic.getModel());
            assertEquals("BC:24:11:00:00:01", nic.getMac());
            assertEquals("vmbr0", nic.getBridge());
            assertEquals("5", nic.getTag());
        }
    }

    @Test
    void ticketSignInSendsTheCookieAndTheCsrfTokenOnWrites() throws Exception {
        try (LocalHttpsServer server = new LocalHttpsServer(ProxmoxServiceTest::answer);
                ProxmoxService service = new ProxmoxService("127.0.0.1", server.port(), "backup", "p&w", null)) {
            assertEquals("username=backup%40pam&password=p%26w", server.requests.get(0).body());
            TaskResponse started = service.powerOnVm(new VirtualMachineRequest("pve1", "100"));
            assertTrue(started.isSuccess());
            assertEquals("UPID:pve1:1", started.getUpId());
            assertEquals("PVEAuthCookie=T1", server.requests.get(1).header("Cookie"));
            assertEquals("C1", server.requests.get(1).header("CSRFPreventionToken"));
            TaskResponse locked = service.powerOnVm(new VirtualMachineRequest("pve1", "101"));
            assertFalse(locked.isSuccess());
            assertEquals("VM is locked (backup)", locked.getReason());
        }
    }

    @Test
    void errorAnswersMapToTheirExceptions() throws Exception {
        try (LocalHttpsServer server = new LocalHttpsServer(ProxmoxServiceTest::answer);
                ProxmoxService service = new ProxmoxService("127.0.0.1", server.port(), "bad", null)) {
            assertThrows(ProxmoxNotFoundException.class,
                    () -> service.getVirtualMachineConfig(new GetVirtualMachineConfigRequest("pve1", 999L)));
            assertThrows(AccessForbiddenException.class, () -> service.getNetwork(new GetNetworkRequest("pve1", "vmbr9")));
            assertThrows(InvalidTargetHostException.class, () -> service.getNodeVersion("ghost"));
            assertThrows(AuthInvalidException.class, service::getVersion);
        }
    }
}
