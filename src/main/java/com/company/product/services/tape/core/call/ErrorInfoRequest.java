package com.company.product.services.tape.core.call;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.model.TapeCartridgeContainer;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * A failure of a tape action to turn into an alert text and an alarm. Job, containers and
 * cartridge may be null.
 */
public class ErrorInfoRequest {

    /**
     * The action that failed; ClEAN is the cleaning of a drive.
     */
    public enum ACTION {
        CREATE,
        ATTACH,
        REFRESH,
        SCAN,
        MOVE,
        ERASE,
        INITIALIZE,
        ClEAN
    }

    private final Throwable throwable;
    private final Job job;
    private final TapeDevice device;
    private final TransporterHost transporter;
    private final TapeCartridgeContainer fromContainer;
    private final TapeCartridgeContainer toContainer;
    private final TapeCartridge cartridge;
    private final ACTION action;

    public ErrorInfoRequest(Throwable throwable, Job job, TapeDevice device, TransporterHost transporter,
            TapeCartridgeContainer fromContainer, TapeCartridgeContainer toContainer, TapeCartridge cartridge, ACTION action) {
        this.throwable = throwable;
        this.job = job;
        this.device = device;
        this.transporter = transporter;
        this.fromContainer = fromContainer;
        this.toContainer = toContainer;
        this.cartridge = cartridge;
        this.action = action;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public Job getJob() {
        return job;
    }

    public TapeDevice getDevice() {
        return device;
    }

    public TransporterHost getTransporter() {
        return transporter;
    }

    public TapeCartridgeContainer getFromContainer() {
        return fromContainer;
    }

    public TapeCartridgeContainer getToContainer() {
        return toContainer;
    }

    public TapeCartridge getCartridge() {
        return cartridge;
    }

    public ACTION getAction() {
        return action;
    }
}
