package com.company.product.socket.utils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Splits part contents into blocks of at most 64 KiB for the link, and joins them again.
 */
public final class MessagePartBlockUtils {

    public static final int BLOCK_SIZE = 64 * 1024;

    private MessagePartBlockUtils() {
    }

    public static List<byte[]> toBlocks(byte[] data) {
        List<byte[]> blocks = new ArrayList<>(data.length / BLOCK_SIZE + 1);
        for (int from = 0; from < data.length; from += BLOCK_SIZE) {
            blocks.add(Arrays.copyOfRange(data, from, Math.min(data.length, from + BLOCK_SIZE)));
        }
        return blocks;
    }

    public static byte[] fromBlocks(List<byte[]> blocks) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (blocks != null) {
            for (byte[] block : blocks) {
                out.write(block, 0, block.length);
            }
        }
        return out.toByteArray();
    }
}
