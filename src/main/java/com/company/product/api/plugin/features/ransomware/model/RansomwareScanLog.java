package com.company.product.api.plugin.features.ransomware.model;

import java.util.List;

import org.joda.time.DateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The log of a malware scan of a savepoint: its outcome, the antivirus and scan server that ran
 * it, the infected files it found, and where its full log is kept.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString(exclude = "detail")
public class RansomwareScanLog {
	private RansomwareScanConstants.SCAN_RESULT_TYPE scanResultType;
	private String scanLogId;
	private String antivirusName;
	private List<String> infectedFiles;
	/** The scan log itself, shortened. */
	private String detail;
	private DateTime createdTime;
	private String scanLogPath;
	private String scanServerName;
	private String savepointRansomwareScanStatus;
	private String scanMethod;
	/** Why a savepoint was marked clean without a scan. */
	private String cleanReason;

	public RansomwareScanLog() {
	}

	public RansomwareScanLog(RansomwareScanConstants.SCAN_RESULT_TYPE scanResultType, String scanLogId, String antivirusName,
			List<String> infectedFiles, String detail, DateTime createdTime, String scanLogPath, String scanServerName,
			String savepointRansomwareScanStatus, String scanMethod, String cleanReason) {
		this.scanResultType = scanResultType;
		this.scanLogId = scanLogId;
		this.antivirusName = antivirusName;
		this.infectedFiles = infectedFiles;
		this.detail = detail;
		this.createdTime = createdTime;
		this.scanLogPath = scanLogPath;
		this.scanServerName = scanServerName;
		this.savepointRansomwareScanStatus = savepointRansomwareScanStatus;
		this.scanMethod = scanMethod;
		this.cleanReason = cleanReason;
	}
}
