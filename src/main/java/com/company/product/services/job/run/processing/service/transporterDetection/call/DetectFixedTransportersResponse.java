package com.company.product.services.job.run.processing.service.transporterDetection.call;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * The transporters fixed by the job setup. The no-argument form is the failed response, given when
 * a fixed transporter is not alive.
 */
public class DetectFixedTransportersResponse {
    private final boolean failed;
    private TransporterHost sTransporterHost;
    private TransporterHost tTransporterHost;
    private TransporterHost proxyTransporterHost;
    private TransporterHost proxyTargetTransporterHost;
    private boolean sTransporterFixed;
    private boolean tTransporterFixed;
    private boolean proxyTransporterFixed;
    private boolean proxyTargetTransporterFixed;
    private boolean targetTransporterSame;

    public DetectFixedTransportersResponse() {
        this.failed = true;
    }

    public DetectFixedTransportersResponse(TransporterHost sTransporterHost, TransporterHost tTransporterHost,
                                           TransporterHost proxyTransporterHost, TransporterHost proxyTargetTransporterHost,
                                           boolean sTransporterFixed, boolean tTransporterFixed,
                                           boolean proxyTransporterFixed, boolean proxyTargetTransporterFixed,
                                           boolean targetTransporterSame) {
        this.failed = false;
        this.sTransporterHost = sTransporterHost;
        this.tTransporterHost = tTransporterHost;
        this.proxyTransporterHost = proxyTransporterHost;
        this.proxyTargetTransporterHost = proxyTargetTransporterHost;
        this.sTransporterFixed = sTransporterFixed;
        this.tTransporterFixed = tTransporterFixed;
        this.proxyTransporterFixed = proxyTransporterFixed;
        this.proxyTargetTransporterFixed = proxyTargetTransporterFixed;
        this.targetTransporterSame = targetTransporterSame;
    }

    public boolean isFailed() {
        return failed;
    }

    public TransporterHost getsTransporterHost() {
        return sTransporterHost;
    }

    public TransporterHost gettTransporterHost() {
        return tTransporterHost;
    }

    public TransporterHost getProxyTransporterHost() {
        return proxyTransporterFixed ? proxyTransporterHost : null;
    }

    public TransporterHost getProxyTargetTransporterHost() {
        return proxyTargetTransporterFixed ? proxyTargetTransporterHost : null;
    }

    public boolean issTransporterFixed() {
        return sTransporterFixed;
    }

    public boolean istTransporterFixed() {
        return tTransporterFixed;
    }

    public boolean isTargetTransporterSame() {
        return targetTransporterSame;
    }
}
