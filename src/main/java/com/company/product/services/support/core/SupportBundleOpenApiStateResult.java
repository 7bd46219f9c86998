/*
 * Flat view of the latest support bundle, returned by the open API state operation and filled
 * through chained setters that each return the same instance.
 */
package com.company.product.services.support.core;

import java.util.List;

public class SupportBundleOpenApiStateResult {

    /**
     * Left false by absent(), where every other field keeps its Java default: null strings, size
     * and errorTypes, false flags and a zero errorCount.
     */
    private boolean present;
    private String name;
    /**
     * As filled by the service, the enum constant name of the bundle state, or null when the
     * bundle has none.
     */
    private String state;
    /**
     * As filled by the service, the added time converted to UTC and formatted by Joda's
     * DateTime.toString, or null.
     */
    private String added;
    private String filename;
    private Long size;
    private boolean sent;
    private boolean fileReadyForDownload;
    /**
     * Distinct error type names, while errorCount counts every error including repeats, so the
     * count can exceed the list size.
     */
    private List<String> errorTypes;
    private int errorCount;

    public static SupportBundleOpenApiStateResult absent() {
        return new SupportBundleOpenApiStateResult();
    }

    public boolean isPresent() {
        return present;
    }

    public SupportBundleOpenApiStateResult setPresent(boolean present) {
        this.present = present;
        return this;
    }

    public String getName() {
        return name;
    }

    public SupportBundleOpenApiStateResult setName(String name) {
        this.name = name;
        return this;
    }

    public String getState() {
        return state;
    }

    public SupportBundleOpenApiStateResult setState(String state) {
        this.state = state;
        return this;
    }

    public String getAdded() {
        return added;
    }

    public SupportBundleOpenApiStateResult setAdded(String added) {
        this.added = added;
        return this;
    }

    public String getFilename() {
        return filename;
    }

    public SupportBundleOpenApiStateResult setFilename(String filename) {
        this.filename = filename;
        return this;
    }

    public Long getSize() {
        return size;
    }

    public SupportBundleOpenApiStateResult setSize(Long size) {
        this.size = size;
        return this;
    }

    public boolean isSent() {
        return sent;
    }

    public SupportBundleOpenApiStateResult setSent(boolean sent) {
        this.sent = sent;
        return this;
    }

    public boolean isFileReadyForDownload() {
        return fileReadyForDownload;
    }

    public SupportBundleOpenApiStateResult setFileReadyForDownload(boolean fileReadyForDownload) {
        this.fileReadyForDownload = fileReadyForDownload;
        return this;
    }

    public List<String> getErrorTypes() {
        return errorTypes;
    }

    public SupportBundleOpenApiStateResult setErrorTypes(List<String> errorTypes) {
        this.errorTypes = errorTypes;
        return this;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public SupportBundleOpenApiStateResult setErrorCount(int errorCount) {
        this.errorCount = errorCount;
        return this;
    }
}
