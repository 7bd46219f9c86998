package com.company.product.services.tape;

import java.util.List;

/**
 * Constants of the tape services.
 */
public class TapeConstants {

    /**
     * A barcode that starts with one of these and ends with one of the suffixes below marks a
     * cleaning cartridge.
     */
    public static final List<String> CLEANING_CARTRIDGE_BARCODE_PREFIX = List.of("CLN");

    public static final List<String> CLEANING_CARTRIDGE_BARCODE_SUFFIX = List.of("CU", "L1", "L2", "L3", "L4", "L5",
            "L6", "L7", "L8", "L9");

    /**
     * The kinds of tape device; the names match those of TapeDevice.TYPE, so one converts into
     * the other by name. Tape integrations are keyed by this type.
     */
    public enum DEVICE_TYPE {
        TAPE_LIBRARY,
        TAPE_STANDALONE_DRIVE
    }
}
