// Stands in for VMware's vSphere Web Services SDK (vim25) data object PerfMetricSeriesCSV: a plain bean with only
// the properties this project reads or writes. Not VMware code; no server is contacted.
package com.vmware.vim25;

public class PerfMetricSeriesCSV {

    public PerfMetricId id;

    public String value;

    public PerfMetricId getId() {
        return id;
    }

    public void setId(PerfMetricId id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
