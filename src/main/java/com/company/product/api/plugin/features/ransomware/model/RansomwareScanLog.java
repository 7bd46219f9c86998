package com.company.product.api.plugin.features.ransomware.model;

import java.util.List;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class RansomwareScanLog {
	private String cleanReason;
	private String scanLogId;
	private String savepointRansomwareScanStatus;
	private String scanMethod;
	private RansomwareScanConstants.SCAN_RESULT_TYPE scanResultType;
	private DateTime createdTime;
	private String antivirusName;
	private List<String> infectedFiles;
	private String detail;
	private String scanLogPath;
	private String scanServerName;
	private Object value;
	private String value1;
	private String value2;
	private List<Object> list;
	private String value4;
	private DateTime dateTime;
	private String value6;
	private String value7;
	private String value8;
	private String value9;
	private Object value10;

	public RansomwareScanLog() {
	}

	public RansomwareScanLog(Object value, String value1, String value2, List<Object> list, String value4, DateTime dateTime, String value6, String value7, String value8, String value9, Object value10) {
		this.value = value;
		this.value1 = value1;
		this.value2 = value2;
		this.list = list;
		this.value4 = value4;
		this.dateTime = dateTime;
		this.value6 = value6;
		this.value7 = value7;
		this.value8 = value8;
		this.value9 = value9;
		this.value10 = value10;
	}
}
