/*
 * Carries the outcome of preparing a file system structure collection: availability, an error
 * message, an insufficient-permissions flag, an OS type and the volumes found. The no-argument
 * constructor marks a result usable, and the message constructor marks it unavailable.
 * FileSystemStructureAction reads isAvailable and isInsufficientPermissions, and on success hands
 * the whole response to a converter that builds the job's file system structure state. Setters
 * return this so a result can be built in one chained expression.
 */
package com.company.product.services.job.run.processing.action.jobObject.fss;

import java.util.ArrayList;
import java.util.List;

public class FileSystemStructureStateResponse {

    public enum OS_TYPE {
        WINDOWS,
        LINUX
    }

    /**
     * Changed only by the constructors and setAvailable; errorMessage has no setter, so a message
     * comes only from the second constructor.
     */
    private boolean available;
    /**
     * Read by the action only when available is false; it then raises a permissions alarm as well
     * as skipping.
     */
    private boolean insufficientPermissions;
    private String errorMessage;
    /**
     * No constructor sets it, so it stays null until setOsType is called.
     */
    private OS_TYPE osType;
    /**
     * Starts empty, so a response with no volumes returns an empty list rather than null, unless
     * setVolumes replaces it.
     */
    private List<Volume> volumes = new ArrayList<>();

    public FileSystemStructureStateResponse() {
        available = true;
    }

    /**
     * Marks the result unavailable and leaves insufficientPermissions false until it is set.
     */
    public FileSystemStructureStateResponse(String errorMessage) {
        available = false;
        this.errorMessage = errorMessage;
    }

    public OS_TYPE getOsType() {
        return osType;
    }

    public void setOsType(OS_TYPE osType) {
        this.osType = osType;
    }

    public boolean isAvailable() {
        return available;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public FileSystemStructureStateResponse setAvailable(boolean available) {
        this.available = available;
        return this;
    }

    public boolean isInsufficientPermissions() {
        return insufficientPermissions;
    }

    public FileSystemStructureStateResponse setInsufficientPermissions(boolean insufficientPermissions) {
        this.insufficientPermissions = insufficientPermissions;
        return this;
    }

    /**
     * Returns the stored list itself, so adding to it changes this response.
     */
    public List<Volume> getVolumes() {
        return volumes;
    }

    public FileSystemStructureStateResponse setVolumes(List<Volume> volumes) {
        this.volumes = volumes;
        return this;
    }


    /**
     * One volume entry. Most string fields start as empty strings, so unset values print as empty;
     * status, layout and partitionUuid start as null, and so does type.
     */
    public static class Volume {

        public enum TYPE {PHYSICAL, LOGICAL, UNKNOWN}

        private String diskId = "";
        private String driveLetter = "";
        private String name = "";
        /**
         * Starts at 0 rather than null, though setSize accepts null.
         */
        private Long size = 0L;
        private String status;
        private TYPE type;
        private String layout;
        private String typeName = "";
        private String path = "";
        private String uuid = "";
        private String partitionUuid;
        private String fileSystem = "";
        private String fileSystemVersion = "";
        private String diskIdentifier = "";
        private boolean isBoot = false;
        /**
         * Starts empty and only grows through addPhysicalVolume; no setter replaces it, and the
         * getter returns the same list.
         */
        private List<String> physicalVolumes = new ArrayList<>();
        private String mountPoint = "";

        public String getName() {
            return name;
        }

        public Volume setName(String name) {
            this.name = name;
            return this;
        }

        public Long getSize() {
            return size;
        }

        public Volume setSize(Long size) {
            this.size = size;
            return this;
        }

        public String getTypeName() {
            return typeName;
        }

        public Volume setTypeName(String typeName) {
            this.typeName = typeName;
            return this;
        }

        public String getDiskId() {
            return diskId;
        }

        public Volume setDiskId(String diskId) {
            this.diskId = diskId;
            return this;
        }

        public TYPE getType() {
            return type;
        }

        public Volume setType(TYPE type) {
            this.type = type;
            return this;
        }

        public String getDriveLetter() {
            return driveLetter;
        }

        public Volume setDriveLetter(String driveLetter) {
            this.driveLetter = driveLetter;
            return this;
        }

        public String getPath() {
            return path;
        }

        public Volume setPath(String path) {
            this.path = path;
            return this;
        }

        public String getUuid() {
            return uuid;
        }

        public Volume setUuid(String uuid) {
            this.uuid = uuid;
            return this;
        }

        public List<String> getPhysicalVolumes() {
            return physicalVolumes;
        }

        /**
         * Appends without checking for duplicates, so adding the same name twice stores it twice.
         */
        public Volume addPhysicalVolume(String physicalVolume) {
            this.physicalVolumes.add(physicalVolume);
            return this;
        }

        public String getFileSystem() {
            return fileSystem;
        }

        public Volume setFileSystem(String fileSystem) {
            this.fileSystem = fileSystem;
            return this;
        }

        public String getLayout() {
            return layout;
        }

        public Volume setLayout(String layout) {
            this.layout = layout;
            return this;
        }

        public String getStatus() {
            return status;
        }

        public Volume setStatus(String status) {
            this.status = status;
            return this;
        }

        public String getPartitionUuid() {
            return partitionUuid;
        }

        public Volume setPartitionUuid(String partitionUuid) {
            this.partitionUuid = partitionUuid;
            return this;
        }

        public String getFileSystemVersion() {
            return fileSystemVersion;
        }

        public Volume setFileSystemVersion(String fileSystemVersion) {
            this.fileSystemVersion = fileSystemVersion;
            return this;
        }

        public String getDiskIdentifier() {
            return diskIdentifier;
        }

        public Volume setDiskIdentifier(String diskIdentifier) {
            this.diskIdentifier = diskIdentifier;
            return this;
        }

        public boolean isBoot() {
            return isBoot;
        }

        public Volume setBoot(boolean isBoot) {
            this.isBoot = isBoot;
            return this;
        }

        public String getMountPoint() {
            return mountPoint;
        }

        public Volume setMountPoint(String mountPoint) {
            this.mountPoint = mountPoint;
            return this;
        }

        /**
         * Lists every field on one line; null fields print as the text null.
         */
        @Override
        public String toString() {
            return "Volume{" +
                    "diskId='" + diskId + '\'' +
                    ", driveLetter='" + driveLetter + '\'' +
                    ", name='" + name + '\'' +
                    ", size=" + size +
                    ", status='" + status + '\'' +
                    ", type=" + type +
                    ", isBoot=" + isBoot +
                    ", layout='" + layout + '\'' +
                    ", typeName='" + typeName + '\'' +
                    ", path='" + path + '\'' +
                    ", uuid='" + uuid + '\'' +
                    ", partitionUuid='" + partitionUuid + '\'' +
                    ", fileSystem='" + fileSystem + '\'' +
                    ", fileSystemVersion='" + fileSystemVersion + '\'' +
                    ", diskIdentifier='" + diskIdentifier + '\'' +
                    ", physicalVolumes=" + physicalVolumes +
                    "', mountPoint=" + mountPoint +
                    '}';
        }
    }

    /**
     * Prints availability, error message and volumes, each volume through Volume.toString;
     * insufficientPermissions and osType are left out.
     */
    @Override
    public String toString() {
        return "FileSystemStructureStateResponse{" +
                "\navailable=" + available +
                ",\n errorMessage='" + errorMessage + '\'' +
                ",\n volumes=" + volumes +
                '}';
    }
}
