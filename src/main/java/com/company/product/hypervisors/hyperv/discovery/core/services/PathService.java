package com.company.product.hypervisors.hyperv.discovery.core.services;

import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.Path;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The storage paths recorded on a Hyper-V host.
 */
@Service("HypervPathService")
public class PathService {
    @Autowired
    private GenericResolver gr;


    @Transactional(readOnly = true)
    public List<Path> getByHost(HypervHost host) throws HypervDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(Path.class, null, "host", host);
        }
        catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * A path of an accessible host is accessible too; a path of a host that is not accessible is
     * marked INACCESSIBLE. The path is stamped with the time of the refresh.
     */
    @Transactional
    public Path refresh(Path path) throws HypervDiscoveryServiceException {
        try {
            Path localPath = gr.reattach(path);
            HypervHost host = localPath.getHost();

            localPath.setCondition(host.isAccessible() ? Hierarchical.CONDITION.NORMAL : Hierarchical.CONDITION.INACCESSIBLE);
            localPath.setUpdated(new DateTime());

            return gr.save(localPath);
        }
        catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }
}
