package com.company.product.api.plugin.features.itemrestore.call.util;

import java.util.Map;

public interface FilesystemObjectNameResolver {
	String partitionToName(String uuid);

	String partitionFromName(String diskName, String partitionName);

	String diskToName(String uuid);

	String diskFromName(String name);

	String diskToPath(String mountPath);

	String getDiskPartNameByMountPath(String mountPath);

	Map<String, String> getDriveLetterToDiskPartNameMap();

	String getDiskPartNameByDriveLetter(String driveLetter);

	void putDriveLetterToDiskPartName(String driveLetter, String diskPartName);

}
