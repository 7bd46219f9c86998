/*
 * Keeps, in static concurrent collections, the Prism model that EmulatedApiClient2 reads and
 * changes: hosts and containers added by the register methods, VMs that are created, synthesized
 * on demand or removed, and a set of deleted uuids. Reads return the stored objects themselves, so
 * in-place changes such as a power-state update show up on the next read. Task reports are built
 * on request from the id alone and are never stored. All of this state is static, so every caller
 * in the JVM sees the same maps.
 */
package com.company.product.emulation.plugin.nutanix.util;

import com.company.product.services.util.version.VersionService;

import io.swagger.client.model.GetDtoAcropolisImageInfoDTO;
import io.swagger.client.model.GetDtoAcropolisVMDiskAddressDTO;
import io.swagger.client.model.GetDtoAcropolisVMNicSpecDTO;
import io.swagger.client.model.GetDtoApplianceConfigurationContainerDTO;
import io.swagger.client.model.GetDtoApplianceConfigurationNodeDTO;
import io.swagger.client.model.GetDtoErgonEntityIdDTO;
import io.swagger.client.model.GetDtoErgonTaskDTO;
import io.swagger.client.model.GetDtoUhuraVmConfigDTO;
import io.swagger.client.model.GetDtoUhuraVmDiskInfoDTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shared, mutable Prism state behind {@link EmulatedApiClient2}.
 *
 * <p>Hosts and storage containers are registered from outside; images are derived from the
 * registered containers. A vm missing from the map is synthesized on first access, and its disk
 * and nic data are a pure function of the vm uuid. Tasks are always reported SUCCEEDED, and
 * synthetic task ids carry the vm uuid they act on.
 */
public final class EmulatedPrismState {

    // Prefix of synthetic task ids; the rest of the id is the vm uuid.
    private static final String TASK_PREFIX = "emu-ntx-task-";
    /**
     * Bytes in one MB, 1,048,576; registerHost multiplies by it, so 8,192 MB becomes 8,589,934,592
     * bytes.
     */
    private static final long SIZE_MB = 1L << 20;
    /**
     * 20 shifted left by 30 bits is 21,474,836,480, which every image gets as its disk size.
     */
    private static final long IMAGE_DISK_SIZE = 20L << 30;
    private static final Map<String, GetDtoUhuraVmConfigDTO> VMS = new ConcurrentHashMap<>();
    /**
     * Holds the uuids passed to removeVm; this set is kept apart from VMS because vm() would
     * recreate a removed entry on its next call.
     */
    private static final Set<String> DELETED = ConcurrentHashMap.newKeySet();
    private static final Map<String, GetDtoApplianceConfigurationNodeDTO> HOSTS = new ConcurrentHashMap<>();
    private static final Map<String, GetDtoApplianceConfigurationContainerDTO> CONTAINERS = new ConcurrentHashMap<>();
    /**
     * Keys of the usage-stats map; each value is stored as a decimal string, so a capacity of 1000
     * becomes "1000".
     */
    private static final String STORAGE_CAPACITY_BYTES = "storage.user_capacity_bytes";
    private static final String STORAGE_FREE_BYTES = "storage.user_free_bytes";
    private static final String COMPRESSION_RATIO = "data_reduction.compression.saving_ratio_ppm";
    private static final String DEDUPLICATION_RATIO = "data_reduction.dedup.saving_ratio_ppm";
    /**
     * The same value, 2,000,000, is written under both ratio keys for every container, whatever
     * the compressed and deduplicated flags say.
     */
    private static final int EMULATED_SAVING_RATIO = 2 * 1_000_000;

    private EmulatedPrismState() {
    }

    public static void registerHost(String hostUuid,
                                    String clusterUuid,
                                    String name,
                                    String managementServer,
                                    String hypervisorType,
                                    String hypervisorFullName,
                                    Long numCpuCores,
                                    Long numCpuSockets,
                                    Long memorySizeMb) {
        GetDtoApplianceConfigurationNodeDTO host = new GetDtoApplianceConfigurationNodeDTO();
        host.setUuid(hostUuid);
        host.setClusterUuid(clusterUuid);
        host.setName(name);
        host.setManagementServerName(managementServer);
        host.setHypervisorType(hypervisorType);
        host.setHypervisorFullName(hypervisorFullName);
        host.setHostInMaintenanceMode(false);
        host.setNumCpuCores(numCpuCores);
        host.setNumCpuSockets(numCpuSockets);
        // A null size stays null rather than becoming 0; registering again under the same uuid
        // replaces the earlier host.
        host.setMemoryCapacityInBytes(memorySizeMb == null ? null : memorySizeMb * SIZE_MB);
        HOSTS.put(hostUuid, host);
    }

    public static GetDtoApplianceConfigurationNodeDTO host(String uuid) {
        return HOSTS.get(uuid);
    }

    public static void registerContainer(String containerUuid,
                                         String clusterUuid,
                                         String name,
                                         long capacity,
                                         long freeSpace,
                                         Boolean compressed,
                                         Boolean deduplicated) {
        // A null uuid is dropped without effect, because ConcurrentHashMap rejects null keys and
        // the put below would throw.
        if (containerUuid == null) {
            return;
        }
        Map<String, String> usageStats = new HashMap<>();
        usageStats.put(STORAGE_CAPACITY_BYTES, String.valueOf(capacity));
        usageStats.put(STORAGE_FREE_BYTES, String.valueOf(freeSpace));
        usageStats.put(COMPRESSION_RATIO, String.valueOf(EMULATED_SAVING_RATIO));
        usageStats.put(DEDUPLICATION_RATIO, String.valueOf(EMULATED_SAVING_RATIO));
        GetDtoApplianceConfigurationContainerDTO container = new GetDtoApplianceConfigurationContainerDTO();
        container.setStorageContainerUuid(containerUuid);
        container.setClusterUuid(clusterUuid);
        container.setName(name);
        container.setMaxCapacity(capacity);
        container.setUsageStats(usageStats);
        // Only Boolean.TRUE enables compression and null counts as false; the same rule chooses
        // POST_PROCESS over NONE for dedup.
        container.setCompressionEnabled(Boolean.TRUE.equals(compressed));
        container.setOnDiskDedup(Boolean.TRUE.equals(deduplicated)
                ? GetDtoApplianceConfigurationContainerDTO.OnDiskDedupEnum.POST_PROCESS
                : GetDtoApplianceConfigurationContainerDTO.OnDiskDedupEnum.NONE);
        container.setIsNutanixManaged(false);
        CONTAINERS.put(containerUuid, container);
    }

    public static GetDtoApplianceConfigurationContainerDTO container(String uuid) {
        return CONTAINERS.get(uuid);
    }

    // One image per registered container; the annotation carries the product version and image checksum.
    public static List<GetDtoAcropolisImageInfoDTO> images() {
        // The version is read on every call, so the annotation follows the current product
        // version.
        String version = VersionService.getProductVersion().getShortVersion();
        List<GetDtoAcropolisImageInfoDTO> images = new ArrayList<>(CONTAINERS.size());
        // Concurrent-map key order is not registration order, so the images come in no fixed
        // sequence; ids derive from the container uuid, so container c1 gives image emu-ntx-img-c1
        // and disk emu-ntx-imgdisk-c1.
        for (String containerUuid : CONTAINERS.keySet()) {
            GetDtoAcropolisImageInfoDTO image = new GetDtoAcropolisImageInfoDTO();
            image.setUuid("emu-ntx-img-" + containerUuid);
            image.setName("emu-ntx-transporter-image");
            image.setVmDiskId("emu-ntx-imgdisk-" + containerUuid);
            image.setVmDiskSize(IMAGE_DISK_SIZE);
            image.setStorageContainerUuid(containerUuid);
            image.setAnnotation("{\"version\":\"" + version + "\",\"imageChecksum\":\"emulated\"}");
            images.add(image);
        }
        return images;
    }

    public static GetDtoUhuraVmConfigDTO vm(String uuid) {
        // computeIfAbsent synthesizes and stores a VM for an unknown uuid atomically, so
        // concurrent first reads share one object; the deleted set is not consulted here.
        return VMS.computeIfAbsent(uuid, EmulatedPrismState::synthesize);
    }

    public static boolean isDeleted(String uuid) {
        return DELETED.contains(uuid);
    }

    public static String createVm(String name, Long memoryMb, Integer numVcpus, Integer numCoresPerVcpu) {
        // Because the uuid already carries a prefix, the synthesized default name reads
        // emu-ntx-emu-ntx-vm-… unless a name is given.
        String uuid = "emu-ntx-vm-" + UUID.randomUUID();
        GetDtoUhuraVmConfigDTO vm = synthesize(uuid);
        if (name != null) {
            vm.setName(name);
        }
        if (memoryMb != null) {
            vm.setMemoryMb(memoryMb);
        }
        if (numVcpus != null) {
            vm.setNumVcpus(numVcpus);
        }
        if (numCoresPerVcpu != null) {
            vm.setNumCoresPerVcpu(numCoresPerVcpu);
        }
        // Clears any deleted mark before storing, so reads through EmulatedApiClient2 see the new
        // entry.
        DELETED.remove(uuid);
        VMS.put(uuid, vm);
        return uuid;
    }

    public static void removeVm(String uuid) {
        VMS.remove(uuid);
        // The uuid is added to DELETED even if it was never in VMS, so removing an unknown VM
        // still makes later reads through the client fail.
        DELETED.add(uuid);
    }

    public static void setPowerState(String uuid, GetDtoUhuraVmConfigDTO.PowerStateEnum powerState) {
        // Goes through vm(), so an unknown uuid is first synthesized and stored, then changed.
        vm(uuid).setPowerState(powerState);
    }

    public static String taskFor(String vmUuid) {
        // taskFor and task form a round trip: task strips this prefix to recover the VM uuid as
        // the entity id.
        return TASK_PREFIX + vmUuid;
    }

    public static GetDtoErgonTaskDTO task(String taskUuid) {
        GetDtoErgonEntityIdDTO entity = new GetDtoErgonEntityIdDTO();
        // An id without the prefix is reported with itself as the entity id.
        entity.setEntityId(taskUuid.startsWith(TASK_PREFIX) ? taskUuid.substring(TASK_PREFIX.length()) : taskUuid);
        List<GetDtoErgonEntityIdDTO> entities = new ArrayList<>();
        entities.add(entity);
        GetDtoErgonTaskDTO task = new GetDtoErgonTaskDTO();
        task.setUuid(taskUuid);
        task.setProgressStatus(GetDtoErgonTaskDTO.ProgressStatusEnum.SUCCEEDED);
        // A single lookup already shows the task as finished at 100 percent.
        task.setPercentageComplete(100);
        task.setEntityList(entities);
        return task;
    }

    private static GetDtoUhuraVmConfigDTO synthesize(String uuid) {
        GetDtoAcropolisVMDiskAddressDTO diskAddress = new GetDtoAcropolisVMDiskAddressDTO();
        diskAddress.setVmdiskUuid(uuid + "-disk0");
        diskAddress.setDiskLabel("scsi.0");
        GetDtoUhuraVmDiskInfoDTO disk = new GetDtoUhuraVmDiskInfoDTO();
        disk.setDiskAddress(diskAddress);
        // 80 × 1,048,576 gives 83,886,080 as the size of the single disk.
        disk.setSize(80 * SIZE_MB);

        List<GetDtoUhuraVmDiskInfoDTO> disks = new ArrayList<>();
        disks.add(disk);
        GetDtoAcropolisVMNicSpecDTO nic = new GetDtoAcropolisVMNicSpecDTO();
        nic.setMacAddress(syntheticMac(uuid));
        nic.setModel("VIRTIO");
        nic.setIpAddress(syntheticIp(uuid));
        nic.setIpAddresses(Collections.singletonList(syntheticIp(uuid)));

        List<GetDtoAcropolisVMNicSpecDTO> nics = new ArrayList<>();
        nics.add(nic);
        GetDtoUhuraVmConfigDTO vm = new GetDtoUhuraVmConfigDTO();
        vm.setUuid(uuid);
        vm.setName("emu-ntx-" + uuid);
        vm.setPowerState(GetDtoUhuraVmConfigDTO.PowerStateEnum.ON);
        // Defaults are 4,096 MB of memory, one vCPU with two cores, and power ON; createVm may
        // override the memory, vCPU and core values.
        vm.setMemoryMb(4 * 1024L);
        vm.setNumVcpus(1);
        vm.setNumCoresPerVcpu(2);
        vm.setGuestDriverVersion("emulated");
        vm.setVmNics(nics);
        vm.setVmDiskInfo(disks);
        return vm;
    }

    private static String syntheticMac(String uuid) {
        // String.hashCode is fixed for a given string, so a uuid always gets the same MAC and IP,
        // while distinct uuids may share them.
        int hash = uuid.hashCode();
        // The four hash bytes fill the last four octets from high to low, so hash 0x0A0B0C0D gives
        // 02:00:0a:0b:0c:0d; >>> and & 0xff keep each octet in 0–255 even for a negative hash.
        return String.format("02:00:%02x:%02x:%02x:%02x",
                (hash >>> 24) & 0xff, (hash >>> 16) & 0xff, (hash >>> 8) & 0xff, hash & 0xff);
    }

    private static String syntheticIp(String uuid) {
        int hash = uuid.hashCode();
        // The third octet is hash bits 8–15 (0–255); the last is 1 plus the low byte mod 254,
        // which lies in 1–254, so low byte 0 gives 1, 253 gives 254 and 255 gives 2.
        return "172.30." + ((hash >>> 8) & 0xff) + "." + (1 + ((hash & 0xff) % 254));
    }
}
