package com.company.product.services.ransomware.run.core.events;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.interfaces.RelatedEntityAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.RenderingUtils;

import lombok.AccessLevel;
import lombok.Getter;

@EventObject(
		id = "rd2",
		uuid = "0E991DC8C74941DC92C247B9AD8D8935",
		supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
@Getter
public class RansomwareScanRunFailedEvent extends AbstractEvent implements ParameterAware, RelatedEntityAware {

	// Constants map to message keys in the constructor's switch below; a constant added here
	// without its own case leaves reasonFailed empty.
	public enum FAILED_REASON {
		MOUNT_DISK_FAILED,
		ENCRYPTED_SAVEPOINT_PASSWORD_MISSING,
		SAVE_POINT_NOT_FOUND,
		SCAN_DISK_FAILED
	}

	public enum FAILED_MOUNT_DISK_REASON
	{
		TRANSPORTER_MAXIMUM_LOAD_EXCEEDED,
		NOT_ENOUGH_DRIVE_LETTERS,
		UNKNOWN,
		MISSING_LINUX_PACKAGES,
		PARTITION_MOUNT_FAILED,
		USE_WINDOWS_SCAN_SERVER_FOR_LINUX_SAVEPOINT,
		TRANSPORTER_INTERNAL_ERROR,
		EC2_PRIVATE_ADDRESS_UNREACHABLE
	}

	// One activity type id shared by every instance; getRParam below is its only accessor and
	// pairs it with lParam.
	@Getter(AccessLevel.NONE)
	private static Long rParam = ResourceConstants.TYPE.ACTIVITY.getTypeUuid();

	private String[] relatedVids;
	private Long lParam;

	public RansomwareScanRunFailedEvent(String sourceName, String sourceType, String sourceRepositoryVid,
			String scanServerName,
			Long activityId,
			FAILED_REASON reason,
			FAILED_MOUNT_DISK_REASON mountDiskReasonFailed,
			String scanReasonFailed,
			int secondsSpent)
	{
		String reasonFailed = "";
		// A null reason throws NullPointerException here, since Java cannot switch on a null enum.
		switch (reason)
		{
			case MOUNT_DISK_FAILED:
				String detailReason;
				// Entered only for MOUNT_DISK_FAILED; mountDiskReasonFailed must then be non-null
				// or this throws NullPointerException. Other reasons ignore it.
				switch (mountDiskReasonFailed)
				{
					case TRANSPORTER_MAXIMUM_LOAD_EXCEEDED:
						detailReason = Lang.get("services.ransomware.scan.run.failed.text1.detail1");
						break;
					case NOT_ENOUGH_DRIVE_LETTERS:
						detailReason = Lang.get("services.ransomware.scan.run.failed.text1.detail2");
						break;
					case MISSING_LINUX_PACKAGES:
						detailReason = Lang.get("services.ransomware.scan.run.failed.text1.detail3");
						break;
					// Key suffixes do not follow enum order: PARTITION_MOUNT_FAILED uses detail6
					// while USE_WINDOWS_SCAN_SERVER_FOR_LINUX_SAVEPOINT uses detail4.
					case PARTITION_MOUNT_FAILED:
						detailReason = Lang.get("services.ransomware.scan.run.failed.text1.detail6");
						break;
					case USE_WINDOWS_SCAN_SERVER_FOR_LINUX_SAVEPOINT:
						detailReason = Lang.get("services.ransomware.scan.run.failed.text1.detail4");
						break;
					case EC2_PRIVATE_ADDRESS_UNREACHABLE:
						detailReason = Lang.get("services.ransomware.scan.run.failed.text1.detail7");
						break;
					// Covers UNKNOWN, TRANSPORTER_INTERNAL_ERROR and any constant added later.
					default:
						detailReason = Lang.get("services.ransomware.scan.run.failed.text1.detail5");
						break;
				}
				// scanServerName appears only in this message.
				reasonFailed = Lang.get("services.ransomware.scan.run.failed.text1", scanServerName, detailReason);
				break;

			case ENCRYPTED_SAVEPOINT_PASSWORD_MISSING:
				reasonFailed = Lang.get("services.ransomware.scan.run.failed.text2");
				break;

			case SAVE_POINT_NOT_FOUND:
				reasonFailed = Lang.get("services.ransomware.scan.run.failed.text3");
				break;

			case SCAN_DISK_FAILED:
				// scanReasonFailed is used only for this reason, and a null value gets the generic
				// message.
				reasonFailed = scanReasonFailed != null ? scanReasonFailed :
						Lang.get("services.ransomware.scan.antivirus.unrecognized.exit.code");
				break;
		}

		setL7Title("services.ransomware.scan.run.failed.title", sourceName, sourceType);
		setL7Description("services.ransomware.scan.run.failed.text", sourceName, sourceType,
				RenderingUtils.prettySeconds(secondsSpent), reasonFailed);

		this.lParam = activityId;

		setRelatedVids(sourceRepositoryVid);
	}

	public Long getRParam() {
		return rParam;
	}

	// The varargs array is stored as passed, without a copy.
	public void setRelatedVids(String... relatedVids) {
		this.relatedVids = relatedVids;
	}
}
