/*
 * Emulates the transporter service without a real transporter. Probes, host info and NAS listings
 * are built from constants, a static address map and random picks, while log and metadata
 * collection write one text line to the request stream. Files uploaded by bare name are saved
 * under a per-host folder in the system temp directory, which hostFolder maps to the /opt folder
 * of that host. executeCommand first tries runUploadedScript, which runs such a saved script
 * through /bin/sh. Only when that returns null does the command go to the script emulator and
 * report success, so a script runs only after uploadFile has saved it for the same host.
 */
package com.company.product.emulation.plugin.universal.transporter;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.features.flr.call.FlrCopyFileFromTransporterToVmAgentRequest;
import com.company.product.api.plugin.features.flr.model.FlrFile;
import com.company.product.api.plugin.features.flr.model.FlrFolder;
import com.company.product.api.plugin.features.indexing.call.IndexFilesRequest;
import com.company.product.api.plugin.features.transporter.TransporterService;
import com.company.product.api.plugin.features.transporter.call.CollectFileLevelInfoRequest;
import com.company.product.api.plugin.features.transporter.call.CollectFileLevelInfoResponse;
import com.company.product.api.plugin.features.transporter.call.CollectHostInfoResponse;
import com.company.product.api.plugin.features.transporter.call.CollectNasInfoRequest;
import com.company.product.api.plugin.features.transporter.call.CollectNasInfoResponse;
import com.company.product.api.plugin.features.transporter.call.CollectTransporterFilesRequest;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandRequest;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.api.plugin.features.transporter.call.ProbeTransporterRequest;
import com.company.product.api.plugin.features.transporter.call.ProbeTransporterResponse;
import com.company.product.api.plugin.features.transporter.call.UploadFileRequest;
import com.company.product.api.plugin.features.transporter.model.AvailabilityInfo;
import com.company.product.api.plugin.features.transporter.model.CapabilityInfo;
import com.company.product.api.plugin.features.transporter.model.ProbeHostsResponse;
import com.company.product.api.plugin.features.transporter.model.ProbeHostsResponseImpl;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.emulation.plugin.oraclerman.rman.OracleRmanScriptEmulator;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.certificate.CertificateUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.security.auth.x500.X500PrivateCredential;

/**
 * Emulated TransporterService whose answers come from constants, a static address map and random
 * values. Calls that take a stream write only a short text line to it. A host keeps the files
 * uploaded to it in a folder of this machine and runs an uploaded shell script for real.
 */
public class UniversalTransporterServiceEmulator implements TransporterService {
    /**
     * The folder under /opt that the agent of a host works in: uploads by name land there, and
     * the recovery scripts run from it.
     */
    private static final String AGENT_FOLDER = "acme/agent";

    private final LogService ls;
    private final ProductMetadataService pms;
    private final LocalizationService locs;

    /**
     * Fallback BIOS UUIDs keyed by transporter host string, read by probeTransporter only when the
     * identity registry has nothing for the host. Lookups need an exact string match, so a host
     * given by name instead of one of these addresses misses and gets the fixed default.
     */
    private static final Map<String, String> IP_TO_BIOS_UUID_MAP = CollectionUtils.map(
            "172.16.208.1", "4207-2370-8688-5935-9045-8584-86",
            "172.16.208.2", "1374-7622-2428-8662-8073-1319-68",
            "172.16.208.3", "1597-1389-2139-1218-6077-7862-21",
            "172.16.208.5", "423b2800-9a47-7fcd-c52b-814535f0b989"
    );

    public UniversalTransporterServiceEmulator(LogService ls, ProductMetadataService pms, LocalizationService locs) {
        this.ls = ls;
        this.pms = pms;
        this.locs = locs;
    }

    @Override
    public ProbeTransporterResponse probeTransporter(ProbeTransporterRequest request) throws GenericException {
        CapabilityInfo capabilityInfo = new CapabilityInfo();
        capabilityInfo
                .setOs("Linux")
                .setVmwarevSphereSupport(true)
                .setVmwarevSpherePre55Support(true)
                .setMsHypervSupport(true)
                .setNutanixSupport(true)
                .setAwsEc2Support(true)
                .setRepositoryManagementSupport(true)
                .setCifsShareSupport(true)
                .setNfsShareSupport(true)
                .setRepositoryEncryptionSupport(true)
                .setAwsS3Support(true)
                .setAzureBlobSupport(true)
                .setHpeStoreOnceCatalystSupport(true)
                .setWindowsGuestsRecoverySupport(true)
                .setLinuxGuestsRecoverySupport(true)
                .setAixGuestsRecoverySupport(true)
                .setFlashVmBootSupport(true)
                .setSaaSRepositorySupport(true)
                .setOlrSupport(true)
                .setDirectConnectSupport(true)
                .setExecuteCommandSupport(true)
                .setTapeManagementSupport(true)
                .setSupportsBottleneckDetection(true)
                ;

        // The BIOS UUID is the first non-empty value of three sources: the identity registry, then
        // IP_TO_BIOS_UUID_MAP, then a fixed constant. For example, a mapped host with no registry
        // entry gets its map value, while an unmapped host with no registry entry ends at the
        // constant.
        String biosUuid = EmulatedVmIdentityRegistry.biosUuid(request.getTransporter().getHost());
        if (biosUuid == null || biosUuid.isEmpty()) {
            biosUuid = IP_TO_BIOS_UUID_MAP.get(request.getTransporter().getHost());
        }
        if (biosUuid == null || biosUuid.isEmpty()) {
            biosUuid = "2C90509E575659080157565908F40000";
        }
        // Every probe pauses here before building its answer, so callers see a delay on each call.
        Utils.sleepPeacefully(1000);
        // generate SSL certificate for transporter
        X500PrivateCredential creds = CertificateUtils.createRootCredential("CN=tr", "CN=EXAMPLEVENDOR", "alias" );

        // The transporter id is the host string with a fixed suffix, so it stays the same across
        // probes of one host. The credential above is created anew on each call, so the
        // certificate differs between probes of the same host.
        return new ProbeTransporterResponse(
                request.getTransporter().getHost() + "UUID8A9E9EF13DA1CCB5013DA28E163F0002",
                true,
                null,
                biosUuid,
                VersionService.getProductVersion().getVersion(),
                "8A9E9EF13DA1CCB5013DA28EA08D0003",
                capabilityInfo,
                creds.getCertificate(),
                null,
                null
        );
    }

    @Override
    public void collectTransporterLogs(CollectTransporterFilesRequest request) throws GenericException {
        // try-with-resources closes the caller's stream after the write, so the caller cannot
        // write to it afterwards. Any failure, including a null stream or a null host, surfaces as
        // GenericException.
        try (OutputStream s = request.getStream()) {
            String message = "Logs for transporter " + request.getTransporterHost().getName();
            s.write(message.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new GenericException(e);
        }
    }

    @Override
    public void collectTransporterRepositoryMetadata(CollectTransporterFilesRequest request) throws GenericException {
        // Same pattern as collectTransporterLogs: one UTF-8 line, and the stream is closed here.
        try (OutputStream s = request.getStream()) {
            String message = "Repository metadata for transporter " + request.getTransporterHost().getName();
            s.write(message.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new GenericException(e);
        }
    }

    @Override
    public ProbeHostsResponse probeHosts(
            TransporterHostInfo engine,
            List<HostInfo> hosts) throws GenericException
    {
        // Every listed host is reported available at its own address. Duplicate host strings keep
        // only the last entry, and an empty list gives an empty map that is still marked
        // successful.
        Map<String, AvailabilityInfo> map = new HashMap<>();
        for (HostInfo host : hosts) {
            map.put(host.getHost(), new AvailabilityInfo() {
                // Fitness is drawn once per entry, in the range 1 inclusive to 11 exclusive. For
                // example, Math.random() returning 0.25 gives 1 + 2.5 = 3.5, and getFitness and
                // toString keep returning that same value.
                private final Float fitness = 1 + 10 * ((float)Math.random());

                @Override
                public boolean isAvailable() {
                    return true;
                }

                @Override
                public String getAddress() {
                    return host.getHost();
                }

                @Override
                public Float getFitness() {
                    return fitness;
                }

                @Override
                public String toString() {
                    return host.getHost() + " => " + fitness;
                }
            });
        }

        return new ProbeHostsResponseImpl(true, map);
    }

    @Override
    public ExecuteCommandResponse executeFileIndexing(IndexFilesRequest request) {
        // Only prints the request and reports success with code 0.
        System.out.println("EMULATOR: executing command on transporter: " + request.toString());

        return ExecuteCommandResponse.success(0);
    }

    /**
     * Does nothing for any request id.
     */
    @Override
    public void runPendingTransporterRequest(TransporterHostInfo transporterHostInfo, String requestId) throws GenericException {

    }

    @Override
    public ExecuteCommandResponse executeCommand(ExecuteCommandRequest request) throws GenericException {
        System.out.println("EMULATOR: executing command on transporter: " + request.toString());
        // An uploaded script takes precedence. A non-null response means it ran, whether it
        // succeeded or failed, and that result is returned without consulting the script emulator.
        ExecuteCommandResponse scriptResponse = runUploadedScript(request);
        if (scriptResponse != null) {
            return scriptResponse;
        }

        // Otherwise the arguments are joined with single spaces and passed to the script emulator
        // along with the host address, or null when there is no host info. With null arguments the
        // emulator is not called at all.
        String rmanResponse = request.getScriptArguments() == null ? null : OracleRmanScriptEmulator.execute(request.getHostInfo() != null ? request.getHostInfo().getHost() : null, String.join(" ", request.getScriptArguments()));
        // The emulator's text is written only when both the text and the stream exist. Unlike the
        // log collectors, this method does not close the stream, and the result is success 0
        // whatever was written.
        if (rmanResponse != null && request.getStream() != null) {
            try {
                request.getStream().write(rmanResponse.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new GenericException(e);
            }
        }

        return ExecuteCommandResponse.success(0);
    }

    @Override
    public void uploadFile(UploadFileRequest request) throws GenericException {
        System.out.println("EMULATOR: Upload file: " + request.getPath());
        // Only a file uploaded by name to a host is kept, in the agent's folder of the host.
        if (request.getHostInfo() == null || !request.getPath().matches("[^/\\\\:]+") || request.getPath().equals("..")) {
            // The path must be a single name with no slash, backslash or colon, and must not be
            // "..". For example, "run.sh" is saved, while "scripts/run.sh" or a request without
            // host info is dropped with no error.
            return;
        }
        // The target is the host folder, then AGENT_FOLDER, then the name. Parent folders are
        // created first, and REPLACE_EXISTING lets a re-upload overwrite the older copy instead of
        // failing.
        Path file = hostFolder(request.getHostInfo().getHost()).resolve(AGENT_FOLDER).resolve(request.getPath());
        try {
            Files.createDirectories(file.getParent());
            Files.copy(request.getInputStream(), file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new GenericException(e);
        }
    }

    /**
     * The folder of this machine that stands for the /opt folder of the emulated host.
     */
    public static Path hostFolder(String host) {
        // The path is built from the java.io.tmpdir property with the host string used unchanged
        // as the last element, so every emulator instance in the process sees the same files for a
        // host.
        return Paths.get(System.getProperty("java.io.tmpdir"), "emulated-hosts", host);
    }

    /**
     * Runs the shell script that the command names (/bin/sh /opt/...) when it was uploaded to the
     * host: for real, with its arguments, from the agent's folder, in a mount namespace of its own
     * in which the folder of the host is /opt. Its output goes to the stream of the request. Null
     * for any other command.
     */
    private static ExecuteCommandResponse runUploadedScript(ExecuteCommandRequest request) throws GenericException {
        // The command must be exactly /bin/sh, with host info present and a first argument under
        // /opt/; anything else returns null so that executeCommand falls through.
        String[] arguments = request.getScriptArguments();
        if (!"/bin/sh".equals(request.getCommand()) || request.getHostInfo() == null || arguments == null
                || arguments.length == 0 || !arguments[0].startsWith("/opt/")) {
            return null;
        }
        Path folder = hostFolder(request.getHostInfo().getHost());
        // substring(5) strips the leading "/opt/". For example, "/opt/" + AGENT_FOLDER + "/run.sh"
        // becomes AGENT_FOLDER + "/run.sh" inside the host folder, which is exactly where
        // uploadFile stores "run.sh".
        if (!Files.isRegularFile(folder.resolve(arguments[0].substring(5)))) {
            return null;
        }
        // unshare -rm gives the child its own user and mount namespaces, so the bind mount over
        // /opt is seen only by this process tree. Inside sh -c, $0 is the host folder and $@ holds
        // the original arguments, so the final exec runs /bin/sh on the script path with its
        // arguments from the agent folder.
        List<String> command = new ArrayList<>(Arrays.asList("unshare", "-rm", "/bin/sh", "-c",
                "mount --bind \"$0\" /opt && cd /opt/" + AGENT_FOLDER + " && exec /bin/sh \"$@\"", folder.toString()));
        command.addAll(Arrays.asList(arguments));
        try {
            // Stderr is merged into stdout so that one read drains all output. The output is
            // copied to end of stream before waitFor, which keeps the child from blocking on a
            // full pipe; with no request stream the output is discarded.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            process.getInputStream().transferTo(request.getStream() != null ? request.getStream() : OutputStream.nullOutputStream());
            int exitCode = process.waitFor();
            // Exit code 0 maps to success(0), and any other code maps to failed with that code;
            // for example, exit 2 gives failed(2).
            return exitCode == 0 ? ExecuteCommandResponse.success(0) : ExecuteCommandResponse.failed(exitCode);
        } catch (IOException e) {
            throw new GenericException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so code higher up can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new GenericException(e);
        }
    }

    @Override
    public String collectHostInfo(TransporterHostInfo transporterHost) throws GenericException {
        // Each call builds a fresh random description with one disk, one CPU and one NIC. The OS
        // name stays the fixed Windows string while the version, BIOS id, memory and the device
        // fields are picked at random.
        Random r = new Random();

        String[] windowsEdition = {"Microsoft Windows", "Ubuntu", "Redhat", "Centos", "Debian", "MacOs"};
        String[] windowsVersion = {"7", "8", "10", "14.04" , "16.04"};
        String[] biosId = {"KLZ8711D.86A", "PGQ8710H.86A", "MCH8710H.86A", "RLH8710H.86A", "SIX7910J.86A", "KCH7710H.86A", "BAP6710H.86A", "SOX5820J.86A"};
        Long[] memory = {128L, 512L, 1024L, 2048L, 3072L, 4096L, 8192L, 16384L};
        String[] disksName = {"C", "D", "E", "H"};
        Long[] disksSize = {128L, 512L, 1024L, 2048L, 3072L, 4096L, 8192L, 16384L};
        String[] cpu = {"Core", "Pentium", "AMD"};
        String[] nicsMac = {"44-45-53-54-4F-53", "E0-D5-5E-06-F0-C4", "40-9B-CD-8C-F1-64"};
        String[] nicsIp = {"192.168.1.2", "192.168.1.3", "192.168.1.4"};
        String[] nicsName = {"Media disconnected", "Wifi", "Linksys"};

        CollectHostInfoResponse collectHostInfoResponse =
                new CollectHostInfoResponse()
                        .setAvailable(true)
                        .setOsName("Microsoft Windows")
                        .setOsVersion(windowsVersion[r.nextInt(windowsVersion.length)])
                        .setBiosId(biosId[r.nextInt(biosId.length)])
                        .setMemorySize(memory[r.nextInt(memory.length)]);

        CollectHostInfoResponse.Disk disk =
                new CollectHostInfoResponse.Disk()
                        .setName(disksName[r.nextInt(disksName.length)])
                        .setSize(disksSize[r.nextInt(disksSize.length)])
                        .setType(CollectHostInfoResponse.Disk.TYPE.BASIC)
                        .setBootRecordType("GPT");

        collectHostInfoResponse.setDisks(Collections.singletonList(disk));

        CollectHostInfoResponse.Cpu cpuName =
                new CollectHostInfoResponse.Cpu()
                        .setArchitecture("x86_64")
                        .setCoreCount(1 + r.nextInt(15))
                        .setName(cpu[r.nextInt(cpu.length)])
                        .setUuid(UUID.randomUUID().toString());

        collectHostInfoResponse.setCpus(Collections.singletonList(cpuName));

        CollectHostInfoResponse.Nic nic =
                new CollectHostInfoResponse.Nic()
                        .setMac(nicsMac[r.nextInt(nicsMac.length)])
                        .setIp(nicsIp[r.nextInt(nicsIp.length)])
                        .setName(nicsName[r.nextInt(nicsName.length)])
                        .setUuid(UUID.randomUUID().toString());
        collectHostInfoResponse.setNics(Collections.singletonList(nic));

        // The caller receives the response's toString text rather than the object, so the format
        // depends on CollectHostInfoResponse.
        return collectHostInfoResponse.toString();
    }

    @Override
    public CollectNasInfoResponse collectNasInfo(CollectNasInfoRequest request) throws GenericException {
        List<FlrFolder> flrFolders = new ArrayList<>();

        // With no target folder, two fixed empty folders and a capacity of 1000000 are returned.
        // With any target folder the list stays empty and the capacity is 0, still with result OK.
        if (request.getTargetFolder() == null){
            FlrFolder folder = new FlrFolder("test folder 1", 500000L, 1643897516L, new FlrFile[]{});
            FlrFolder folder2 = new FlrFolder("test folder 2", 100000L, 1643897516L, new FlrFile[]{});
            flrFolders.add(folder);
            flrFolders.add(folder2);

            return new CollectNasInfoResponse(CollectNasInfoResponse.RESULT.OK)
                    .setCapacity(1000000L)
                    .setFolders(flrFolders)
                    ;
        }

        return new CollectNasInfoResponse(CollectNasInfoResponse.RESULT.OK)
                .setCapacity(0L)
                .setFolders(flrFolders)
                ;
    }

    /**
     * Does nothing; no file is copied.
     */
    @Override
    public void transferFileFromTransporterToVmAgent(FlrCopyFileFromTransporterToVmAgentRequest request) throws GenericException {

    }

    @Override
    public CollectFileLevelInfoResponse collectFileLevelInfo(TransporterHostInfo th, CollectFileLevelInfoRequest request) throws GenericException {
        // Returns null for every request rather than a response object.
        return null;
    }
}
