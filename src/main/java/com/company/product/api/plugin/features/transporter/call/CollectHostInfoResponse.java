package com.company.product.api.plugin.features.transporter.call;

import com.company.product.api.plugin.features.transporter.call.CollectHostInfoResponse.BIOS_TYPE;
import com.company.product.api.plugin.features.transporter.call.CollectHostInfoResponse.Cpu;
import com.company.product.api.plugin.features.transporter.call.CollectHostInfoResponse.Disk;
import com.company.product.api.plugin.features.transporter.call.CollectHostInfoResponse.Nic;
import com.company.product.api.plugin.features.transporter.call.CollectHostInfoResponse.OS_TYPE;
import java.util.List;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class CollectHostInfoResponse {
	private boolean available;
	private List<Disk> disks;
	private List<Cpu> cpus;
	private List<Nic> nics;
	private String osName;
	private String osVersion;
	private String osDisplayVersion;
	private String hostName;
	private BIOS_TYPE biosType;
	private ARCH cpuArchitecture;
	private String biosId;
	private long memorySize;
	private String memoryType;
	private List<CollectHostInfoResponse.Volume> volumes;
	private List<CollectHostInfoResponse.VideoAdapter> videoAdapters;
	private OS_TYPE osType;
	private String errorMessage;
	private String transporterError;
	private String value;

	public CollectHostInfoResponse() {
	}

	public CollectHostInfoResponse(String value) {
		this.value = value;
	}

	public enum Disk {
		CONTROLLER_TYPE, TYPE
	}

	public enum Cpu {
		
	}

	public enum Nic {
		
	}

	public enum Volume {
		TYPE
	}

	public enum OS_TYPE {
		AIX, LINUX, WINDOWS
	}

	public enum VideoAdapter {
		
	}

	public enum BIOS_TYPE {
		BIOS, UEFI
	}
}
