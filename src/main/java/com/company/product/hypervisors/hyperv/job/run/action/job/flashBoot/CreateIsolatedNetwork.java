/*
 * Creates one isolated network on each host of a job, for flash boot runs and for jobs that ask
 * for an isolated network when malware is detected. The run reads the flash boot state from the
 * run context, picks the target hosts from the job, then asks the network service to create a
 * randomly named network on each host. Each created network is passed back to the job through
 * analyzeAndWriteResult. A failure on one host is logged and the loop goes on to the next host, so
 * the action still reports success.
 */
package com.company.product.hypervisors.hyperv.job.run.action.job.flashBoot;

import com.company.product.hypervisors.hyperv.discovery.core.services.NetworkService;
import com.company.product.hypervisors.hyperv.discovery.core.services.call.CreateNetworkRequest;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.flashBoot.AbstractCreateIsolatedNetwork;
import com.company.product.services.job.run.processing.action.job.flashBoot.FlashBootJobState;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(CreateIsolatedNetwork.BEAN_NAME)
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class CreateIsolatedNetwork extends AbstractCreateIsolatedNetwork {

    public static final String BEAN_NAME = "HypervCreateIsolatedNetwork";

    @Autowired
    private NetworkService networkService;

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        try {
            JobRunContext jobRunContext = request.getContext();
            // The flash boot state may be missing from the context, and a missing state is handled
            // the same way as a discarding one.
            FlashBootJobState.STATE state = jobRunContext.getActionState(FlashBootJobState.class) != null ?
                    jobRunContext.getActionState(FlashBootJobState.class).getState() :
                    null;
            boolean createIsolatedNetworkForMalwareDetected = createIsolatedNetworkForMalwareDetected(jobRunContext.getJob());
            // The action is skipped only when flash boot is not active or is being discarded and
            // the job does not ask for a network on malware detection. Either condition alone is
            // enough to go ahead.
            if ((state == null || state == FlashBootJobState.STATE.DISCARDING) && !createIsolatedNetworkForMalwareDetected)
                return RunJobActionResponse.skipped();

            Job job = jobRunContext.getJob();
            Set<String> hostVidList = createHostList(job);
            // With no target hosts there is nothing to create, so the action reports skipped
            // rather than succeeded.
            if (hostVidList.isEmpty()) {
                return RunJobActionResponse.skipped();
            }
            // The description is built once, outside the loop, so every network created in one run
            // shares the same creator name and timestamp.
            String annotation = Lang.get("hyperv.services.jobrunner.jo.action.create.isolated.network.annotation",
                    BrandingResolver.getApplicationCreatedByName(),
                    RenderingUtils.prettyDate(null, LocaleUtils.getTimestampFormat10()));
            for (String targetLuVid : hostVidList) {
                // A UUID without its four dashes has 32 hex characters, and dropping the first two
                // leaves a 30-character name that is new for each host.
                String networkName = UUID.randomUUID().toString().replaceAll("-", "").substring(2);
                CreateNetworkRequest createRequest = new CreateNetworkRequest()
                        .setNetworkName(networkName)
                        .setDescription(annotation)
                        .setHost(InventoryUtils.get(gr, targetLuVid));
                try {
                    String networkUuid = networkService.createNetwork(createRequest);
                    gr.write(() -> analyzeAndWriteResult(jobRunContext.getJob(), networkUuid, targetLuVid));
                } catch (Throwable t){
                    // A failure on one host is only logged. The remaining hosts are still tried
                    // and the action does not fail because of it.
                    alerter.error(t);
                }
            }
        } catch (Exception e) {
            alerter.error(e);
            return RunJobActionResponse.failed(e);
        }
        return RunJobActionResponse.succeeded();
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        // Returns a fixed run weight of 3, whatever the context.
        return 3;
    }

}
