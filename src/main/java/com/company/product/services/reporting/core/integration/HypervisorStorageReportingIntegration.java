package com.company.product.services.reporting.core.integration;

import com.company.product.api.services.job.summary.dto.StorageInfoDto;
import com.company.product.dto.ImmutablePair;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.reporting.core.dto.ReportStorageInfoDto;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.RenderingUtils;

import org.springframework.stereotype.Component;

/**
 * The hypervisor types whose replication, recovery and flash boot jobs write to a storage of the
 * hypervisor (a VMware datastore, a Hyper-V path, a Proxmox storage): their storages are rendered
 * from the storage info, as VME renders its own, under the labels of the storage's hypervisor
 * type. The rest is what the default integration contributes.
 */
@Component
public class HypervisorStorageReportingIntegration extends DefaultReportingIntegration {

    @Override
    public ReportStorageInfoDto getReportStorageInfo(StorageInfoDto storageInfo) {
        String freeSpace = Lang.get("service.reporting.storage.free.info",
                RenderingUtils.prettyBytes(storageInfo.getFree()),
                RenderingUtils.percentToStr(storageInfo.getFree(), storageInfo.getSize()),
                RenderingUtils.prettyBytes(storageInfo.getSize()));
        String prefix = InventoryTypeService.getTypeInfoFromVid(storageInfo.getVid()).getHvType().name().toLowerCase() + ".";
        ImmutablePair<String, Integer> icon = getStorageIconAndPosition(storageInfo);
        return new ReportStorageInfoDto()
                .setUuid(storageInfo.getVid())
                .setName(storageInfo.getName())
                .setProperties(CollectionUtils.lmap("service.reporting.storage.free", freeSpace))
                .setIcon(icon.getOne())
                .setIconPos(icon.getTwo())
                .setStorageType(Lang.get(prefix + "service.reporting.storage"))
                .setStorageTypeName(Lang.get(prefix + "service.reporting.storage.name"));
    }
}
