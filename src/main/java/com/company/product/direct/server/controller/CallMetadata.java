package com.company.product.direct.server.controller;

import com.company.product.direct.server.controller.interfaces.UploadFileInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * What a method called through the router may need to know about its call: the request and
 * response (HTTP ones, or the socket message of a call forwarded by an MSP), the caller's address,
 * the uploaded files with their names on the client, and a file name for a file it answers with.
 */
public class CallMetadata {

    @Getter
    private final Object request;
    @Getter
    private final Object response;
    @Getter
    private final String callerAddress;
    @Getter
    @Setter
    private List<UploadFileInfo> originalFiles;
    @Getter
    @Setter
    private String responseCustomFileName;
    /**
     * Temporary files holding uploads, in upload order, with their names on the client.
     */
    private final Map<File, String> originalFileNames = new LinkedHashMap<>();

    public CallMetadata(Object request, Object response, String callerAddress) {
        this.request = request;
        this.response = response;
        this.callerAddress = callerAddress;
    }

    /**
     * Identifies the caller for rate limits (login attempts and the like): its address.
     */
    public String getCallIdentifier() {
        return callerAddress;
    }

    public void addOriginalFileName(File file, String originalName) {
        originalFileNames.put(file, originalName);
    }

    /**
     * The client-side name of an uploaded file, or null for a file that was not uploaded.
     */
    public String getFileOriginalName(File file) {
        return originalFileNames.get(file);
    }

    /**
     * Orders uploaded files as they were uploaded; files that were not uploaded come last.
     */
    public int compareIndex(File f1, File f2) {
        List<File> order = new ArrayList<>(originalFileNames.keySet());
        int i1 = order.indexOf(f1);
        int i2 = order.indexOf(f2);
        return Integer.compare(i1 < 0 ? Integer.MAX_VALUE : i1, i2 < 0 ? Integer.MAX_VALUE : i2);
    }
}
