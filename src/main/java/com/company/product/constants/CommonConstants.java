package com.company.product.constants;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Constants and enumerations shared by the whole product. Where an enum's ordinal is stored, new constants go last.
 */
public final class CommonConstants {

	private CommonConstants() {
	}

	public static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;

	/**
	 * The value stored for a size or count that has not been collected.
	 */
	public static final int NO_DATA = -1;

	/**
	 * The scale of progress values that are kept with two decimals, 100% being 10000.
	 */
	public static final int PROGRESS_10000 = 10000;

	/**
	 * The daily window of the self backup of the database, as HH:mm.
	 */
	public static final String DATABASE_BACKUP_TIME_START = "00:00";
	public static final String DATABASE_BACKUP_TIME_END = "06:00";

	/**
	 * The days before expiry of the SSL certificate on which a warning is sent, largest first.
	 */
	public static final List<Integer> SSL_CERTIFICATE_EXPIRATION_WARNING_DAYS = List.of(30, 14, 7, 3, 1);

	public static final int TENANT_DATA_COLLECT_EVENT_LIMIT = 1000;
	public static final int TENANT_DATA_COLLECT_EVENT_FIRST_TIME_LIMIT = 10000;
	public static final int TENANT_DATA_COLLECT_EVENT_EVERY_TURN_LIMIT = 1000;
	/**
	 * Minutes to wait for a remote tenant to answer a data collection.
	 */
	public static final int TENANT_DATA_COLLECT_REMOTE_MAX_WAIT_TIME = 10;
	public static final int TENANT_DATA_INSERT_TENANT_EVENT_BATCH_SIZE = 500;

	/**
	 * The hypervisor (platform) of an item. The ordinal is stored in the database.
	 */
	public enum HvType {
		NONE,
		VMWARE,
		HYPERV,
		AWS,
		NUTANIX,
		PHYSICAL,
		OFFICE365,
		ORACLERMAN,
		PROXMOX,
		VCLOUD,
		VME,
		NAS,
		QUOBJECT;

		/**
		 * The name of the hypervisor type as reports give it.
		 */
		public String getValue() {
			return name();
		}
	}

	/**
	 * The kind of a job, as the savepoint metadata records it.
	 */
	public enum JobType {
		BACKUP("BACKUP"),
		BACKUP_COPY("BACKUP_COPY"),
		REPLICATION("REPLICATION"),
		FILE_LEVEL("FILE_LEVEL");

		private final String value;

		JobType(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		/**
		 * The job type of the value, or null when none has it.
		 */
		public static JobType getByValue(String value) {
			for (JobType type : values()) {
				if (type.value.equals(value)) {
					return type;
				}
			}
			return null;
		}
	}

	public enum ANTIVIRUS_SCAN_TYPE {
		QUICK,
		DEEP
	}

	/**
	 * The antivirus products that a scan server can run, by the name the scan server reports.
	 */
	public enum ANTIVIRUS_TYPE {
		WINDOWS_DEFENDER("Windows Defender"),
		CLAMAV("ClamAV");

		private final String antivirusName;

		ANTIVIRUS_TYPE(String antivirusName) {
			this.antivirusName = antivirusName;
		}

		public String getAntivirusName() {
			return antivirusName;
		}

		/**
		 * The type whose name is the given one, ignoring case, or null.
		 */
		public static ANTIVIRUS_TYPE getAntivirusTypeByAntivirusName(String antivirusName) {
			for (ANTIVIRUS_TYPE type : values()) {
				if (type.antivirusName.equalsIgnoreCase(antivirusName)) {
					return type;
				}
			}
			return null;
		}
	}

	public enum CLOCK_FORMAT {
		HOUR_12,
		HOUR_24
	}

	/**
	 * Why a discovery waits for the user to confirm the use of a transporter.
	 */
	public enum CONFIRM_REASON {
		NEW_VERSION,
		OLD_VERSION,
		UNSUPPORTED,
		HAS_CLUSTER_DISK,
		REUSE_TRANSPORTER,
		REUSE_PHYSICAL_AGENT,
		UPGRADE_PHYSICAL_AGENT_TO_TRANSPORTER
	}

	public enum CREDENTIAL_TYPE {
		PASSWORD,
		PRIVATE_KEY,
		PASSWORD_ENCRYPTION
	}

	public enum DATABASE_TYPE {
		INTERNAL,
		POSTGRESQL
	}

	/**
	 * The named timestamp formats that event texts refer to.
	 */
	public enum DATE_FORMAT {
		FORMAT1,
		FORMAT2,
		FORMAT3,
		FORMAT4,
		FORMAT5,
		FORMAT6,
		FORMAT7,
		FORMAT8,
		FORMAT9,
		FORMAT10,
		FORMAT11,
		FORMAT12
	}

	public enum DECIMAL_SYMBOL {
		DOT("."),
		COMMA(",");

		private final String value;

		DECIMAL_SYMBOL(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	public enum EMAIL_AUTHENTICATION_METHOD {
		SMTP_TRADITIONAL,
		GMAIL_OAUTH2,
		MICROSOFT365_OAUTH2
	}

	/**
	 * The tokens that event texts carry, by the type name written in the token.
	 */
	public enum EVENT_TOKEN {
		HELPLINK("helplink"),
		WEBLINK("weblink"),
		HELPCENTER("helpcenter"),
		KNOWLEDGEBASE("knowledgebase"),
		MORELINK("morelink"),
		RELDAYS("reldays"),
		ITEMLINK("itemlink"),
		ACTIONLINK("actionlink"),
		TIMESTAMP("timestamp"),
		BOLDTEXT("boldtext");

		private final String value;

		EVENT_TOKEN(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	public enum FIRST_DAY_OF_WEEK {
		SUNDAY,
		MONDAY
	}

	public enum INFECTED_STATISTIC_TYPE {
		REAL_TIME,
		LAST_MONTH,
		LAST_YEAR
	}

	/**
	 * A message posted to a running job.
	 */
	public enum JOB_MESSAGE {
		DISCARD
	}

	/**
	 * The long date patterns that can be configured.
	 */
	public enum LONG_DATE_FORMAT {
		DATELONG1("yyyy MMM dd"),
		DATELONG2("dd MMM yyyy"),
		DATELONG3("MMM dd, yyyy");

		private final String value;

		LONG_DATE_FORMAT(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	/**
	 * The long date patterns without the year, one for each {@link LONG_DATE_FORMAT}.
	 */
	public enum LONG_DATE_NY_FORMAT {
		DATELONGNY1("MMM dd", LONG_DATE_FORMAT.DATELONG1),
		DATELONGNY2("dd MMM", LONG_DATE_FORMAT.DATELONG2),
		DATELONGNY3("MMM dd", LONG_DATE_FORMAT.DATELONG3);

		private final String value;
		private final LONG_DATE_FORMAT longDateFormat;

		LONG_DATE_NY_FORMAT(String value, LONG_DATE_FORMAT longDateFormat) {
			this.value = value;
			this.longDateFormat = longDateFormat;
		}

		public String getValue() {
			return value;
		}

		public static LONG_DATE_NY_FORMAT getByLongDateFormat(LONG_DATE_FORMAT longDateFormat) {
			for (LONG_DATE_NY_FORMAT format : values()) {
				if (format.longDateFormat == longDateFormat) {
					return format;
				}
			}
			return null;
		}
	}

	/**
	 * The short date patterns that can be configured.
	 */
	public enum SHORT_DATE_FORMAT {
		DATESHORT1("yyyy/MM/dd"),
		DATESHORT2("dd/MM/yyyy"),
		DATESHORT3("MM/dd/yyyy");

		private final String value;

		SHORT_DATE_FORMAT(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	/**
	 * The short date patterns without the year, one for each {@link SHORT_DATE_FORMAT}.
	 */
	public enum SHORT_DATE_NY_FORMAT {
		DATESHORTNY1("MM/dd", SHORT_DATE_FORMAT.DATESHORT1),
		DATESHORTNY2("dd/MM", SHORT_DATE_FORMAT.DATESHORT2),
		DATESHORTNY3("MM/dd", SHORT_DATE_FORMAT.DATESHORT3);

		private final String value;
		private final SHORT_DATE_FORMAT shortDateFormat;

		SHORT_DATE_NY_FORMAT(String value, SHORT_DATE_FORMAT shortDateFormat) {
			this.value = value;
			this.shortDateFormat = shortDateFormat;
		}

		public String getValue() {
			return value;
		}

		public static SHORT_DATE_NY_FORMAT getByShortDateFormat(SHORT_DATE_FORMAT shortDateFormat) {
			for (SHORT_DATE_NY_FORMAT format : values()) {
				if (format.shortDateFormat == shortDateFormat) {
					return format;
				}
			}
			return null;
		}
	}

	/**
	 * The time patterns without seconds, one for each {@link CLOCK_FORMAT}.
	 */
	public enum SHORT_TIME_FORMAT {
		TIMESHORT12("h:mm a", CLOCK_FORMAT.HOUR_12),
		TIMESHORT24("HH:mm", CLOCK_FORMAT.HOUR_24);

		private final String value;
		private final CLOCK_FORMAT clockFormat;

		SHORT_TIME_FORMAT(String value, CLOCK_FORMAT clockFormat) {
			this.value = value;
			this.clockFormat = clockFormat;
		}

		public String getValue() {
			return value;
		}

		public static SHORT_TIME_FORMAT getByClockFormat(CLOCK_FORMAT clockFormat) {
			for (SHORT_TIME_FORMAT format : values()) {
				if (format.clockFormat == clockFormat) {
					return format;
				}
			}
			return null;
		}
	}

	/**
	 * The time patterns with seconds, one for each {@link CLOCK_FORMAT}.
	 */
	public enum LONG_TIME_FORMAT {
		TIMELONG12("h:mm:ss a", CLOCK_FORMAT.HOUR_12),
		TIMELONG24("HH:mm:ss", CLOCK_FORMAT.HOUR_24);

		private final String value;
		private final CLOCK_FORMAT clockFormat;

		LONG_TIME_FORMAT(String value, CLOCK_FORMAT clockFormat) {
			this.value = value;
			this.clockFormat = clockFormat;
		}

		public String getValue() {
			return value;
		}

		public static LONG_TIME_FORMAT getByClockFormat(CLOCK_FORMAT clockFormat) {
			for (LONG_TIME_FORMAT format : values()) {
				if (format.clockFormat == clockFormat) {
					return format;
				}
			}
			return null;
		}
	}

	public enum MONITORING_TYPE {
		VMWARE,
		RANSOMWARE
	}

	public enum PLATFORM {
		WINDOWS,
		LINUX
	}

	/**
	 * How a source ends up in a queue certificate install.
	 */
	public enum QUEUE_CERTIFICATE_TYPE {
		SELF_SIGNED,
		NEW_CERTIFICATE
	}

	public enum RANSOMWARE_SCAN_STATUS {
		NOT_SCANNED,
		NO_THREAT_DETECTED,
		CLEAN,
		INFECTED
	}

	/**
	 * How a job replaces a transporter that is not available.
	 */
	public enum REPLACEMENT_TRANSPORTER_MODE {
		NONE,
		AUTO,
		CUSTOM
	}

	/**
	 * What a job does when malware is found before a recovery.
	 */
	public enum SCAN_MALWARE_DETECTION {
		FAIL,
		CONTINUE
	}

	public enum SCAN_MODE {
		SCAN_ALL_UNSCANNED,
		SCAN_SELECTED,
		SCAN_IN_RANGE,
		FIND_LAST_NO_THREATS_DETECTED
	}

	public enum SMTP_CONNECTION_ENCRYPTION {
		NONE,
		SSL_REQUIRED,
		TLS_REQUIRED
	}

	/**
	 * Which local host name the mail client gives the SMTP server.
	 */
	public enum SMTP_LOCAL_HOST_MODE {
		DEFAULT,
		DNS,
		CUSTOM
	}

	/**
	 * The TLS version used with STARTTLS; DEFAULT leaves the choice to the mail client.
	 */
	public enum SMTP_TLS_VERSION {
		DEFAULT,
		TLS10,
		TLS11,
		TLS12,
		TLS13
	}

	/**
	 * The tape storage a job writes to.
	 */
	public enum TARGET_TAPE_STORAGE {
		TAPE_LIBRARY,
		STANDALONE_TAPE_DRIVE,
		MEDIA_POOL
	}

	/**
	 * The kinds of data collected from the tenants.
	 */
	public enum TENANT_DATA_COLLECT_TYPE {
		AGENDA,
		LICENSE
	}

	/**
	 * How the allowed variation of the data path cost is given: as an absolute threshold or as a percentage.
	 */
	public enum TRANSPORTER_VARIATION_MODE {
		THRESHOLD,
		PERCENTAGE
	}

	public enum UI_DARK_MODE_BEHAVIOR {
		DEFAULT,
		LIGHT,
		DARK
	}

	/**
	 * How volatile objects that keep failing are processed.
	 */
	public enum VO_PROCESSING_TYPE {
		DEFAULT,
		ALTERNATIVE
	}
}
