package com.company.product.emulation.plugin.vmware.vsphere;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-process guest-file store for emulated VMs. Payloads are keyed by {@code pathInGuest} alone.
 */
public final class EmulatedGuestFileTransport
{
  private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();

  private EmulatedGuestFileTransport()
  {
  }

  /** Records an uploaded payload, reading the whole stream into memory. */
  public static void record(String pathInGuest, InputStream data) throws IOException
  {
    // Keyed by path alone, so uploads to the same guest path from different VMs overwrite each
    // other.
    FILES.put(pathInGuest, data.readAllBytes());
  }

  /** Streams a recorded payload out; 0 when absent (the emulated "file not found"). */
  public static int serve(String pathInGuest, OutputStream out) throws IOException
  {
    byte[] bytes = FILES.get(pathInGuest);
    if (bytes == null)
    {
      // A missing path and an empty payload both return 0.
      return 0;
    }
    out.write(bytes);
    return bytes.length;
  }

  public static void reset()
  {
    // Clears payloads for every VM at once.
    FILES.clear();
  }
}
