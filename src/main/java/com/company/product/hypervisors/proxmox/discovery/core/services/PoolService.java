package com.company.product.hypervisors.proxmox.discovery.core.services;

import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxPool;
import com.company.product.hypervisors.proxmox.discovery.core.operations.refresh.RefreshContext;
import com.company.product.hypervisors.proxmox.discovery.core.services.call.PoolDiscoveryRequest;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.libs.proxmox.model.GetPoolRequest;
import com.company.product.libs.proxmox.model.Pool;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Creates, updates and refreshes the resource pools of a discovery item. The pool id doubles as
 * the uuid.
 */
@Service("ProxmoxPoolService")
public class PoolService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Transactional(readOnly = true)
    public List<ProxmoxPool> getByDiscoveryItem(ProxmoxDiscoveryItem di) throws ProxmoxDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(ProxmoxPool.class, Restriction.NAME_ASC_CI, "discoveryItem", di);
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    /**
     * Any failure, checked or not, is wrapped and rolls back the whole discovery write.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public ProxmoxPool discover(PoolDiscoveryRequest request) throws ProxmoxDiscoveryServiceException {
        try {
            final Pool proxmoxPool = request.getPool();
            final RefreshContext context = request.getRefreshContext();
            final ProxmoxDiscoveryItem di = gr.reattach(context.getDiscoveryItem());
            final String uuid = proxmoxPool.getPoolId();

            alerter.l7info(Options.prefixedBy(di), "proxmox.services.pool.start", uuid, proxmoxPool.toString());

            final List<ProxmoxPool> pools = gr.getMultipleByAttribute(ProxmoxPool.class, null, "discoveryItem", di, "uuid", uuid);
            final ProxmoxPool pool;
            if (pools.isEmpty()) {
                pool = new ProxmoxPool()
                        .setDiscoveryItem(di)
                        .setUuid(uuid)
                        .setAdded(context.getTimestamp());
            } else {
                if (pools.size() != 1) {
                    throw new ProxmoxDiscoveryServiceException(Lang.get("proxmox.services.pool.duplicate.uuid", uuid));
                }
                pool = pools.get(0);
            }
            pool.setName(uuid)
                    .setUpdated(context.getTimestamp());
            pool.setCondition(Hierarchical.CONDITION.NORMAL);
            final ProxmoxPool saved = gr.save(pool);

            alerter.l7info(Options.prefixedBy(di), "proxmox.services.pool.end", uuid, saved.toString());
            return saved;
        } catch (ProxmoxDiscoveryServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    /**
     * Reads the pool again from its discovery item's host. A pool that is gone is marked with the
     * condition the failure resolves to instead of failing the refresh.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public ProxmoxPool refresh(ProxmoxPool pool) throws ProxmoxDiscoveryServiceException {
        try {
            final ProxmoxPool localPool = gr.reattach(pool);
            final ProxmoxDiscoveryItem di = gr.reattach(localPool.getDiscoveryItem());
            try (ProxmoxService service = ProxmoxUtils.createProxmoxService(gr, di, di.getHost())) {
                final Pool proxmoxPool;
                try {
                    proxmoxPool = service.getPool(new GetPoolRequest(localPool.getUuid()));
                } catch (Throwable t) {
                    alerter.l7info(Options.prefixedBy(di), "proxmox.services.discovery.ict.exist.check", localPool.getName(), t.getMessage());
                    localPool.setUpdated(DatetimeUtils.getCurrentDatetime());
                    localPool.setCondition(ProxmoxUtils.resolveCondition(t));
                    return gr.save(localPool);
                }
                final RefreshContext context = new RefreshContext(di, null, null, service, DatetimeUtils.getCurrentDatetime());
                return discover(new PoolDiscoveryRequest().setPool(proxmoxPool).setRefreshContext(context));
            }
        } catch (ProxmoxDiscoveryServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }
}
