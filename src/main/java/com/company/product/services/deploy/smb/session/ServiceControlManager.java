package com.company.product.services.deploy.smb.session;

import com.rapid7.client.dcerpc.io.PacketInput;
import com.rapid7.client.dcerpc.io.PacketOutput;
import com.rapid7.client.dcerpc.io.ndr.Alignment;
import com.rapid7.client.dcerpc.messages.HandleResponse;
import com.rapid7.client.dcerpc.messages.RequestCall;
import com.rapid7.client.dcerpc.messages.RequestResponse;
import com.rapid7.client.dcerpc.msvcctl.ServiceControlManagerService;
import com.rapid7.client.dcerpc.msvcctl.dto.ServiceHandle;
import com.rapid7.client.dcerpc.msvcctl.dto.ServiceManagerHandle;
import com.rapid7.client.dcerpc.objects.WChar;
import com.rapid7.client.dcerpc.transport.RPCTransport;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The service control manager of a remote host (MS-SCMR over the svcctl pipe), with the two calls the
 * dcerpc library leaves out: RCreateServiceW and RDeleteService.
 */
public class ServiceControlManager extends ServiceControlManagerService {

    public static final int SERVICE_WIN32_OWN_PROCESS = 0x10;

    public static final int SERVICE_AUTO_START = 0x2;

    public static final int SERVICE_DEMAND_START = 0x3;

    public static final int SERVICE_DISABLED = 0x4;

    public static final int SERVICE_ERROR_NORMAL = 0x1;

    public static final int SERVICE_ALL_ACCESS = 0xF01FF;

    public static final int ERROR_SERVICE_ALREADY_RUNNING = 1056;

    public static final int ERROR_SERVICE_DOES_NOT_EXIST = 1060;

    public static final int ERROR_SERVICE_CANNOT_ACCEPT_CTRL = 1061;

    public static final int ERROR_SERVICE_NOT_ACTIVE = 1062;

    public static final int ERROR_SERVICE_MARKED_FOR_DELETE = 1072;

    public static final int ERROR_SERVICE_EXISTS = 1073;

    public ServiceControlManager(RPCTransport transport) {
        super(transport);
    }

    /**
     * Creates a service running in its own process; the account is null for the local system account.
     */
    public ServiceHandle createService(ServiceManagerHandle manager, String serviceName, String displayName, String binaryPath,
                                       int startType, String accountName, String accountPassword) throws IOException {
        RCreateServiceWRequest request = new RCreateServiceWRequest(parseHandle(manager), serviceName, displayName, binaryPath,
                startType, accountName, accountPassword);
        return new ServiceHandle(callExpectSuccess(request, "RCreateServiceW").getHandle());
    }

    /**
     * Marks the service for deletion: it goes once it has stopped and every handle to it is closed.
     */
    public void deleteService(ServiceHandle service) throws IOException {
        callExpectSuccess(new RDeleteServiceRequest(parseHandle(service)), "RDeleteService");
    }

    /**
     * RCreateServiceW (opnum 12).
     */
    static final class RCreateServiceWRequest extends RequestCall<HandleResponse> {

        private final byte[] manager;

        private final String serviceName;

        private final String displayName;

        private final String binaryPath;

        private final int startType;

        private final String accountName;

        private final String accountPassword;

        RCreateServiceWRequest(byte[] manager, String serviceName, String displayName, String binaryPath, int startType,
                               String accountName, String accountPassword) {
            super((short) 12);
            this.manager = manager;
            this.serviceName = serviceName;
            this.displayName = displayName;
            this.binaryPath = binaryPath;
            this.startType = startType;
            this.accountName = accountName;
            this.accountPassword = accountPassword;
        }

        @Override
        public void marshal(PacketOutput out) throws IOException {
            out.write(manager);
            out.writeMarshallable(WChar.NullTerminated.of(serviceName));
            out.align(Alignment.FOUR);
            writeUniqueString(out, displayName);
            out.writeInt(SERVICE_ALL_ACCESS);
            out.writeInt(SERVICE_WIN32_OWN_PROCESS);
            out.writeInt(startType);
            out.writeInt(SERVICE_ERROR_NORMAL);
            out.writeMarshallable(WChar.NullTerminated.of(binaryPath));
            out.align(Alignment.FOUR);
            // lpLoadOrderGroup, lpdwTagId, lpDependencies and dwDependSize
            out.writeNull();
            out.writeNull();
            out.writeNull();
            out.writeInt(0);
            writeUniqueString(out, accountName);
            if (accountPassword == null) {
                out.writeNull();
                out.writeInt(0);
            } else {
                byte[] password = (accountPassword + '\0').getBytes(StandardCharsets.UTF_16LE);
                out.writeReferentID();
                out.writeInt(password.length);
                out.write(password);
                out.align(Alignment.FOUR);
                out.writeInt(password.length);
            }
        }

        private static void writeUniqueString(PacketOutput out, String value) throws IOException {
            if (out.writeReferentID(value)) {
                out.writeMarshallable(WChar.NullTerminated.of(value));
                out.align(Alignment.FOUR);
            }
        }

        @Override
        public HandleResponse getResponseObject() {
            return new HandleResponse() {
                @Override
                public void unmarshalResponse(PacketInput in) throws IOException {
                    // lpdwTagId, then the handle of the new service
                    if (in.readReferentID() != 0) {
                        in.readInt();
                    }
                    super.unmarshalResponse(in);
                }
            };
        }
    }

    /**
     * RDeleteService (opnum 2).
     */
    static final class RDeleteServiceRequest extends RequestCall<RDeleteServiceResponse> {

        private final byte[] service;

        RDeleteServiceRequest(byte[] service) {
            super((short) 2);
            this.service = service;
        }

        @Override
        public void marshal(PacketOutput out) throws IOException {
            out.write(service);
        }

        @Override
        public RDeleteServiceResponse getResponseObject() {
            return new RDeleteServiceResponse();
        }
    }

    /**
     * RDeleteService returns its status only.
     */
    static final class RDeleteServiceResponse extends RequestResponse {

        @Override
        public void unmarshalResponse(PacketInput in) {
            // nothing but the return value, which RequestResponse reads
        }
    }
}
