// Stands in for VMware's vSphere Web Services SDK (vim25) data object PerfEntityMetricCSV: a plain bean with only
// the properties this project reads or writes. Not VMware code; no server is contacted.
package com.vmware.vim25;

public class PerfEntityMetricCSV extends PerfEntityMetricBase {

    public String sampleInfoCSV;

    public PerfMetricSeriesCSV[] value;

    public String getSampleInfoCSV() {
        return sampleInfoCSV;
    }

    public void setSampleInfoCSV(String sampleInfoCSV) {
        this.sampleInfoCSV = sampleInfoCSV;
    }

    public PerfMetricSeriesCSV[] getValue() {
        return value;
    }

    public void setValue(PerfMetricSeriesCSV[] value) {
        this.value = value;
    }
}
