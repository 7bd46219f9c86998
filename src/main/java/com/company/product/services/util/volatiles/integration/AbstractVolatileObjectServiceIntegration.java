package com.company.product.services.util.volatiles.integration;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.features.volatiles.SupportsVolatileObjectProcessing;
import com.company.product.api.plugin.features.volatiles.call.RemoveVolatileObjectRequest;
import com.company.product.api.plugin.misc.EndpointInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.model.VolatileObject;
import com.company.product.utils.serialization.SerializationUtils;

import com.google.gson.Gson;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Base of the integrations that remove tracked objects through a hypervisor plugin: the plugin of
 * the object's hypervisor is asked to remove it at the endpoint the subclass builds from the
 * stored data.
 */
public abstract class AbstractVolatileObjectServiceIntegration implements VolatileObjectServiceIntegration {

    @Autowired
    @Qualifier("AlerterMain")
    protected Alerter alerter;

    @Autowired
    @Qualifier("AlerterDump")
    protected Alerter alerterDump;

    @Autowired
    protected GenericResolver gr;

    @Autowired
    protected PluginService pluginService;

    protected final Gson gson = SerializationUtils.getSharedGsonNonPrettyInstance();

    /**
     * The plugin's volatile object feature.
     */
    protected abstract SupportsVolatileObjectProcessing getService(Plugin plugin);

    /**
     * Where the plugin reaches the object's system, or null when that system is gone.
     */
    protected abstract EndpointInfo constructEndpointInfo(VolatileObject vo, VolatileObjectInfo voInfo);

    /**
     * Has the plugin of the object's hypervisor remove the object.
     *
     * @throws VolatileObjectServiceException when the system cannot be reached or the removal fails
     */
    protected void removePluginObject(VolatileObject vo, VolatileObjectInfo voInfo, PluginEventListener listener) throws VolatileObjectServiceException {
        EndpointInfo endpoint = constructEndpointInfo(vo, voInfo);
        if (endpoint == null) {
            throw new VolatileObjectServiceException("No endpoint to remove " + vo.getName());
        }
        try {
            Plugin plugin = pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.valueOf(vo.getHvType().name()),
                new PluginLogServiceImpl(alerter, alerterDump));
            getService(plugin).remove(new RemoveVolatileObjectRequest()
                .setObjectType(vo.getObjectTypeId())
                .setObjectIdentifier(vo.getObjectId())
                .setFailureCount(vo.getFailureCount() == null ? 0L : vo.getFailureCount().longValue())
                .setPluginEventListener(listener)
                .setEndpointInfo(endpoint));
        } catch (Throwable t) {
            throw new VolatileObjectServiceException(t);
        }
    }
}
