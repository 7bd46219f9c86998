/*
 * Checks whether a supported antivirus is running on the host behind an agent session by reading
 * the supported products from a bundled JSON resource and running shell commands on that host
 * through the Windows or Linux agent service. The public entry resolves the session context and
 * loads the antivirus list, then hands off to the private overload. That overload picks the agent
 * service, runs a prerequisite script first on Linux, lists running services and matches them
 * against each antivirus entry. On a match it can also ping a target host from the same machine
 * and parse the average round-trip time from Windows or Linux ping output. Problems come back as
 * unsuccessful responses with a reason text, or as ScanServerServiceException.
 */
package com.company.product.services.ransomware.scanserver.core;

import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.services.agent.AgentService;
import com.company.product.services.agent.AgentServiceException;
import com.company.product.services.agent.requests.AgentExecuteCommandRequest;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ransomware.scanserver.ScanServerServiceConstants;
import com.company.product.services.ransomware.scanserver.core.call.TestAntivirusAvailableResponse;
import com.company.product.services.ransomware.scanserver.core.dto.AntivirusInfo;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.util.ephemeral.EphemeralDataService;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Holds no per-call state in fields; each method builds its own output buffer and request, so
 * calls for different sessions share only the injected services.
 */
@RequiredArgsConstructor
@Service
public class ScanServerHelperService {
    /**
     * One of the two agent services is chosen per call from the session's isWindows flag and runs
     * every command this class sends to the host.
     */
    @Qualifier("WindowsAgentService")
    private final AgentService windowsAgentService;
    @Qualifier("LinuxAgentService")
    private final AgentService linuxAgentService;
    /**
     * Holds the session contexts, read here under the ITEM_RECOVERY_SERVICE key with the session
     * UUID.
     */
    private final EphemeralDataService ephemeralDataService;

    /**
     * Prints one name per line for every service whose status is not Stopped, hides errors and
     * forces exit 0, so a partial listing still yields an ok response to match against.
     */
    static final String QUERY_RUNNING_SERVICES_WINDOWS_COMMAND = "%SystemRoot%\\System32\\WindowsPowerShell\\v1.0\\powershell.exe -NoProfile -NonInteractive -ExecutionPolicy Bypass -Command \"Get-Service -ErrorAction SilentlyContinue | Where-Object { $_.Status -ne 'Stopped' } | ForEach-Object { $_.Name }; exit 0\"";
    /**
     * PAGER=cat keeps systemctl from opening an interactive pager on the remote shell; each active
     * unit line includes its name, which the substring matching searches.
     */
    private static final String QUERY_RUNNING_SERVICES_LINUX_COMMAND = "export PAGER=cat && systemctl --type=service --state=active";
    // Prints lvm=ok|missing, ntfs-3g=ok|missing and iscsid=ok|failed|stopped|unknown; always exits 0.
    private static final String LINUX_PREREQUISITES_COMMAND =
            "P=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin:$PATH;"
                    + " for u in lvm ntfs-3g; do f=; IFS=:; for d in $P; do if [ -z \"$f\" ] &&"
                    + " [ -x \"$d/$u\" ]; then f=\"$d/$u\"; fi; done; unset IFS;"
                    + " if [ -n \"$f\" ]; then echo \"$u=ok\"; else echo \"$u=missing\"; fi; done;"
                    + " if command -v systemctl >/dev/null 2>&1; then"
                    + " if [ \"$(systemctl is-active iscsid 2>/dev/null)\" = active ]; then echo iscsid=ok;"
                    + " elif [ \"$(systemctl is-active iscsid 2>/dev/null)\" = failed ]; then echo iscsid=failed;"
                    + " elif [ \"$(systemctl is-active iscsid.socket 2>/dev/null)\" = active ]; then echo iscsid=ok;"
                    + " else echo iscsid=stopped; fi;"
                    + " else echo iscsid=unknown; fi; exit 0";
    /**
     * Passed as the request timeout for the prerequisite script only; the other commands keep the
     * request default.
     */
    private static final int PREREQUISITES_TIMEOUT_HOURS = 1;
    private static final String PREREQUISITE_OK_SUFFIX = "=ok";
    /**
     * Lang key for the requirements text appended to prerequisite failures.
     */
    private static final String LINK_REQUIREMENTS_KEY = "services.scanserver.link.requirements";
    private static final String PING_WINDOWS_COMMAND = "ping ";
    /**
     * The trailing space lets the host be appended directly; -c 4 makes Linux ping stop after four
     * requests, as Windows ping does by default.
     */
    private static final String PING_LINUX_COMMAND = "ping -c 4 ";
    // Matches the `=<number>` values of a Windows ping statistics line.
    private static final Pattern PATTERN_PING_VALUE_WINDOWS = Pattern.compile("=\\s*(\\d{1,9})");
    private static final String PING_REPLY_MARKER_WINDOWS = "TTL=";
    /**
     * Name of the array in the configuration JSON that lists the supported antivirus products.
     */
    private static final String ANTIVIRUS_INFOS_KEY = "AntivirusInfos";
    // Host names and IP addresses only, so the ping target cannot inject shell syntax or options.
    private static final Pattern PING_HOST_PATTERN = Pattern.compile("[A-Za-z0-9:][A-Za-z0-9._:%-]*");

    /**
     * Copies sessionUuid onto every response it returns, and turns any failure raised after the
     * session lookup, including agent errors, into ScanServerServiceException.
     */
    public TestAntivirusAvailableResponse testAntivirusAvailable(String sessionUuid, String targetPingHost) throws ScanServerServiceException {
        AgentSessionContext agentSessionContext = (AgentSessionContext) ephemeralDataService.get("ITEM_RECOVERY_SERVICE", sessionUuid);
        boolean isWindows = agentSessionContext.isWindows();
        try {
            List<AntivirusInfo> agentAntivirusInfoList = getAntiVirusInfoList();
            if (agentAntivirusInfoList == null) {
                return new TestAntivirusAvailableResponse()
                        .setSuccess(false)
                        .setReason(Lang.get("services.scanserver.error.av.not.found"))
                        .setAgentSessionUuid(sessionUuid);
            }
            TestAntivirusAvailableResponse response = testAntivirusAvailable(agentSessionContext.getHostInfo(), isWindows, agentAntivirusInfoList, targetPingHost);
            return response.setAgentSessionUuid(sessionUuid);
        } catch (Throwable t) {
            // When the host info exists but has no key, the error is reported as
            // MASTER_PASSWORD_REQUIRED whatever the underlying cause was.
            if (agentSessionContext.getHostInfo() != null && agentSessionContext.getHostInfo().getKey() == null) {
                throw new ScanServerServiceException(ScanServerServiceConstants.REASON.MASTER_PASSWORD_REQUIRED);
            } else {
                throw new ScanServerServiceException(t);
            }
        }
    }

    /**
     * Converts the configuration's AntivirusInfos array into a list that keeps the file's order,
     * and that order later decides which product wins when several run; a missing array or
     * malformed JSON surfaces as ScanServerServiceException.
     */
    private List<AntivirusInfo> getAntiVirusInfoList() throws ScanServerServiceException {
        try {
            Gson gson = new Gson().newBuilder().disableHtmlEscaping().create();
            JsonObject object = readAntivirusConfigurationJson(gson);

            // Re-serialises the array and parses it with a TypeToken so the generic element type
            // AntivirusInfo survives erasure.
            return (List<AntivirusInfo>) gson.fromJson(object.getAsJsonArray(ANTIVIRUS_INFOS_KEY).toString(), new TypeToken<List<AntivirusInfo>>() {
            }.getType());
        } catch (Throwable t) {
            throw new ScanServerServiceException(t);
        }
    }

    /**
     * If the resource is absent the stream is null, the InputStreamReader constructor throws, and
     * that is rethrown as ScanServerServiceException; try-with-resources skips closing a null
     * resource.
     */
    private JsonObject readAntivirusConfigurationJson(Gson gson) throws ScanServerServiceException {
        try (InputStream inputStreamObject = Thread.currentThread().getContextClassLoader()
                .getResourceAsStream("antivirus/antivirus-configuration.json")) {
            return gson.fromJson(new InputStreamReader(inputStreamObject, StandardCharsets.UTF_8), JsonObject.class);
        } catch (Throwable t) {
            throw new ScanServerServiceException(t);
        }
    }

    /**
     * Returns the first antivirus entry, in configuration order, whose service name or alternate
     * name appears case-insensitively inside any output line. A null agent response maps to
     * CONNECTION_TIMEOUT; a non-ok response or no match falls through to ANTIVIRUS_NOT_RUN.
     */
    private TestAntivirusAvailableResponse testAntivirusAvailable(HostInfo hostInfo, boolean isWindows, List<AntivirusInfo> antivirusInfos,
                                                                  String targetPingHost)
            throws AgentServiceException, ScanServerServiceException {
        TestAntivirusAvailableResponse testAVAvailableResponse = new TestAntivirusAvailableResponse();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        AgentService agentService = (isWindows) ? windowsAgentService : linuxAgentService;

        String command = isWindows ? QUERY_RUNNING_SERVICES_WINDOWS_COMMAND : QUERY_RUNNING_SERVICES_LINUX_COMMAND;

        // A failed Linux prerequisite check ends the test before any services are listed, so its
        // reason reaches the caller unchanged.
        if (!isWindows) {
            TestAntivirusAvailableResponse preflight = checkLinuxPrerequisites(hostInfo, agentService);
            if (preflight != null) {
                return preflight;
            }
        }

        AgentExecuteCommandRequest agentExecuteCommandRequest = new AgentExecuteCommandRequest()
                .setHostInfo(hostInfo)
                .setScriptPath(command)
                .setOutputStream(outputStream)
                .setReuseShellDetection(true);
        ExecuteCommandResponse executeCommandResponse = agentService.runCommand(agentExecuteCommandRequest);

        if (executeCommandResponse == null) {
            return testAVAvailableResponse.setSuccess(false).setReason(ScanServerServiceConstants.REASON.CONNECTION_TIMEOUT.getDescription());
        } else if (executeCommandResponse.isOk()) {
            // Splits on CRLF only; output without CR stays one element, which still works because
            // matching is by substring. Example: service name "abc" matches the line "ABCService
            // running" once both are lower-cased.
            ArrayList<String> logs = new ArrayList<>(Arrays.asList(outputStream.toString().split("\r\n")));
            for (AntivirusInfo avInfo : antivirusInfos) {
                String serviceName = avInfo.getServiceName();
                String serviceOtherName = avInfo.getServiceOtherName();
                for (String l : logs) {
                    l = l.toLowerCase();
                    if (l.contains(serviceName.toLowerCase()) || (serviceOtherName != null && l.contains(serviceOtherName.toLowerCase()))) {
                        testAVAvailableResponse.setSuccess(true);
                        testAVAvailableResponse.setAntivirusInfo(avInfo);
                        // Ping runs only after a match, and a null average leaves success
                        // untouched.
                        if (targetPingHost != null) {
                            testAVAvailableResponse.setAveragePingTime(getAveragePingTime(targetPingHost, agentService, hostInfo, isWindows));
                        }
                        return testAVAvailableResponse;
                    }
                }
            }
        }

        return testAVAvailableResponse.setSuccess(false).setReason(ScanServerServiceConstants.REASON.ANTIVIRUS_NOT_RUN.getDescription());
    }


    /**
     * Returns null, letting the caller go on, when lvm and ntfs-3g are found and iscsid is ok or
     * unknown; otherwise returns an unsuccessful response. An agent exception, a null response and
     * a failed response all map to CONNECTION_TIMEOUT.
     */
    private TestAntivirusAvailableResponse checkLinuxPrerequisites(HostInfo hostInfo, AgentService agentService) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        AgentExecuteCommandRequest request = new AgentExecuteCommandRequest()
                .setHostInfo(hostInfo)
                .setScriptPath(LINUX_PREREQUISITES_COMMAND)
                .setOutputStream(outputStream)
                .setTimeout(PREREQUISITES_TIMEOUT_HOURS)
                .setReuseShellDetection(true);

        ExecuteCommandResponse response;
        try {
            response = agentService.runCommand(request);
        } catch (AgentServiceException e) {
            return new TestAntivirusAvailableResponse().setSuccess(false).setReason(ScanServerServiceConstants.REASON.CONNECTION_TIMEOUT.getDescription());
        }
        if (response == null || response.isFailed()) {
            return new TestAntivirusAvailableResponse().setSuccess(false).setReason(ScanServerServiceConstants.REASON.CONNECTION_TIMEOUT.getDescription());
        }

        // Decoded as UTF-8 explicitly, while the other outputs here use toString() with the
        // platform default charset.
        String out = outputStream.toString(StandardCharsets.UTF_8);
        // Trimmed lines go into a set, so stray whitespace, CR and repeated lines do not matter;
        // output with none of the expected tokens reports both tools missing and iscsid not
        // running.
        Set<String> tokens = out.lines().map(String::trim).collect(Collectors.toSet());
        List<String> missing = new ArrayList<>();
        if (!tokens.contains("lvm=ok")) {
            missing.add(ScanServerServiceConstants.REASON.LVM_NOT_INSTALLED.getDescription());
        }
        if (!tokens.contains("ntfs-3g=ok")) {
            missing.add(ScanServerServiceConstants.REASON.NTFS3G_NOT_INSTALLED.getDescription());
        }
        // iscsid passes when active, or when its state is unknown because systemctl is absent.
        boolean iscsiNotRunning = !tokens.contains("iscsid=ok") && !tokens.contains("iscsid=unknown");
        if (missing.isEmpty() && !iscsiNotRunning) {
            return null;
        }
        if (iscsiNotRunning) {
            missing.add(ScanServerServiceConstants.REASON.ISCSI_NOT_RUN.getDescription());
        }
        // The requirements link is appended only when iscsid is not among the reasons.
        String linkSuffix = iscsiNotRunning ? "" : " " + Lang.get(LINK_REQUIREMENTS_KEY) + ".";

        // Example: lvm missing with iscsid=ok gives the LVM reason, a space, the requirements text
        // and a period; lvm missing with iscsid=stopped gives the LVM and iSCSI reasons joined by
        // a space and no link.
        return new TestAntivirusAvailableResponse().setSuccess(false).setReason(String.join(" ", missing) + linkSuffix);
    }

    /**
     * Returns null instead of throwing, so ping trouble never fails the antivirus test: a host
     * rejected by PING_HOST_PATTERN, a non-ok response or any exception all leave the average
     * unset.
     */
    private Double getAveragePingTime(String targetPingHost, AgentService agentService, HostInfo hostInfo, boolean isWindows) {
        try {
            if (!PING_HOST_PATTERN.matcher(targetPingHost).matches()) {
                return null;
            }
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            String command = isWindows ? PING_WINDOWS_COMMAND : PING_LINUX_COMMAND;
            command += targetPingHost;
            AgentExecuteCommandRequest agentExecuteCommandRequest = new AgentExecuteCommandRequest()
                    .setHostInfo(hostInfo)
                    .setScriptPath(command)
                    .setOutputStream(outputStream)
                    .setReuseShellDetection(true);
            ExecuteCommandResponse executeCommandResponse = agentService.runCommand(agentExecuteCommandRequest);

            // A null response throws here and the catch below turns it into null.
            if (!executeCommandResponse.isOk()) {
                return null;
            }

            ArrayList<String> logs = new ArrayList<>(Arrays.asList(outputStream.toString().split("\r\n")));
            return isWindows ? getAveragePingTimeInWindows(logs) : getAveragePingTimeInLinux(logs);
        } catch (Throwable ignored) {
            // No average ping time available.
        }
        return null;
    }

    // The statistics line holds Minimum, Maximum and Average as `=<value>`; reply lines carry TTL= and are skipped.
    static Double getAveragePingTimeInWindows(List<String> logs) {
        // The three values must satisfy minimum <= average <= maximum, which rejects other lines
        // with three numbers, and each passing line overwrites the previous one. Example: "Sent =
        // 4, Received = 4, Lost = 0" gives [4, 4, 0] and fails because 4 > 0; "Minimum = 1ms,
        // Maximum = 5ms, Average = 3ms" gives [1, 5, 3] and yields 3.0.
        Double averagePingTime = null;
        for (String l : logs) {
            if (l.contains(PING_REPLY_MARKER_WINDOWS)) continue;
            Matcher matcher = PATTERN_PING_VALUE_WINDOWS.matcher(l);
            List<Integer> values = new ArrayList<>();
            // At most three values are read per line, and the one-to-nine-digit limit in the
            // pattern keeps parseInt within int range.
            while (values.size() < 3 && matcher.find()) {
                values.add(Integer.parseInt(matcher.group(1)));
            }
            if (values.size() == 3 && values.get(0) <= values.get(2) && values.get(2) <= values.get(1)) {
                averagePingTime = (double) values.get(2);
            }
        }
        return averagePingTime;
    }

    /**
     * Returns the avg field of the first rtt summary line, so "rtt min/avg/max/mdev =
     * 0.041/0.052/0.067/0.010 ms" yields 0.052; returns null when no line matches.
     */
    private Double getAveragePingTimeInLinux(List<String> logs) {
        String regex = "rtt min/avg/max/mdev = ([\\d.]+)/([\\d.]+)/([\\d.]+)/([\\d.]+) ms";
        Pattern pattern = Pattern.compile(regex);
        for (String l : logs) {
            Matcher matcher = pattern.matcher(l);
            // find() scans the whole element, so the summary is found even when LF-only output was
            // not split on CRLF.
            if (matcher.find()) {
                return Double.parseDouble(matcher.group(2));
            }
        }
        return null;
    }

}
