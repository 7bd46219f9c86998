/*
 * Reads a VM's network interfaces from the host API, turns each one into a
 * GuestNetworkConfiguration, and re-addresses an interface inside the guest by uploading and
 * running a bundled script. collectGuestNetworkConfigurations maps the interfaces through
 * toGuestNetworkConfiguration. collectStaticGuestNetworkConfigurations keeps only the
 * configurations that are not DHCP. configureGuestNetworkConfiguration picks a script by OS and
 * creates a folder in the guest. It then uploads the script, marks it executable on non-Windows
 * guests, runs it with arguments from buildCommand, deletes the folder and logs the output.
 * detectReipError maps the run result to a message key, or to null on success.
 */
package com.company.product.hypervisors.proxmox.job.run.action.reip;

import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.job.run.action.guest.GuestOperationService;
import com.company.product.hypervisors.proxmox.job.run.action.guest.call.GuestProgramExecutionResponse;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.libs.proxmox.model.GetVirtualMachineNetworkInterfaceRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachineNetworkInterfaceResponse;
import com.company.product.libs.proxmox.model.IpAddress;
import com.company.product.libs.proxmox.model.NetworkInterface;
import com.company.product.libs.proxmox.model.OsInfo;
import com.company.product.libs.proxmox.model.VirtualMachineRequest;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.job.reip.core.model.ReIpRule;
import com.company.product.services.job.run.processing.service.reip.AbstractVmReIpService;
import com.company.product.services.job.run.processing.service.reip.GuestNetworkConfiguration;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.StreamUtils;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("ProxmoxVmReIpService")
public class ProxmoxVmReIpService extends AbstractVmReIpService {

	@Autowired
	private GuestOperationService guestOperationService;

	private static final String IPV4 = "ipv4";
	private static final String LOOPBACK_PREFIX = "127.";
	private static final String LINK_LOCAL_PREFIX = "169.254.";
	/**
	 * Matched case-sensitively as a substring of the script output, and only when the exit code is
	 * 0.
	 */
	private static final String PERMISSION_DENIED = "permission denied";
	private static final int PERMISSION_DENIED_ERROR_CODE = 13;
	private static final String RUN_AS_ADMINISTRATOR = "Run as administrator";

	public List<GuestNetworkConfiguration> collectGuestNetworkConfigurations(VirtualMachine vm) throws Exception {
		ProxmoxHost host = gr.reattach(vm.getHost());
		List<GuestNetworkConfiguration> gncs = new ArrayList<>();

		try (ProxmoxService service = ProxmoxUtils.createProxmoxService(gr, vm)) {
			GetVirtualMachineNetworkInterfaceRequest request = new GetVirtualMachineNetworkInterfaceRequest(host.getApiHostId(), vm.getVmId());
			GetVirtualMachineNetworkInterfaceResponse response = service.getVirtualMachineNetworkInterfaces(request);

			// The index counts only kept interfaces, so indices stay contiguous from 0. An
			// interface that returns null uses up no number.
			int index = 0;
			for (NetworkInterface ni : response.getNetworkInterfaces()) {
				GuestNetworkConfiguration gnc = toGuestNetworkConfiguration(ni, index);
				if (gnc != null) {
					gncs.add(gnc);
					index++;
				}
			}
		}

		return gncs;
	}

	GuestNetworkConfiguration toGuestNetworkConfiguration(NetworkInterface ni, int index) {
		String macAddress = ni.getHardwareAddress();
		// An interface with no MAC or no addresses yields null and is dropped by the caller.
		if (macAddress == null || ni.getIpAddresses() == null || ni.getIpAddresses().isEmpty()) {
			return null;
		}

		String ipAddress = null;
		String subnetMask = null;
		String linkLocalIpAddress = null;
		String linkLocalSubnetMask = null;

		for (IpAddress ip : ni.getIpAddresses()) {
			if (!IPV4.equalsIgnoreCase(ip.getIpAddressType())) {
				continue;
			}
			if (ip.getIpAddress() == null) {
				continue;
			}
			if (ip.getIpAddress().startsWith(LOOPBACK_PREFIX)) {
				continue;
			}
			if (!isIpv4(ip.getIpAddress())) {
				continue;
			}

			if (!ip.getIpAddress().startsWith(LINK_LOCAL_PREFIX)) {
				ipAddress = ip.getIpAddress();
				subnetMask = convertPrefixLengthToSubnetMask(ip.getPrefix());
				break;
			}

			if (linkLocalIpAddress == null) {
				linkLocalIpAddress = ip.getIpAddress();
				linkLocalSubnetMask = convertPrefixLengthToSubnetMask(ip.getPrefix());
			}
		}

		// Only a link-local address means the interface is waiting for DHCP
		boolean dhcpEnabled = ipAddress == null && linkLocalIpAddress != null;
		if (dhcpEnabled) {
			ipAddress = linkLocalIpAddress;
			subnetMask = linkLocalSubnetMask;
		}
		// Reached when the interface had only non-IPv4, loopback or malformed addresses; it is
		// then dropped.
		if (ipAddress == null) {
			return null;
		}

		// The MAC address serves as both the id and the MAC of the configuration.
		return new GuestNetworkConfiguration()
				.setId(macAddress)
				.setIndex(index)
				.setMacAddress(macAddress)
				.setIpAddress(ipAddress)
				.setSubnetMask(subnetMask)
				.setDhcpEnabled(dhcpEnabled);
	}

	public List<GuestNetworkConfiguration> collectStaticGuestNetworkConfigurations(VirtualMachine vm) throws Exception {
		List<GuestNetworkConfiguration> gncs = collectGuestNetworkConfigurations(vm);
		// Keeps only interfaces that had a usable IPv4 address that is not link-local.
		return gncs
				.stream()
				.filter(c -> !c.getDhcpEnabled())
				.collect(Collectors.toList());
	}

	public GuestProgramExecutionResponse configureGuestNetworkConfiguration(
			VirtualMachine vm,
			Credential credential,
			GuestNetworkConfiguration gnc,
			ReIpRule reIpRule) throws Exception {
		ProxmoxHost host = gr.reattach(vm.getHost());
		// Windows guests skip the OS lookup, so their script is chosen by platform alone.
		boolean isWindows = vm.isWindowsPlatform();

		String scriptFileName;
		// The service is closed before any guest operation; those run through
		// guestOperationService with the given credential.
		try (ProxmoxService service = ProxmoxUtils.createProxmoxService(gr, vm)) {
			OsInfo osInfo = isWindows ? null : safeGetOsInfo(service, host.getApiHostId(), vm.getVmId());
			scriptFileName = getNetworkConfigurationScriptFileName(osInfo, isWindows);
		}

		String folderInGuest = getFolderInGuest(isWindows);
		String pathInGuest = getPathInGuest(scriptFileName, isWindows);

		guestOperationService.createFolder(vm, credential, folderInGuest);
		try (InputStream inputStream = getNetworkConfigurationScriptResource(scriptFileName)) {
			guestOperationService.uploadFile(vm, credential, inputStream, pathInGuest);
		}
		if (!isWindows) {
			// The uploaded script must be executable before the command below can start it by
			// path.
			guestOperationService.startProgramInGuest(vm, credential, new String[] { "/bin/chmod", "+x", pathInGuest }, null);
		}

		String[] command = buildCommand(pathInGuest, isWindows, gnc, reIpRule);
		GuestProgramExecutionResponse response = guestOperationService.startProgramInGuestAndGetOutput(
				vm,
				credential,
				command,
				null);

		guestOperationService.deleteFolder(vm, credential, folderInGuest);

		alerter.l7info("proxmox.services.jobrunner.job.action.reip.script.output", response.getOutput());

		return response;
	}

	public String detectReipError(GuestProgramExecutionResponse response) {
		Integer exitCode = response.getExitCode();
		// Exit code checks come first. A null code or any nonzero code other than 13 gives the
		// generic failure, and 13 gives permission denied. Only with exit code 0 is the output
		// searched, where "permission denied" or "Run as administrator" map to their own keys.
		// Example: exit 0 with output containing "Run as administrator" returns the
		// run-as-administrator key.
		String output = response.getOutput() == null ? "" : response.getOutput();

		if (exitCode == null) {
			return "proxmox.services.jobrunner.job.action.reip.failed";
		}
		if (exitCode == PERMISSION_DENIED_ERROR_CODE) {
			return "proxmox.services.jobrunner.job.action.reip.failed.permission.denied";
		}
		if (exitCode != 0) {
			return "proxmox.services.jobrunner.job.action.reip.failed";
		}
		if (output.contains(PERMISSION_DENIED)) {
			return "proxmox.services.jobrunner.job.action.reip.failed.permission.denied";
		}
		if (output.contains(RUN_AS_ADMINISTRATOR)) {
			return "proxmox.services.jobrunner.job.action.reip.failed.run.as.administrator";
		}
		return null;
	}

	private String[] buildCommand(String pathInGuest, boolean isWindows, GuestNetworkConfiguration gnc, ReIpRule reIpRule) {
		// The new address is derived from the interface's current address and the rule by the base
		// class.
		String targetIpAddress = createTargetIpAddress(gnc.getIpAddress(), reIpRule);
		// Optional rule fields become empty strings so the positional arguments keep their places;
		// the target subnet mask is passed as it is.
		String defaultGateway = reIpRule.getDefaultGateway() == null ? "" : reIpRule.getDefaultGateway();
		String primaryDns = reIpRule.getPrimaryDns() == null ? "" : reIpRule.getPrimaryDns();
		String secondaryDns = reIpRule.getSecondaryDns() == null ? "" : reIpRule.getSecondaryDns();
		String dnsSuffix = reIpRule.getDnsSuffix() == null ? "" : reIpRule.getDnsSuffix();

		// The script takes nine positional arguments: MAC, address mode, address, mask, gateway,
		// DNS mode, primary DNS, secondary DNS and suffix.
		String[] args = new String[] {
				gnc.getMacAddress(),
				"static",
				targetIpAddress,
				reIpRule.getTargetSubnetMask(),
				defaultGateway,
				"static",
				primaryDns,
				secondaryDns,
				dnsSuffix
		};

		// On Windows the command is cmd.exe /c, the script path and the 9 arguments, making 12
		// elements; elsewhere it is the path and the arguments, making 10.
		if (isWindows) {
			String[] cmd = new String[args.length + 3];
			cmd[0] = "cmd.exe";
			cmd[1] = "/c";
			cmd[2] = pathInGuest;
			System.arraycopy(args, 0, cmd, 3, args.length);
			return cmd;
		}

		String[] cmd = new String[args.length + 1];
		cmd[0] = pathInGuest;
		System.arraycopy(args, 0, cmd, 1, args.length);
		return cmd;
	}

	private InputStream getNetworkConfigurationScriptResource(String scriptFileName) {
		return StreamUtils.getResourceAsStream(getScriptResource(scriptFileName));
	}

	/**
	 * The name is setVmGuestNetworkInterface_<guestId><extension>. Example: an OS id of "ubuntu22"
	 * gives setVmGuestNetworkInterface_ubuntuGuest, and if that resource is absent the name falls
	 * back to setVmGuestNetworkInterface_linuxGuest. For Windows the fallback gives the same name.
	 */
	private String getNetworkConfigurationScriptFileName(OsInfo osInfo, boolean isWindows) {
		String extension = isWindows ? ".bat" : "";
		String guestId = resolveGuestId(osInfo, isWindows);
		String scriptFileName = MessageFormat.format("{0}_{1}{2}", "setVmGuestNetworkInterface", guestId, extension);
		// Fall back to the generic script when no distribution-specific one is bundled
		if (!CommonUtils.existResource(getScriptResource(scriptFileName))) {
			guestId = isWindows ? "windowsGuest" : "linuxGuest";
			scriptFileName = MessageFormat.format("{0}_{1}{2}", "setVmGuestNetworkInterface", guestId, extension);
		}
		return scriptFileName;
	}

	private String resolveGuestId(OsInfo osInfo, boolean isWindows) {
		if (isWindows) {
			return "windowsGuest";
		}
		if (osInfo == null || osInfo.getId() == null) {
			return "linuxGuest";
		}

		// The lowercased id is matched by prefix, and any id that matches none of the prefixes
		// gets the generic Linux script.
		String id = osInfo.getId().toLowerCase();
		if (id.startsWith("rhel")) {
			return "rhelGuest";
		}
		if (id.startsWith("sles") || id.startsWith("suse") || id.startsWith("opensuse")) {
			return "slesGuest";
		}
		if (id.startsWith("centos")) {
			return "centosGuest";
		}
		if (id.startsWith("ubuntu")) {
			return "ubuntuGuest";
		}
		if (id.startsWith("debian")) {
			return "debianGuest";
		}

		return "linuxGuest";
	}

	private String getScriptResource(String scriptFileName) {
		return "proxmox/" + scriptFileName;
	}

	private String getPathInGuest(String scriptFileName, boolean isWindows) {
		return getFolderInGuest(isWindows) + scriptFileName;
	}

	/**
	 * The trailing separator lets getPathInGuest append the file name directly.
	 */
	private String getFolderInGuest(boolean isWindows) {
		return isWindows ? "c:\\examplecorp_network_config\\" : "/tmp/examplecorp_network_config/";
	}

	/**
	 * A failed lookup is logged and returns null, so the generic Linux script is used instead of
	 * aborting the re-IP.
	 */
	private OsInfo safeGetOsInfo(ProxmoxService service, String nodeId, Long vmId) {
		try {
			return service.getOsInfo(new VirtualMachineRequest(nodeId, vmId.toString()));
		} catch (Throwable t) {
			alerter.error(t);
			return null;
		}
	}
}
