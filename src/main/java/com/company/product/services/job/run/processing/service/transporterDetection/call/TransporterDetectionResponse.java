package com.company.product.services.job.run.processing.service.transporterDetection.call;

import com.company.product.services.core.request.Response;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Result of transporter detection: per LU or host vid the transporters that reach it, per
 * transporter id the transporters it reaches, each list sorted best first, and the verdicts for
 * what could not be reached. A deferred response holds nothing until it is initialized from a
 * detection made later.
 */
public class TransporterDetectionResponse extends Response {

    public enum REASON {
        NO_VALID_IP,
        NOT_OK_STATE,
        WRONG_RESPONSE,
        CANNOT_PING
    }

    /**
     * Why a transporter, or a link from it to a host or another transporter, cannot be used. The
     * s-fields name the transporter, the t-fields the host or transporter it failed to reach.
     */
    public static class Verdict implements Serializable {
        private String sName;
        private String sIp;
        private String tName;
        private String tIp;
        private REASON reason;

        public Verdict(String sName, String sIp, String tName, String tIp, REASON reason) {
            this.sName = sName;
            this.sIp = sIp;
            this.tName = tName;
            this.tIp = tIp;
            this.reason = reason;
        }

        public static Verdict sourceTransporterNotAvailable(TransporterHost transporter, REASON reason) {
            return new Verdict(transporter.getName(), transporter.getHost(), null, null, reason);
        }

        public static Verdict targetHostNotAvailable(TransporterHost transporter, String hostName, String hostAddress, REASON reason) {
            return new Verdict(transporter.getName(), transporter.getHost(), hostName, hostAddress, reason);
        }

        public static Verdict targetTransporterNotAvailable(TransporterHost transporter, String targetName, String targetAddress, REASON reason) {
            return new Verdict(transporter.getName(), transporter.getHost(), targetName, targetAddress, reason);
        }

        public String getsName() {
            return sName;
        }

        public String getsIp() {
            return sIp;
        }

        public String gettName() {
            return tName;
        }

        public String gettIp() {
            return tIp;
        }

        @Override
        public String toString() {
            return sName + " (" + sIp + ")" + (tName == null ? "" : " -> " + tName + " (" + tIp + ")") + ": " + reason;
        }
    }

    private boolean deferredResponse;
    private Map<String, List<TransporterFitnessResult>> luVidToTransporter = Collections.emptyMap();
    private Map<Long, List<TransporterFitnessResult>> transporterIdToTransporter = Collections.emptyMap();
    private List<Verdict> transporterVerdicts = new ArrayList<>();
    private List<Verdict> transporterToHostVerdicts = new ArrayList<>();
    private List<Verdict> transporterToTransporterVerdicts = new ArrayList<>();

    /**
     * The response for a setup that has no transporters at all.
     */
    public static TransporterDetectionResponse noTransportersExist() {
        return (TransporterDetectionResponse) new TransporterDetectionResponse().setResult(RESULT.FAILED);
    }

    /**
     * A placeholder that tells job object actions to run detection themselves, once, when they
     * first need it.
     */
    public static TransporterDetectionResponse deferredDetection() {
        TransporterDetectionResponse response = new TransporterDetectionResponse();
        response.deferredResponse = true;
        return response;
    }

    public boolean isDeferredResponse() {
        return deferredResponse;
    }

    /**
     * Takes over the results of a detection made for a deferred response; afterwards the response
     * is no longer deferred.
     */
    public void initializeDeferred(TransporterDetectionResponse detectionResponse) {
        this.luVidToTransporter = detectionResponse.luVidToTransporter;
        this.transporterIdToTransporter = detectionResponse.transporterIdToTransporter;
        this.transporterVerdicts = detectionResponse.transporterVerdicts;
        this.transporterToHostVerdicts = detectionResponse.transporterToHostVerdicts;
        this.transporterToTransporterVerdicts = detectionResponse.transporterToTransporterVerdicts;
        setResult(detectionResponse.getResult());
        this.deferredResponse = false;
    }

    /**
     * True when at least one transporter reaches at least one of the probed hosts.
     */
    public boolean hasAvailableTransporters() {
        for (List<TransporterFitnessResult> results : luVidToTransporter.values()) {
            if (!results.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The transporters that reach the given LU or host vid, best first, or null when none does.
     */
    public List<TransporterFitnessResult> getBestTransporterListFor(String vid) {
        return luVidToTransporter.get(vid);
    }

    public TransporterDetectionResponse setLuVidToTransporter(Map<String, List<TransporterFitnessResult>> luVidToTransporter) {
        this.luVidToTransporter = luVidToTransporter;
        return this;
    }

    public Map<Long, List<TransporterFitnessResult>> getTransporterIdToTransporter() {
        return transporterIdToTransporter;
    }

    public TransporterDetectionResponse setTransporterIdToTransporter(Map<Long, List<TransporterFitnessResult>> transporterIdToTransporter) {
        this.transporterIdToTransporter = transporterIdToTransporter;
        return this;
    }

    public void addTransporterVerdict(Verdict verdict) {
        transporterVerdicts.add(verdict);
    }

    public void addTransporterToHostVerdict(Verdict verdict) {
        transporterToHostVerdicts.add(verdict);
    }

    public void addTransporterToTransporterVerdict(Verdict verdict) {
        transporterToTransporterVerdicts.add(verdict);
    }

    public List<Verdict> getTransporterVerdicts() {
        return transporterVerdicts;
    }

    public List<Verdict> getTransporterToHostVerdicts() {
        return transporterToHostVerdicts;
    }
}
