// Stands in for VMware's vSphere Web Services SDK (vim25) data object ArrayOfOptionValue: a plain bean with only
// the properties this project reads or writes. Not VMware code; no server is contacted.
package com.vmware.vim25;

public class ArrayOfOptionValue {

    public OptionValue[] optionValue;

    public OptionValue[] getOptionValue() {
        return optionValue;
    }

    public void setOptionValue(OptionValue[] optionValue) {
        this.optionValue = optionValue;
    }
}
