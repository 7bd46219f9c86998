/*
 * Holds the parameters of an asynchronous disk scan request, and Lombok generates chained getters
 * and setters so each setter returns this request.
 */
package com.company.product.services.ransomware.scanserver.core.call;

import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.ransomware.scanserver.core.dto.AntivirusInfo;

import java.util.Map;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ScanDiskRequest extends AsyncSupportedRequest {

    // request vid of the parent backup job
    private String uuid;
    private String agentSession;
    private Integer scanTimeout;
    private Map<String, String> disks;
    private String backupName;
    private String jobObjectVid;
    private StopListener stopListener;
    private AntivirusInfo antivirusInfo;
    /**
     * Set once at construction from a random UUID; being final, it gets a getter but no setter, so
     * each request instance keeps its own scan id.
     */
    private final String scanId = UUID.randomUUID().toString();

    /**
     * stopListener is also left out of the printed text.
     */
    @Override
    public String toString() {
        // This reads antivirusInfo's name when antivirusInfo is set, and prints null otherwise.
        // uuid and scanId are not printed.
        return "ScanDiskRequest{" +
                "agentSession='" + agentSession + '\'' +
                ", scanTimeout=" + scanTimeout +
                ", disks=" + disks +
                ", backupName='" + backupName + '\'' +
                ", jobObjectVid='" + jobObjectVid + '\'' +
                ", antivirusName=" + (antivirusInfo == null ? null : antivirusInfo.getName()) +
                '}';
    }
}
