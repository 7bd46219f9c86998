package com.company.product.services.flr.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The close requests of the two sessions that a disk mount recovery opens: the disk mount session
 * and the agent session.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ExpandCloseContextRequest {
    private CloseContextRequest agentCloseRequest;
    private CloseContextRequest diskMountCloseRequest;
}
