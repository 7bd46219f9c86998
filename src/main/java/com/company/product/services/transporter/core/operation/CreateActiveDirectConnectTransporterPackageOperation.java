/*
 * Writes connection settings from a request into an installer file in one of two ways. For a Linux
 * installer, a map from placeholder text to value is built, and each placeholder found in the file
 * is overwritten in place with its value, padded with spaces to the placeholder's length. For a
 * Windows PE file, a comma-separated key=value payload is appended inside the certificate table at
 * the file's end, and both certificate length fields are raised to cover it. Both paths change the
 * request's file directly and log an alert key when they finish.
 */
package com.company.product.services.transporter.core.operation;

import com.company.product.services.transporter.core.call.CreateActiveDirectConnectTransporterPackageRequest;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.util.logging.Alerter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class CreateActiveDirectConnectTransporterPackageOperation
{
    @Autowired
    @Qualifier("AlerterTransporter")
    private Alerter alerter;

    /**
     * Read size for placeholder scanning; the PE copy loop uses a buffer twice this size.
     */
    private static final int BUFFER_SIZE = 4096;

    private static final String DC_DIRECTOR_PORT = "%DC_DIRECTOR_PORT%";

    private static final String ACTIVE_DC_ENABLE = "%ENABLE%";

    // Payload keys
    public static final String HOST = "host";

    public static final String PORT = "port";

    public static final String USER_UUID = "useruuid";

    public static final String ENABLE = "enable";

    public static final String FINGER_PRINT = "fingerprint";

    public static final String TENANT_UUID = "tenantuuid";

    public static final String EQUALS = "=";

    public static final String PAYLOAD_SEPARATOR = ",";

    /**
     * Bytes skipped past the four-byte PE signature to reach the little-endian offset and size of
     * the certificate table that the code reads.
     */
    public static final int CERTIFICATE_ENTRY_OFFSET = 148;

    /**
     * Appended payloads are zero-padded to a multiple of this, so a 45-byte payload gets 3 padding
     * bytes.
     */
    private static final int PAYLOAD_ALIGNMENT = 8;

    // Payload marker and placeholder lengths
    private static final String PAYLOAD_MARKER = "#NAKIVO#";

    /**
     * Counts of '#' in each placeholder; renderHashesMarker wraps them in '%', so this placeholder
     * is 66 characters long and its value is padded to 66.
     */
    private static final int PASSWORD_HASH_MARKER_LENGTH = 64;

    private static final int TENANT_UUID_HASH_MARKER_LENGTH = 36;

    private static final int FINGERPRINT_HASH_MARKER_LENGTH = 96;

    private static final int HOSTNAME_IP_HASH_MARKER_LENGTH = 253;

    /**
     * Fails with IOException if any placeholder in the map never appears in the file.
     */
    public void patchLinuxInstallerFile(CreateActiveDirectConnectTransporterPackageRequest request) throws IOException
    {

        Map<String, String> payloadMap = createPayloadMap(request);

        replacePlaceholder(request.getFile(), payloadMap);
        alerter.l7info("services.transporter.replace.placeholder");
    }

    /**
     * Reads the file in blocks and prefixes each block with the tail of the previous one, so a
     * placeholder split across two reads is still matched. Each match is overwritten at its
     * absolute file offset. The loop stops at end of file or as soon as every placeholder has been
     * found.
     */
    private void replacePlaceholder(File originalFile, Map<String, String> placeholdersToReplacements) throws IOException
    {
        // The longest placeholder sets how many bytes carry into the next chunk; with the 253-hash
        // marker that is 255.
        final int maxPlaceholderLength = placeholdersToReplacements.keySet().stream().mapToInt(String::length).max().orElse(0);

        long filePosition = 0;
        byte[] buffer = new byte[BUFFER_SIZE];
        byte[] previousTail = new byte[0];

        Map<String, String> remaining = new LinkedHashMap<>(placeholdersToReplacements);

        try (RandomAccessFile raf = new RandomAccessFile(originalFile, "rw"))
        {
            int bytesRead;
            while ((bytesRead = raf.read(buffer)) != -1 && !remaining.isEmpty())
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                baos.write(previousTail);
                baos.write(buffer, 0, bytesRead);
                byte[] combined = baos.toByteArray();
                // ISO-8859-1 maps each byte to exactly one char, so string indexes equal byte
                // offsets within combined.
                String chunk = new String(combined, StandardCharsets.ISO_8859_1);
                boolean replacedInThisChunk = false;
                // File offset of chunk[0]; after one full read, filePosition is 4096, and a
                // 255-byte tail makes this 3841.
                long chunkStart = filePosition - previousTail.length;

                Iterator<Map.Entry<String, String>> it = remaining.entrySet().iterator();
                while (it.hasNext())
                {
                    Map.Entry<String, String> entry = it.next();
                    String placeholder = entry.getKey();
                    String replacement = padToLength(entry.getValue(), placeholder.length());

                    int index;
                    boolean found = false;
                    int searchFrom = 0;
                    while ((index = chunk.indexOf(placeholder, searchFrom)) != -1)
                    {
                        long absoluteReplacePos = chunkStart + index;
                        raf.seek(absoluteReplacePos);
                        raf.write(replacement.getBytes(StandardCharsets.UTF_8));

                        int afterIndex = index + placeholder.length();
                        // Puts the replacement into the chunk so it matches the file; the search
                        // resumes after it, so the same occurrence isn't matched again.
                        chunk = chunk.substring(0, index) + replacement + chunk.substring(afterIndex);

                        searchFrom = afterIndex;
                        replacedInThisChunk = true;
                        found = true;
                    }

                    // Removing a found placeholder ends its search, and an empty map stops the
                    // read loop.
                    if (found)
                    {
                        it.remove();
                    }
                }

                // Writes moved the file pointer, so return it to the end of this read
                filePosition += bytesRead;
                if (replacedInThisChunk)
                {
                    raf.seek(filePosition);
                }

                byte[] chunkBytes = chunk.getBytes(StandardCharsets.ISO_8859_1);
                // Taken from the updated chunk, so a replacement carried into the tail cannot be
                // matched again on the next pass.
                int tailLength = Math.min(chunkBytes.length, maxPlaceholderLength);
                ByteArrayOutputStream tailStream = new ByteArrayOutputStream();
                tailStream.write(chunkBytes, chunkBytes.length - tailLength, tailLength);
                previousTail = tailStream.toByteArray();
            }
        }

        // Reached after the file is closed, so any replacements already written stay in the file.
        if (!remaining.isEmpty())
        {
            throw new IOException("Could not replace placeholders: " + remaining.keySet());
        }
    }

    /**
     * Builds '%', the optional prefix, hashCount '#' characters and a closing '%'; (null, 3) gives
     * %###%.
     */
    private String renderHashesMarker(String prefix, int hashCount)
    {
        if (hashCount < 0)
        {
            throw new IllegalArgumentException("hashCount must be non-negative.");
        }

        StringBuilder sb = new StringBuilder();
        sb.append('%');

        if (prefix != null)
        {
            sb.append(prefix);
        }

        for (int i = 0; i < hashCount; i++)
        {
            sb.append('#');
        }

        sb.append('%');
        return sb.toString();
    }

    /**
     * Any failure, including the format checks in appendToPeExecutable, is wrapped in
     * TransporterServiceException.
     */
    public void patchWindowInstallerFile(CreateActiveDirectConnectTransporterPackageRequest request) throws TransporterServiceException
    {
        try
        {
            byte[] payloadBytes = createPayload(request);

            // Two handles on one file: in reads the headers and original bytes, while out rewrites
            // those bytes from offset 0 and then writes past the old end.
            try (RandomAccessFile in = new RandomAccessFile(request.getFile(), "r"); RandomAccessFile out = new RandomAccessFile(request.getFile(), "rw"))
            {
                appendToPeExecutable(in, payloadBytes, out);
                alerter.l7info("services.transporter.append.payload");
            }
        }
        catch (Exception e)
        {
            throw new TransporterServiceException(e);
        }
    }

    private void appendToPeExecutable(RandomAccessFile in, byte[] payload, RandomAccessFile out) throws IOException
    {
        // RandomAccessFile reads big-endian ints, so Integer.reverseBytes converts the file's
        // little-endian fields.
        if (ByteOrder.nativeOrder() != ByteOrder.LITTLE_ENDIAN)
        {
            throw new RuntimeException("Machine is BigEndian.");
        }

        boolean peFound = false;
        // Scans byte by byte for 'P','E',0,0; on a match the pointer sits just past the signature.
        while (in.getFilePointer() < in.length())
        {
            byte c1 = in.readByte();
            if (c1 == (byte) 0x50 && in.readByte() == (byte) 0x45 && in.readByte() == (byte) 0x00 && in.readByte() == (byte) 0x00)
            {
                peFound = true;
                break;
            }
        }
        if (!peFound)
        {
            throw new RuntimeException("Input is not a valid PE Executable");
        }

        in.seek(in.getFilePointer() + CERTIFICATE_ENTRY_OFFSET);
        int certOffset = Integer.reverseBytes(in.readInt());
        // Saved so the size field in the directory entry can be rewritten once the payload is
        // appended.
        long certLengthPos = in.getFilePointer();
        int certLength = Integer.reverseBytes(in.readInt());

        // The first int of the certificate header must repeat the directory size, and the table
        // must end at the file's end, because the payload is appended there and counted into it.
        in.seek(certOffset);
        int certLength2 = Integer.reverseBytes(in.readInt());
        if (certLength != certLength2)
        {
            throw new RuntimeException("Certificate lengths do not match");
        }
        if (certOffset + certLength != in.length())
        {
            throw new RuntimeException("Certificate not at end of file");
        }

        // Copy existing EXE to output
        in.seek(0);
        byte[] buffer = new byte[BUFFER_SIZE * 2];
        int len;
        // Rewrites identical bytes, which leaves out positioned at the old end of the file for the
        // append.
        while ((len = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, len);
        }

        // Append payload
        int payloadSize = payload.length;
        // Yields 0 when the size is already a multiple of 8; for 45 bytes it gives (8 - 5) % 8 =
        // 3.
        int padding = (PAYLOAD_ALIGNMENT - (payloadSize % PAYLOAD_ALIGNMENT)) % PAYLOAD_ALIGNMENT;
        out.write(payload);
        if (padding > 0)
        {
            out.write(new byte[padding]);
        }

        // Update cert length fields in the directory entry and the certificate header
        int newCertLength = certLength + payloadSize + padding;
        out.seek(certLengthPos);
        out.writeInt(Integer.reverseBytes(newCertLength));
        out.seek(certOffset);
        out.writeInt(Integer.reverseBytes(newCertLength));

        alerter.l7info("services.transporter.wrote.payload.size", payloadSize, padding);
    }

    private String padToLength(String input, int targetLength)
    {
        // Left-justifies input in a field of targetLength with trailing spaces; ("true", 8) gives
        // "true" followed by four spaces, filling %ENABLE%.
        return String.format("%-" + targetLength + "s", input);
    }

    private static byte[] createPayload(CreateActiveDirectConnectTransporterPackageRequest request)
    {
        // Marker first, then each key=value followed by a comma in fixed order; enable is always
        // true, and the app password goes under the useruuid key.
        String payload = PAYLOAD_MARKER + HOST + EQUALS + request.getIpAddress() + PAYLOAD_SEPARATOR + PORT + EQUALS + request.getPort() + PAYLOAD_SEPARATOR + USER_UUID + EQUALS + request.getActiveDcAppPassword() + PAYLOAD_SEPARATOR + ENABLE + EQUALS + true + PAYLOAD_SEPARATOR + FINGER_PRINT + EQUALS + request.getFingerprint() + PAYLOAD_SEPARATOR + TENANT_UUID + EQUALS + request.getTenantUuid() + PAYLOAD_SEPARATOR;
        return payload.getBytes(StandardCharsets.UTF_8);
    }

    private Map<String, String> createPayloadMap(CreateActiveDirectConnectTransporterPackageRequest request)
    {
        Map<String, String> payloadMap = new LinkedHashMap<>();

        // Insertion order is kept and is the order in which placeholders are tried within each
        // chunk.
        payloadMap.put(ACTIVE_DC_ENABLE, String.valueOf(true));
        payloadMap.put(renderHashesMarker(null, HOSTNAME_IP_HASH_MARKER_LENGTH), request.getIpAddress());
        payloadMap.put(DC_DIRECTOR_PORT, String.valueOf(request.getPort()));
        // The password is wrapped in single quotes before padding, so the quotes count toward the
        // 66 characters.
        payloadMap.put(renderHashesMarker(null, PASSWORD_HASH_MARKER_LENGTH), "'" + request.getActiveDcAppPassword() + "'");
        payloadMap.put(renderHashesMarker(null, TENANT_UUID_HASH_MARKER_LENGTH), request.getTenantUuid());
        payloadMap.put(renderHashesMarker(null, FINGERPRINT_HASH_MARKER_LENGTH), request.getFingerprint());

        return payloadMap;
    }
}
