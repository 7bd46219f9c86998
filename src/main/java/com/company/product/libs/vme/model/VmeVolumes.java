package com.company.product.libs.vme.model;

/**
 * Helpers on VM volumes.
 */
public final class VmeVolumes {

    private VmeVolumes() {
    }

    /** A volume that is not the root volume of its server holds data. */
    public static boolean isDataDisk(VolumeDto volume) {
        return volume != null && !"root".equalsIgnoreCase(volume.getVolumeCategory()) && !"root".equalsIgnoreCase(volume.getName());
    }

    /** The label of a disk: its name, else the device name, else its id. */
    public static String diskLabel(String name, String deviceDisplayName, String id) {
        if (name != null && !name.isEmpty()) {
            return name;
        }
        if (deviceDisplayName != null && !deviceDisplayName.isEmpty()) {
            return deviceDisplayName;
        }
        return id;
    }
}
