package com.company.product.services.home.updateCheck.core.call;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * What the update server tells of the newest product version and of the downloads for it. The maps of the
 * components are keyed by the short product version that they belong to.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ProductUpdateCheckResponse {

    @Getter
    @Setter
    @Accessors(chain = true)
    public static class DownloadLinkInfo {
        private String link;
        private String hash;
    }

    @Getter
    @Setter
    @Accessors(chain = true)
    public static class BmrDownloadLinkInfo {
        private String link;
        private String checksum;
    }

    /**
     * A download for each operating system.
     */
    @Getter
    @Setter
    @Accessors(chain = true)
    public static class DownloadLinkInfoWrapper {
        private DownloadLinkInfo linux;
        private DownloadLinkInfo windows;
    }

    private String productVersion;
    private String productVersionShort;
    /**
     * The installer link of each product type, and its hash under the type's name with the hash suffix.
     */
    private Map<String, String> productTypeDownloadLinkMap;
    private Map<String, DownloadLinkInfo> productVersionNutanixTransporterDiskDownloadLinkMap;
    private Map<String, DownloadLinkInfo> productVersionLinuxTransporterDownloadLinkMap;
    private Map<String, DownloadLinkInfoWrapper> productVersionActiveTransporterDownloadLinkMap;
    private Map<String, BmrDownloadLinkInfo> bmrIsoMap;
}
