/*
 * Static entry point that routes per-platform questions to the Linux, AIX or Windows helper. The
 * helper is chosen either from a discovery item's TYPE or by testing an OS name. It also detects
 * the OS family in raw host-info output, classifies workstation OS names, and resolves a physical
 * discovery item's proxy transporter host through a GenericResolver. A new helper is created per
 * lookup, and no state is kept. The name-based wrappers turn WrongPlatformException into false.
 */
package com.company.product.hypervisors.physical.util;

import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.hypervisors.physical.discovery.core.exception.AboveSupportedServerVersionException;
import com.company.product.hypervisors.physical.discovery.core.exception.BelowSupportedServerVersionException;
import com.company.product.hypervisors.physical.discovery.core.exception.OsNotSupportedException;
import com.company.product.hypervisors.physical.discovery.core.exception.WrongPlatformException;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem.TYPE;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachineGroup;
import com.company.product.hypervisors.physical.transporter.core.model.PhysicalDeploymentInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.CollectionUtils;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

public class PhysicalUtils {

	/**
	 * Matched only at the start of a line, possibly several times in a row.
	 */
	private static final String SUDO_PASSWORD_PROMPT = "[sudo] password";
	
	/**
	 * Matched as case-insensitive substrings of the OS name.
	 */
	private static final List<String> PHYSICAL_WORKSTATION_KEY = CollectionUtils.arl(new String[]{
			"Windows 11",
			"Windows 10",
			"Windows 8.1",
			"Windows 8",
			"Windows 7",
			"Ubuntu Desktop",
			"SUSE Linux Enterprise Desktop",
			"Linux Mint",
			"LMDE",
			"Workstation Edition"
	});

	public static PhysicalMachineGroup getMachineGroup(PhysicalDiscoveryItem di) {
		return getPlatform(di.getType()).getMachineGroup();
	}

	/**
	 * Any id other than the Linux or AIX group, null included, falls back to the Windows group
	 * name; Objects.equals keeps null from throwing.
	 */
	public static String getMachineGroupName(Long id) {
		if (Objects.equals(id, PhysicalConstants.LINUX_GROUP)) {
			return LinuxPlatformHelper.getMachineGroupName();
		} else if (Objects.equals(id, PhysicalConstants.AIX_GROUP)) {
			return AixPlatformHelper.getMachineGroupName();
		}

		return WindowsPlatformHelper.getMachineGroupName();
	}

	public static String generateOsTypeName(PhysicalDiscoveryItem di) {
		return getPlatform(di.getType()).generateOsTypeName();
	}

	public static void checkOsTypeCompatible(TYPE type, String osType) throws WrongPlatformException {
		// A null osType passes, and the comparison ignores case, so "linux" is compatible with
		// LINUX.
		if (osType != null && !osType.equalsIgnoreCase(type.name())) {
			throw new WrongPlatformException();
		}
	}

	/**
	 * The name is checked first. The upper version bound applies only when isNew is true, while
	 * the lower bound is enforced for every machine.
	 */
	public static void checkSupportedOs(boolean isNew, String osName, String osVersion, TYPE type)
			throws OsNotSupportedException, AboveSupportedServerVersionException, BelowSupportedServerVersionException {
		PlatformHelper platformHelper = getPlatform(type);
		if (!platformHelper.isSupportedOs(osName)) {
			throw new OsNotSupportedException();
		}
		if (isNew && platformHelper.isAboveMaximumSupportedOsVersion(osName, osVersion)) {
			throw new AboveSupportedServerVersionException();
		}
		if (platformHelper.isBelowMinimumSupportedOsVersion(osName, osVersion)) {
			throw new BelowSupportedServerVersionException();
		}
	}
	
	/**
	 * A name no helper recognizes returns false instead of throwing.
	 */
	public static boolean isSupportedOs(String osName){
		try {
			return getPlatform(osName).isSupportedOs(osName);
		} catch (WrongPlatformException e) {
			return false;
		}
	}

	public static boolean isWindowsPlatform(String osName) {
		return WindowsPlatformHelper.isWindowsPlatform(osName);
	}

	/**
	 * Detects the OS family from the raw collect-host-info script output based
	 * on the first {@code OS_NAME=} line. Leading {@code [sudo] password...:}
	 * prompts are stripped from each line before it is checked with
	 * {@link LinuxPlatformHelper#isValidKeyValue(String)}; the value is then
	 * trimmed, surrounding quotes stripped and routed through the platform checks.
	 *
	 * @param rawOutput raw collect-host-info script output
	 * @return the matching {@link TYPE} ({@link TYPE#LINUX} for any name that is
	 *         neither Windows nor AIX), or {@code null} when the output is
	 *         {@code null}, no {@code OS_NAME} line is found or the value is empty
	 */
	public static TYPE detectCollectedOsFamily(String rawOutput) {
		if (rawOutput == null) {
			return null;
		}
		for (String rawLine : rawOutput.split("\\r?\\n")) {
			String line = stripSudoPasswordPrompt(rawLine).trim();
			if (!LinuxPlatformHelper.isValidKeyValue(line)) {
				continue;
			}
			if (!"OS_NAME".equals(LinuxPlatformHelper.extractKey(line))) {
				continue;
			}
			String osName = StringUtils.strip(LinuxPlatformHelper.extractValue(line), "\"").trim();
			if (osName.isEmpty()) {
				return null;
			}
			// Windows is tested before AIX, and anything else defaults to LINUX, unlike
			// getPlatform(String), which throws for unrecognized names.
			if (WindowsPlatformHelper.isWindowsPlatform(osName)) {
				return TYPE.WINDOWS;
			} else if (AixPlatformHelper.isAixPlatform(osName)) {
				return TYPE.AIX;
			} else {
				return TYPE.LINUX;
			}
		}
		return null;
	}

	private static String stripSudoPasswordPrompt(String line) {
		// strip every leading "[sudo] password <stuff>:" prefix
		String result = line;
		// Peels prefixes one at a time, e.g. "[sudo] password for x: [sudo] password for x:
		// OS_NAME=AIX" becomes "OS_NAME=AIX". A prompt with no colon makes the whole line empty.
		while (result.startsWith(SUDO_PASSWORD_PROMPT)) {
			int colon = result.indexOf(':');
			if (colon < 0) {
				return "";
			}
			result = result.substring(colon + 1).stripLeading();
		}
		return result;
	}

	public static boolean isPhysicalWorkstation(String osName) {
		osName = LinuxPlatformHelper.extractUbuntuOsNameFromPrettyName(osName);
		for (String key : PHYSICAL_WORKSTATION_KEY) {
			if (Strings.CI.contains(osName, key)) {
				return true;
			}
		}
		// These fallbacks run on the name as transformed above.
		return WindowsPlatformHelper.isWindows10(osName) || WindowsPlatformHelper.isWindows7(osName);
	}

	/**
	 * Unrecognized names are treated as not above the maximum.
	 */
	public static boolean isAboveMaximumSupportedOsVersion(String osName, String osVersion) {
		try {
			return getPlatform(osName).isAboveMaximumSupportedOsVersion(osName, osVersion);
		} catch (WrongPlatformException e) {
			return false;
		}
	}

	/**
	 * Unrecognized names are treated as not below the minimum.
	 */
	public static boolean isBelowMinimumSupportedOsVersion(String osName, String osVersion) {
		try {
			return getPlatform(osName).isBelowMinimumSupportedOsVersion(osName, osVersion);
		} catch (WrongPlatformException e) {
			return false;
		}
	}


	public static TransporterHost getProxyTransporter(final GenericResolver gr, final DiscoveryItemAware<PhysicalDiscoveryItem> instance) throws Exception {
		// The one-element array carries the result out of the lambda. The reattach and lookup both
		// run inside gr.read.
		final TransporterHost[] result = new TransporterHost[1];
		gr.read(() -> {
			final PhysicalDiscoveryItem di = gr.reattach(instance).getDiscoveryItem();
			result[0] = getProxyTransporter(gr, di);
		});

		return result[0];
	}

	public static TransporterHost getProxyTransporter(GenericResolver gr,
													  PhysicalDiscoveryItem di) {
		// A null vid returns null without calling InventoryUtils.
		return di.getProxyTransporterVid() == null ? null : InventoryUtils.get(gr, di.getProxyTransporterVid());
	}

	public static String getProxyTransporterVid(PhysicalMachine instance) {
		return instance.getDiscoveryItem().getProxyTransporterVid();
	}

	public static TransporterHost getProxyTransporterFromDeploymentInfo(GenericResolver gr, PhysicalDeploymentInfo physicalDeploymentInfo) {
		TransporterHost proxyTransporter = null;
		PhysicalMachine physicalMachine = physicalDeploymentInfo.getPhysicalMachine();
		// A null machine or a null reattached discovery item leaves the result null.
		if(Objects.nonNull(physicalMachine)){
			PhysicalDiscoveryItem physicalDiscoveryItem = gr.reattach(physicalMachine.getDiscoveryItem());
			if(Objects.nonNull(physicalDiscoveryItem)){
				proxyTransporter = PhysicalUtils.getProxyTransporter(gr, physicalDiscoveryItem);
			}
		}
		return proxyTransporter;
	}

	public static TransporterHost getProxyTransporterFromVm(final GenericResolver gr, final PhysicalMachine vm) throws Exception {
		TransporterHost proxyTransporter = null;
		// The machine is reattached and its discovery item loaded inside readAndReturn; the
		// unchecked cast returns it as T.
		PhysicalDiscoveryItem di =  gr.readAndReturn(new ExecuteAndReturnClosure() {
			@SuppressWarnings("unchecked")
			@Override
			public <T> T execute() {
				PhysicalMachine localPm = gr.reattach(vm);
				return (T) gr.reattach(localPm.getDiscoveryItem());
			}
		});
		
		if(Objects.nonNull(di)){
			proxyTransporter = PhysicalUtils.getProxyTransporter(gr, di);
		}
		
		return proxyTransporter;
	}

	public static TransporterHostProxyInfo toTransporterHostProxyInfo(TransporterHost proxyTransporter) {
		// Null-tolerant, so callers can pass the possibly null result of getProxyTransporter
		// straight in.
		return Objects.isNull(proxyTransporter) ? null : proxyTransporter.toTransporterHostProxyInfo();
	}

	public static TransporterHostProxyInfoDto toTransporterHostProxyInfoDto(TransporterHost proxyTransporter) {
		return Objects.isNull(proxyTransporter) ? null : proxyTransporter.toTransporterHostProxyInfoDto();
	}

	public static TransporterHostProxyInfoDto getTransporterHostProxyInfoDtoByDi(GenericResolver gr, PhysicalDiscoveryItem di) {
		TransporterHost proxyTransporter = PhysicalUtils.getProxyTransporter(gr, di);
		return PhysicalUtils.toTransporterHostProxyInfoDto(proxyTransporter);
	}

	/**
	 * Any TYPE constant other than the three handled here makes the default branch throw
	 * IllegalArgumentException.
	 */
	private static PlatformHelper getPlatform(TYPE type) {
		PlatformHelper platformHelper;
		switch (type) {
			case LINUX:
				platformHelper = new LinuxPlatformHelper();
				break;
			case AIX:
				platformHelper = new AixPlatformHelper();
				break;
			case WINDOWS:
				platformHelper = new WindowsPlatformHelper();
				break;
			default:
				throw new IllegalArgumentException("Unsupported OS type: " + type);
		}
		return platformHelper;
	}

	private static PlatformHelper getPlatform(String osName) throws WrongPlatformException {
		TYPE type;
		// Order matters: Windows is tested first, then supported Linux, then AIX, so a name
		// passing the Linux check resolves to LINUX even if it contains "aix".
		if (WindowsPlatformHelper.isWindowsPlatform(osName)) {
			type = TYPE.WINDOWS;
		} else if (LinuxPlatformHelper.isSupportedLinuxOs(osName)) {
			type = TYPE.LINUX;
		} else if (AixPlatformHelper.isAixPlatform(osName)){
			type = TYPE.AIX;
		}else {
			throw new WrongPlatformException();
		}
		return getPlatform(type);
	}

}
