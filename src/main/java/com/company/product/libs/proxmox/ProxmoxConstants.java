package com.company.product.libs.proxmox;

import lombok.Getter;

public final class ProxmoxConstants {

    /** HTTP answers of the API that callers tell apart, with the text the reason carries. */
    @Getter
    public enum API_RESPONSE_CODE {
        OK("OK", 200),
        NO_QEMU_AGENT_CONFIGURED("No QEMU guest agent configured", 500),
        NO_QEMU_AGENT_RUNNING("QEMU guest agent is not running", 500);

        private final String key;
        private final int value;

        API_RESPONSE_CODE(String key, int value) {
            this.key = key;
            this.value = value;
        }
    }

    private ProxmoxConstants() {
    }
}
