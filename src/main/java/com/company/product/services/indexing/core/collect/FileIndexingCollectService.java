package com.company.product.services.indexing.core.collect;

import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.indexing.core.call.CleanupRequest;
import com.company.product.services.indexing.core.call.PrepareRequest;
import com.company.product.services.indexing.core.call.PrepareResponse;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Prepares and cleans up the indexing of the files of a VM by the guest's operating system. Only
 * Windows guests are indexed.
 */
@Service
public class FileIndexingCollectService {

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    private WindowsFileIndexingCollectService windowsFileIndexingCollectService;

    /**
     * The volumes of the VM to index; a failed response for a guest that is not Windows.
     */
    public PrepareResponse prepare(final PrepareRequest request) throws Exception {
        VirtualMachine vm = request.getVm();
        if (!isWindows(vm)) {
            String reason = Lang.get("services.file.indexing.error.os.not.supported", vm.getName());
            alerter.l7warn(Options.prefixedBy(vm), "services.file.indexing.error.os.not.supported", vm.getName());
            return PrepareResponse.failed(reason);
        }
        return windowsFileIndexingCollectService.prepare(request);
    }

    /**
     * Removes what the indexing left in the VM; nothing to do for a guest that is not Windows.
     * Never throws.
     */
    public void cleanup(final CleanupRequest request) {
        if (isWindows(request.getVm())) {
            windowsFileIndexingCollectService.cleanup(request);
        }
    }

    /**
     * A guest whose operating system is unknown is taken as Windows, the only one indexed.
     */
    private boolean isWindows(VirtualMachine vm) {
        VirtualMachine.OS_TYPE osType = vm.getOsType();
        return osType == null || osType == VirtualMachine.OS_TYPE.WINDOWS || osType == VirtualMachine.OS_TYPE.UNKNOWN;
    }
}
