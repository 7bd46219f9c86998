package com.company.product.hypervisors.proxmox.job.run;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.context.ApplicationContext;

import com.company.product.api.constants.ApiConstants.CREDENTIAL_TYPE;
import com.company.product.api.constants.ApiConstants.RECOVERY_SESSION_STATE;
import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.bootstrap.RunningProduct;
import com.company.product.constants.CommonConstants.HvType;
import com.company.product.constants.ResourceConstants.TYPE;
import com.company.product.emulation.flr.FlrEmulatedSession;
import com.company.product.emulation.plugin.universal.transporter.UniversalTransporterServiceEmulator;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.flr.FlrConstants.APP_TYPE;
import com.company.product.services.flr.core.ItemRecoveryService;
import com.company.product.services.flr.core.call.CloseRequest;
import com.company.product.services.flr.core.call.OpenRequest;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.rts.rts.core.RtsItemRecoveryService;
import com.company.product.services.rts.rts.core.call.CreateAgentRequest;
import com.company.product.services.rts.util.SessionInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * Recovery from the backup of {@link ProxmoxBackup}: sessions open on a recovery point of a backed-up VM, and the ransomware scan
 * configuration answers whether its recovery points can be scanned.
 */
@ExtendWith(ProxmoxBackup.Removal.class)
class ProxmoxBackupRecoveryJobTest {

    @Test
    void opensADiskMountSessionOnARecoveryPoint() throws Exception {
        ProxmoxBackup backup = ProxmoxBackup.made();
        HttpClient session = RunningProduct.admin();
        String opened = call(session, "DiskMountRecoveryManagement", "createSession", "[{\"hvType\":\"PROXMOX\",\"type\":\"BACKUP_OBJECT\",\"id\":"
            + backup.backupObjectIds.get(0) + ",\"spId\":" + backup.recoveryPointIds.get(0) + "}]");
        Matcher uuid = Pattern.compile("\"sessionUuid\":\"([^\"]+)\"").matcher(opened);
        assertTrue(uuid.find(), opened);
        String state = "";
        for (int i = 0; i < 60 && !state.contains("\"state\":\"ACTIVE\""); i++) {
            Thread.sleep(1000);
            state = call(session, "DiskMountRecoveryManagement", "getState", "[\"" + uuid.group(1) + "\"]");
        }
        assertTrue(state.contains("\"state\":\"ACTIVE\""), state);
        assertTrue(call(session, "RtsItemRecoveryManagement", "listSessions", "[]").contains(uuid.group(1)));
        call(session, "DiskMountRecoveryManagement", "closeSession", "[\"" + uuid.group(1) + "\"]");
        assertClosed(session, uuid.group(1));
    }

    /**
     * The facade that opens item recovery sessions is licensed: the service below it opens the session, which the router lists; the
     * router lists the partition of the emulated disk and the files of a folder in it, and a search finds a file by a part of its name
     * and nothing by a name that no file holds; the result of an operation that the session does not hold is refused as empty.
     */
    @Test
    void opensAnItemRecoverySessionOnARecoveryPoint() throws Exception {
        ProxmoxBackup backup = ProxmoxBackup.made();
        ApplicationContext context = RunningProduct.context();
        ItemRecoveryService recovery = context.getBean(ItemRecoveryService.class);
        List<Object> seen = new ArrayList<>();
        context.getBean(RunAsService.class).runAs(() -> {
            String uuid = recovery.createSession(new OpenRequest().setHvType(HvType.PROXMOX).setType(TYPE.BACKUP_OBJECT)
                .setId(backup.backupObjectIds.get(0)).setSpId(backup.recoveryPointIds.get(0)).setOlrSupport(false)).getSessionUuid();
            for (int i = 0; i < 60 && recovery.getState(uuid).getState() != RECOVERY_SESSION_STATE.ACTIVE; i++) {
                Thread.sleep(1000);
            }
            seen.add(recovery.getState(uuid).getState());
            seen.add(recovery.listSessions().stream().map(SessionInfo::getUuid).anyMatch(uuid::equals));
            String listed = call(RunningProduct.admin(), "ItemRecoveryManagement", "list", "[\"" + uuid + "\",\"/\",\"NORMAL\",\"FS_ROOT\",0,100,\"FILE_SYSTEM_TREE\"]");
            seen.add(listed.contains("\"nodes\":[{\"uuid\":\"C\"") ? true : listed);
            String folder = call(RunningProduct.admin(), "ItemRecoveryManagement", "list", "[\"" + uuid + "\",\"/C/test folder 1\",\"NORMAL\","
                + "\"NORMAL\",0,100,\"FILE_SYSTEM_TREE\"]");
            seen.add(folder.contains("\"name\":\"notes.txt\"") && folder.contains("\"name\":\"report.txt\"") ? true : folder);
            seen.add(search(uuid, "port") + search(uuid, "absent"));
            String absent = call(RunningProduct.admin(), "ItemRecoveryManagement", "getExtendedInfoResult", "[\"" + uuid + "\",\"absent\"]");
            seen.add(absent.contains("The operation returned nothing") ? true : absent);
            recovery.closeSession((CloseRequest) new CloseRequest().setSessionUuid(uuid).setForce(true).setAsync(false));
        }, BasicAccountInfo.createMasterSystem());
        assertEquals(List.of(RECOVERY_SESSION_STATE.ACTIVE, true, true, true, "[report.txt][]", true), seen);
    }

    /** The names that a search of the whole session for the term finds, through the router. */
    private static String search(String uuid, String term) throws Exception {
        HttpClient session = RunningProduct.admin();
        Matcher operation = Pattern.compile("\"result\":\"([^\"]+)\"").matcher(call(session, "ItemRecoveryManagement", "search", "[{\"sessionUuid\":\""
            + uuid + "\",\"path\":\"/\",\"viewType\":\"HARD_DRIVES_PARTITIONS\",\"filter\":{\"criteria\":[{\"value\":\"" + term + "\"}]}}]"));
        assertTrue(operation.find());
        String found = call(session, "ItemRecoveryManagement", "getListResult", "[\"" + uuid + "\",\"" + operation.group(1) + "\",\"NORMAL\",0,100,"
            + "\"HARD_DRIVES_PARTITIONS\"]");
        return Pattern.compile("\"name\":\"([^\"]+)\"").matcher(found).results().map(name -> name.group(1)).toList().toString();
    }

    /**
     * Items of a session come down through the router, as the browser asks for them: a folder and a file of another folder as one ZIP
     * that holds the files of both, and a single file as it is.
     */
    @Test
    void downloadsItemsOfASession() throws Exception {
        String uuid = openSession(ProxmoxBackup.made(), false);
        try {
            assertEquals(Map.of("report.txt", "Quarterly report", "test folder 2/data.csv", "id,name\n1,test\n"),
                unzip(download(uuid, true, "/Hard disk 1/p1/test folder 1/report.txt", "/Hard disk 1/p1/test folder 2")));
            assertEquals("Meeting notes", new String(download(uuid, false, "/Hard disk 1/p1/test folder 1/notes.txt"), StandardCharsets.UTF_8));
        } finally {
            call(RunningProduct.admin(), "ItemRecoveryManagement", "closeSession", "[\"" + uuid + "\",true]");
            assertGone(RunningProduct.admin(), uuid);
        }
    }

    private static byte[] download(String uuid, boolean pack, String... paths) throws Exception {
        String data = "[{\"sessionUuid\":\"" + uuid + "\",\"paths\":[\"" + String.join("\",\"", paths) + "\"],\"pack\":" + pack
            + ",\"clientTimeOffsetToUtc\":0,\"viewType\":\"HARD_DRIVES_PARTITIONS\"}]";
        return RunningProduct.admin().send(HttpRequest.newBuilder(RunningProduct.uri("/c/router")).header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString("{\"action\":\"ItemRecoveryManagement\",\"method\":\"download\",\"data\":" + data
                + ",\"type\":\"rpc\",\"tid\":1}")).build(), HttpResponse.BodyHandlers.ofByteArray()).body();
    }

    /**
     * An export to an NFS share through the router writes the ZIP of a file and a folder into the folder that stands for the share, and
     * closes its session itself: the next session on the recovery point opens.
     */
    @Test
    void exportsItemsToAShareAndClosesItsSession() throws Exception {
        ProxmoxBackup backup = ProxmoxBackup.made();
        HttpClient session = RunningProduct.admin();
        String uuid = openSession(backup, false);
        String share = "nfs.example:/exports/flr-" + System.currentTimeMillis();
        call(session, "ItemRecoveryManagement", "exportToNfsShare", "[{\"sessionUuid\":\"" + uuid + "\",\"paths\":[\"/Hard disk 1/p1/test folder 1/report.txt\","
            + "\"/Hard disk 1/p1/test folder 2\"],\"path\":\"" + share + "\",\"clientTimeOffsetToUtc\":0,\"boVid\":\"BACKUP_OBJECT-" + backup.backupObjectIds.get(0)
            + "\",\"viewType\":\"HARD_DRIVES_PARTITIONS\"}]");
        assertGone(session, uuid);
        try (Stream<Path> written = Files.list(FlrEmulatedSession.shareFolder(share))) {
            assertEquals(List.of(Map.of("report.txt", "Quarterly report", "test folder 2/data.csv", "id,name\n1,test\n")),
                written.map(zip -> unzip(zip)).toList());
        }
        String next = openSession(backup, false);
        assertTrue(call(session, "ItemRecoveryManagement", "getState", "[\"" + next + "\"]").contains("\"state\":\"ACTIVE\""));
        call(session, "ItemRecoveryManagement", "closeSession", "[\"" + next + "\",true]");
        assertGone(session, next);
    }

    /**
     * A session opened for object-level recovery stays open after an export to a share, and a second export from it runs as well: each
     * writes the ZIP of its file into the folder that stands for its share.
     */
    @Test
    void exportsTwiceFromAnObjectLevelSession() throws Exception {
        ProxmoxBackup backup = ProxmoxBackup.made();
        HttpClient session = RunningProduct.admin();
        String uuid = openSession(backup, true);
        try {
            List<Map<String, String>> written = new ArrayList<>();
            for (String file : new String[] { "test folder 1/report.txt", "test folder 2/data.csv" }) {
                String share = "nfs.example:/exports/olr-" + System.nanoTime();
                call(session, "ItemRecoveryManagement", "exportToNfsShare", "[{\"sessionUuid\":\"" + uuid + "\",\"paths\":[\"/Hard disk 1/p1/" + file + "\"],"
                    + "\"path\":\"" + share + "\",\"clientTimeOffsetToUtc\":0,\"boVid\":\"BACKUP_OBJECT-" + backup.backupObjectIds.get(0)
                    + "\",\"viewType\":\"HARD_DRIVES_PARTITIONS\"}]");
                Path folder = FlrEmulatedSession.shareFolder(share);
                for (int i = 0; i < 60 && !Files.isDirectory(folder); i++) {
                    Thread.sleep(1000);
                }
                Thread.sleep(1000);
                try (Stream<Path> zips = Files.list(folder)) {
                    zips.map(zip -> unzip(zip)).forEach(written::add);
                }
            }
            assertEquals(List.of(Map.of("report.txt", "Quarterly report"), Map.of("data.csv", "id,name\n1,test\n")), written);
        } finally {
            call(session, "ItemRecoveryManagement", "closeSession", "[\"" + uuid + "\",true]");
            assertGone(session, uuid);
        }
    }

    /** The uuid of an item recovery session on the first recovery point of the backup, once it is active or after a minute. */
    private static String openSession(ProxmoxBackup backup, boolean olrSupport) throws Exception {
        ApplicationContext context = RunningProduct.context();
        ItemRecoveryService recovery = context.getBean(ItemRecoveryService.class);
        List<String> uuid = new ArrayList<>();
        context.getBean(RunAsService.class).runAs(() -> {
            uuid.add(recovery.createSession(new OpenRequest().setHvType(HvType.PROXMOX).setType(TYPE.BACKUP_OBJECT)
                .setId(backup.backupObjectIds.get(0)).setSpId(backup.recoveryPointIds.get(0)).setOlrSupport(olrSupport)).getSessionUuid());
            for (int i = 0; i < 60 && recovery.getState(uuid.get(0)).getState() != RECOVERY_SESSION_STATE.ACTIVE; i++) {
                Thread.sleep(1000);
            }
        }, BasicAccountInfo.createMasterSystem());
        return uuid.get(0);
    }

    /** The text of each file of the ZIP (the bytes, or the file holding them), by its name. */
    private static Map<String, String> unzip(Object zip) {
        Map<String, String> files = new TreeMap<>();
        try (ZipInputStream in = new ZipInputStream(zip instanceof Path file ? Files.newInputStream(file) : new ByteArrayInputStream((byte[]) zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                files.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return files;
    }

    /**
     * An object-level session of each application type scans the recovery point for its database: after a listing of the file systems'
     * root, the router lists that database, opens it and lists its items with their types (the codes of FlrConstants: an Active Directory
     * user 18, a group 17), and a search inside it finds the item whose name holds the term, not the other, which downloads and previews
     * as its body.
     */
    @Test
    void opensTheApplicationDatabaseOfAnObjectLevelSession() throws Exception {
        ProxmoxBackup backup = ProxmoxBackup.made();
        ApplicationContext context = RunningProduct.context();
        ItemRecoveryService recovery = context.getBean(ItemRecoveryService.class);
        HttpClient router = RunningProduct.admin();
        List<String> seen = new ArrayList<>();
        for (String[] app : new String[][] { { "EXCHANGE", "5.1", "5.2", "Shared" }, { "MS_AD", "18.0", "17.0", "Staff" }, { "MS_SQL", "50.0", "51.0", "Orders" } }) {
            context.getBean(RunAsService.class).runAs(() -> {
                String uuid = recovery.createSession(new OpenRequest().setHvType(HvType.PROXMOX).setType(TYPE.BACKUP_OBJECT).setId(backup.backupObjectIds.get(0))
                    .setSpId(backup.recoveryPointIds.get(0)).setOlrSupport(true).setAppScan(true).setApplicationType(APP_TYPE.valueOf(app[0]))).getSessionUuid();
                for (int i = 0; i < 60 && recovery.getState(uuid).getState() != RECOVERY_SESSION_STATE.ACTIVE; i++) {
                    Thread.sleep(1000);
                }
                call(router, "ItemRecoveryManagement", "list", "[\"" + uuid + "\",\"/\",\"NORMAL\",\"FS_ROOT\",0,100,\"HARD_DRIVES_PARTITIONS\"]");
                String root = call(router, "ItemRecoveryManagement", "list", "[\"" + uuid + "\",\"/\",\"NORMAL\",\"APP_ROOT\",0,100,\"HARD_DRIVES_PARTITIONS\"]");
                Matcher database = Pattern.compile("\"uuid\":\"([^\"]+)\"").matcher(root);
                String items = database.find() ? call(router, "ItemRecoveryManagement", "list", "[\"" + uuid + "\",\"" + database.group(1)
                    + "\",\"NORMAL\",\"APP_CONTENTS\",0,100,\"HARD_DRIVES_PARTITIONS\"]") : root;
                seen.add(items.contains("\"type\":" + app[1]) && items.contains("\"type\":" + app[2]) ? app[0] : items);
                String search = call(router, "ItemRecoveryManagement", "search", "[{\"sessionUuid\":\"" + uuid + "\",\"path\":\"" + database.group(1)
                    + "\",\"viewType\":\"HARD_DRIVES_PARTITIONS\",\"filter\":{\"criteria\":[{\"value\":\"" + app[3].toLowerCase() + "\"}]}}]");
                Matcher operation = Pattern.compile("\"result\":\"([^\"]+)\"").matcher(search);
                String found = operation.find() ? call(router, "ItemRecoveryManagement", "getListResult", "[\"" + uuid + "\",\"" + operation.group(1)
                    + "\",\"HARD_DRIVES_PARTITIONS\"]") : search;
                seen.add(found.contains(app[3]) && !found.contains("\"type\":" + app[1]) ? app[3] : found);
                Matcher item = Pattern.compile("\"uuid\":\"([^\"]+)\"").matcher(found);
                seen.add(item.find() && ("Emulated item " + item.group(1)).equals(new String(download(uuid, false, item.group(1)), StandardCharsets.UTF_8))
                    ? "downloaded" : found);
                String preview = preview(router, uuid, item.group(1));
                seen.add(preview.contains("\"body\":\"Emulated item " + item.group(1) + "\"") ? "previewed" : preview);
                recovery.closeSession((CloseRequest) new CloseRequest().setSessionUuid(uuid).setForce(true).setAsync(false));
            }, BasicAccountInfo.createMasterSystem());
        }
        assertEquals(List.of("EXCHANGE", "Shared", "downloaded", "previewed", "MS_AD", "Staff", "downloaded", "previewed", "MS_SQL", "Orders", "downloaded",
            "previewed"), seen);
    }

    /** The extended info of the item of the session through the router, once it is collected or after half a minute. */
    private static String preview(HttpClient router, String uuid, String path) throws Exception {
        String asked = call(router, "ItemRecoveryManagement", "getExtendedInfo", "[\"" + uuid + "\",\"" + path + "\"]");
        Matcher operation = Pattern.compile("\"result\":\"([^\"]+)\"").matcher(asked);
        assertTrue(operation.find(), asked);
        String info = "";
        for (int i = 0; i < 30 && !info.contains("\"result\":{"); i++) {
            Thread.sleep(1000);
            info = call(router, "ItemRecoveryManagement", "getExtendedInfoResult", "[\"" + uuid + "\",\"" + operation.group(1) + "\"]");
        }
        return info;
    }

    /** A virtual mount that scans for SQL Server databases finds the database file, which the router lists as the databases' root. */
    @Test
    void mountsARecoveryPointIntoAnAgentSession() throws Exception {
        ProxmoxBackup backup = ProxmoxBackup.made();
        HttpClient session = RunningProduct.admin();
        String agent = call(session, "RtsItemRecoveryManagement", "createAgentSession", "[{\"credential\":{\"type\":\"PASSWORD\",\"username\":\"root\","
            + "\"password\":\"secret\"},\"ipAddress\":\"127.0.0.1\",\"savepointId\":" + backup.recoveryPointIds.get(0) + "}]");
        Matcher uuid = Pattern.compile("\"sessionUuid\":\"([^\"]+)\"").matcher(agent);
        assertTrue(uuid.find(), agent);
        String mounted = call(session, "RtsItemRecoveryManagement", "createVirtualMountSession", "[\"" + uuid.group(1) + "\",{\"hvType\":\"PROXMOX\","
            + "\"type\":\"BACKUP_OBJECT\",\"id\":" + backup.backupObjectIds.get(0) + ",\"spId\":" + backup.recoveryPointIds.get(0) + ",\"appType\":\"MS_SQL\",\"appScan\":true}]");
        Matcher mount = Pattern.compile("\"sessionUuid\":\"([^\"]+)\",\"operationId\":\"([^\"]+)\"").matcher(mounted);
        assertTrue(mount.find(), mounted);
        String status = "";
        for (int i = 0; i < 60 && !status.contains("\"state\":\"COMPLETED\""); i++) {
            Thread.sleep(1000);
            status = call(session, "RtsItemRecoveryManagement", "getOperationStatus", "[\"" + mount.group(1) + "\",\"" + mount.group(2) + "\"]");
        }
        assertTrue(status.contains("\"state\":\"COMPLETED\""), status);
        assertTrue(call(session, "RtsItemRecoveryManagement", "getState", "[\"" + uuid.group(1) + "\"]").contains("\"state\":\"ACTIVE\""));
        String databases = call(session, "RtsItemRecoveryManagement", "list", "[\"" + mount.group(1) + "\",\"/\",\"NORMAL\",\"APP_ROOT\",0,100,\"HARD_DRIVES_PARTITIONS\"]");
        assertTrue(databases.contains("\"name\":\"emu.mdf\""), databases);
        call(session, "RtsItemRecoveryManagement", "closeVirtualMountSession", "[\"" + mount.group(1) + "\",true]");
        assertClosed(session, mount.group(1));
        String closed = call(session, "RtsItemRecoveryManagement", "closeAgentSession", "[\"" + uuid.group(1) + "\",true,false]");
        assertTrue(!closed.contains("\"type\":\"exception\""), closed);
    }

    /**
     * The file recovery scripts run on the emulated host of an agent session on the onboard transporter, opened below the facade (which
     * finds agents without a user name by address only): they list a folder of the host and recover two files of the mounted recovery
     * point, which the emulated disk holds under the agent's folder of the host, into another folder of it; the router lists the files of a
     * folder of the mounted recovery point, nothing for a folder that it does not hold, and reads that the recovery completed.
     */
    @Test
    void listsTheFileSystemAndRecoversTwoFilesThroughTheAgent() throws Exception {
        ProxmoxBackup backup = ProxmoxBackup.made();
        HttpClient session = RunningProduct.admin();
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        List<String> agent = new ArrayList<>();
        context.getBean(RunAsService.class).runAs(() -> {
            TransporterHost th = gr.get(TransporterHost.class, 1L);
            agent.add(th.getHost());
            agent.add(context.getBean(RtsItemRecoveryService.class).createAgentSession(new CreateAgentRequest().setTransporterVid(InventoryTypeService.toVid(th))
                .setTransporterHost(th).setCredential(new CredentialDto().setType(CREDENTIAL_TYPE.PASSWORD))).getSessionUuid());
        }, BasicAccountInfo.createMasterSystem());
        Path host = UniversalTransporterServiceEmulator.hostFolder(agent.get(0));
        Path disk = Files.createDirectories(host.resolve("acmeapp/agent/emu/mnt/E/docs"));
        Files.writeString(disk.resolve("a.txt"), "first");
        Files.writeString(disk.resolve("b.txt"), "second");
        String mounted = call(session, "RtsItemRecoveryManagement", "createVirtualMountSession", "[\"" + agent.get(1) + "\",{\"hvType\":\"PROXMOX\","
            + "\"type\":\"BACKUP_OBJECT\",\"id\":" + backup.backupObjectIds.get(0) + ",\"spId\":" + backup.recoveryPointIds.get(0) + "}]");
        Matcher mount = Pattern.compile("\"sessionUuid\":\"([^\"]+)\",\"operationId\":\"([^\"]+)\"").matcher(mounted);
        assertTrue(mount.find(), mounted);
        String status = waitFor(session, mount.group(1), mount.group(2));
        assertTrue(status.contains("\"state\":\"COMPLETED\""), status);
        try {
            recoverThroughTheAgent(session, host, agent.get(1), mount.group(1));
        } finally {
            call(session, "RtsItemRecoveryManagement", "closeVirtualMountSession", "[\"" + mount.group(1) + "\",true]");
            assertClosed(session, mount.group(1));
            call(session, "RtsItemRecoveryManagement", "closeAgentSession", "[\"" + agent.get(1) + "\",true,false]");
        }
    }

    private static void recoverThroughTheAgent(HttpClient session, Path host, String agent, String mount) throws Exception {
        String listed = call(session, "RtsItemRecoveryManagement", "listFileSystem", "[\"" + mount + "\",\"/opt/acmeapp/agent/emu/mnt/E\",\"NORMAL\",\"NORMAL\",null,null,"
            + "\"HARD_DRIVES_PARTITIONS\"]");
        assertTrue(listed.contains("\"docs\""), listed);
        String folder = call(session, "RtsItemRecoveryManagement", "list", "[\"" + mount + "\",\"/emu-disk-0/emu-partition-0/test folder 1\",\"NORMAL\",\"NORMAL\","
            + "0,100,\"HARD_DRIVES_PARTITIONS\"]");
        assertEquals("[notes.txt, report.txt]", Pattern.compile("\"name\":\"([^\"]+)\"").matcher(folder).results().map(name -> name.group(1)).toList().toString(), folder);
        String absent = call(session, "RtsItemRecoveryManagement", "list", "[\"" + mount + "\",\"/emu-disk-0/emu-partition-0/docs\",\"NORMAL\",\"NORMAL\",0,100,"
            + "\"HARD_DRIVES_PARTITIONS\"]");
        assertTrue(absent.contains("\"nodes\":[]"), absent);
        String restored = "restored-" + System.currentTimeMillis();
        String recovery = call(session, "RtsItemRecoveryManagement", "recover", "[{\"sessionUuid\":\"" + agent + "\",\"recoveryType\":\"CUSTOM\","
            + "\"location\":\"LOCAL\",\"path\":\"/opt/" + restored + "\",\"overwriteBehaviour\":\"NONE\",\"paths\":[\"/emu-disk-0/emu-partition-0/docs/a.txt\","
            + "\"/emu-disk-0/emu-partition-0/docs/b.txt\"],\"pathObjects\":[{\"type\":1},{\"type\":1}]}]");
        Matcher operation = Pattern.compile("\"result\":\"([^\"]+)\"").matcher(recovery);
        assertTrue(operation.find(), recovery);
        String status = waitFor(session, agent, operation.group(1));
        assertTrue(status.contains("\"state\":\"COMPLETED\""), status);
        assertEquals(List.of("first", "second"), List.of(Files.readString(host.resolve(restored + "/a.txt")), Files.readString(host.resolve(restored + "/b.txt"))));
    }

    /** The status of the operation of the session once it no longer runs. */
    private static String waitFor(HttpClient session, String uuid, String operationId) throws Exception {
        String status = "";
        for (int i = 0; i < 60 && (status.isEmpty() || status.contains("\"state\":\"RUNNING\"")); i++) {
            Thread.sleep(1000);
            status = call(session, "RtsItemRecoveryManagement", "getOperationStatus", "[\"" + uuid + "\",\"" + operationId + "\"]");
        }
        return status;
    }

    @Test
    void answersWhetherTheRecoveryPointsOfABackupCanBeScanned() throws Exception {
        ProxmoxBackup backup = ProxmoxBackup.made();
        String answer = call(RunningProduct.admin(), "RansomwareScanConfigurationManagement", "isSelectedRecoveryPointValidForScan",
            "[{\"id\":" + backup.backupObjectIds.get(0) + "}]");
        assertTrue(answer.contains("\"result\":true"), answer);
    }

    /** Item recovery sessions close in the background: the router answers no state of one once it is gone. */
    private static void assertGone(HttpClient session, String uuid) throws Exception {
        String state = "\"result\"";
        for (int i = 0; i < 60 && state.contains("\"result\""); i++) {
            Thread.sleep(1000);
            state = call(session, "ItemRecoveryManagement", "getState", "[\"" + uuid + "\"]");
        }
        assertTrue(!state.contains("\"result\""), state);
    }

    /** Sessions close in the background: the next one on the recovery point opens once it is gone. */
    private static void assertClosed(HttpClient session, String uuid) throws Exception {
        String sessions = uuid;
        for (int i = 0; i < 60 && sessions.contains(uuid); i++) {
            Thread.sleep(1000);
            sessions = call(session, "RtsItemRecoveryManagement", "listSessions", "[]");
        }
        assertTrue(!sessions.contains(uuid), sessions);
    }
}
