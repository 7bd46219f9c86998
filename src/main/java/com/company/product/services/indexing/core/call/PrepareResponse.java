package com.company.product.services.indexing.core.call;

import com.company.product.services.indexing.core.dto.FileIndexingDiskVolumeInfoDto;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * The volumes found to index, or why none could be found.
 */
@Getter
public class PrepareResponse {
    private final boolean failed;
    private final String reason;
    private final List<FileIndexingDiskVolumeInfoDto> diskVolumeInfo;

    private PrepareResponse(boolean failed, String reason, List<FileIndexingDiskVolumeInfoDto> diskVolumeInfo) {
        this.failed = failed;
        this.reason = reason;
        this.diskVolumeInfo = diskVolumeInfo;
    }

    public static PrepareResponse success(List<FileIndexingDiskVolumeInfoDto> diskVolumeInfo) {
        return new PrepareResponse(false, null, diskVolumeInfo == null ? new ArrayList<>() : diskVolumeInfo);
    }

    public static PrepareResponse failed(String reason) {
        return new PrepareResponse(true, reason, new ArrayList<>());
    }

    public static PrepareResponse failed(Throwable t) {
        return failed(Utils.getDescription(t));
    }
}
