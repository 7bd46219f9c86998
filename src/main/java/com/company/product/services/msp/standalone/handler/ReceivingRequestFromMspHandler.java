/*
 * Runs one remote call received from the MSP side on its own thread and queues exactly one reply
 * message, either the result or the Throwable that stopped it. A call carrying an HTTP request is
 * forwarded to the HTTP proxy client; any other call is resolved to a remoting method, its
 * parameters are rebuilt from JSON (turning uploaded byte arrays into temporary files), and it is
 * dispatched through a RunAsClosure. The CallMetadata stored in CallContext links the steps:
 * parameter building records original file names in it, and reply building reads the custom
 * response file name from it. Files belonging to a reply that could not be queued are closed and,
 * where flagged, deleted.
 */
package com.company.product.services.msp.standalone.handler;

import com.company.product.direct.dto.TemporaryUtilDto;
import com.company.product.direct.server.controller.CallContext;
import com.company.product.direct.server.controller.CallMetadata;
import com.company.product.direct.server.controller.interfaces.UploadFileInfo;
import com.company.product.direct.server.rpc.RemotingSupportService;
import com.company.product.direct.server.rpc.model.RemotingMethod;
import com.company.product.direct.server.util.ExtDirectWebUtils;
import com.company.product.direct.util.ExtDirectUtils;
import com.company.product.direct.util.serialization.RuntimeTypeAdaptor;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.i18n.Lang;
import com.company.product.services.msp.httpproxy.core.HttpProxyClientService;
import com.company.product.services.msp.httpproxy.core.call.HttpProxyResponse;
import com.company.product.services.msp.shared.socket.dto.RemoteCall;
import com.company.product.services.msp.shared.socket.dto.SocketCallMetadata;
import com.company.product.services.msp.standalone.socket.StandaloneProxyModule;
import com.company.product.services.msp.standalone.socket.StandaloneSocketConnectionService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.socket.sending.dto.outgoing.OutgoingFile;
import com.company.product.socket.sending.dto.outgoing.OutgoingMessage;
import com.company.product.socket.sending.dto.outgoing.OutgoingPart;
import com.company.product.socket.utils.MessageUtils;
import com.company.product.socket.utils.OutgoingMessageUtils;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;

/**
 * One instance handles one RemoteCall; the constructor only stores collaborators, and the work
 * happens in run.
 */
public class ReceivingRequestFromMspHandler extends Thread {
    private final Alerter alerterSocketRequest;
    /**
     * Copied into every reply, including error replies, so the reply carries the same id as the
     * request.
     */
    private final String messageId;
    private final RemoteCall remoteCall;
    private final StandaloneProxyModule standaloneProxyModule;
    private final StandaloneSocketConnectionService standaloneSocketConnectionService;
    private final RemotingSupportService remotingSupportService;
    private final HttpProxyClientService httpProxyClientService;
    /**
     * Built on first use by setupGson and read by createParameters; run builds it before any
     * processing.
     */
    private volatile Gson gson;
    /**
     * Static, so setDebugMode switches logging for every handler at once; volatile makes a change
     * visible to handler threads already running.
     */
    private volatile static boolean debugMode = false;
    private volatile static boolean logApiRequestsInDebugMode = false;
    /**
     * Shared by all handler instances, so only one handler at a time builds its Gson.
     */
    private final static Object LOCK = new Object();

    public ReceivingRequestFromMspHandler(String messageId
                                        , RemoteCall remoteCall
                                        , StandaloneProxyModule standaloneProxyModule
                                        , StandaloneSocketConnectionService standaloneSocketConnectionService
                                        , RemotingSupportService remotingSupportService
                                        , Alerter alerter
                                        , HttpProxyClientService httpProxyClientService) {
        this.alerterSocketRequest = alerter;
        this.messageId = messageId;
        this.remoteCall = remoteCall;
        this.standaloneProxyModule = standaloneProxyModule;
        this.remotingSupportService = remotingSupportService;
        this.standaloneSocketConnectionService = standaloneSocketConnectionService;
        this.httpProxyClientService = httpProxyClientService;
    }

    @Override
    public void run() {
        // Must come first, because createParameters serializes the call parameters with gson.
        setupGson();
        processRequestFromMsp(remoteCall);
    }

    /**
     * Lazy the initialization for gson
     */
    private void setupGson() {
        // Double-checked: the unsynchronized test skips the lock once gson is set, and the second
        // test stops a competing thread from building it again.
        if (gson == null) {
            synchronized (LOCK) {
                if (gson == null) {
                    List<RuntimeTypeAdaptor> adaptors = remotingSupportService.getTypeAdaptors();
                    gson = ExtDirectUtils.createGson(adaptors);
                }
            }
        }
    }

    private void processRequestFromMsp(RemoteCall request) {
        // A non-null HTTP request selects the proxy path; otherwise the call is treated as an
        // action/method remoting call.
        if (request.getRequest() != null) {
            OutgoingMessage message = null;
            HttpProxyResponse httpProxyResponse = null;
            try {
                httpProxyResponse = httpProxyClientService.handleRequest(request.getRequest());
                // A null proxy response gives a plain, non-multipart reply; a binary response is
                // sent as multipart, and its file is marked for deletion after sending.
                boolean useMultipart = httpProxyResponse != null && httpProxyResponse.isBinary();
                boolean deleteFile = useMultipart;
                message = createMessage(httpProxyResponse, deleteFile, useMultipart);
                standaloneProxyModule.putMessageToOutgoingQueue(null, message);
            } catch (Throwable t) {
                standaloneProxyModule.getLogger().errorException(t);
                // If even the error reply cannot be built or queued, the alerter records the
                // second failure so the thread ends without throwing.
                try {
                    standaloneProxyModule.putMessageToOutgoingQueue(null, createMessage(t));
                } catch (Throwable t1) {
                    alerterSocketRequest.error(t1);
                }
                // Closes the file parts of a built message (still null if it was never built) and
                // deletes the downloaded body of a binary response, which was not sent.
                cleanupAllFiles(httpProxyResponse != null ? httpProxyResponse.getBinaryFile() : null, message, true);
            }
        } else {
            try {
                Method method = remotingSupportService.getMethod(request.getAction(), request.getMethod());
                RemotingMethod methodMetadata = remotingSupportService.getMetadata(request.getAction(), request.getMethod());

                // Stored in CallContext before parameters are built and the call is dispatched, so
                // createParameters can add file names to it and getResponseCustomFileName can read
                // it when the reply is built.
                CallMetadata callMetadata = new CallMetadata(request, null, standaloneSocketConnectionService.getPartnerHostAddress());
                CallContext.setCallMetadata(callMetadata);

                Object[] parametersForCall = createParameters(request.getParameters(), method, request.getSocketCallMetadata(), callMetadata);

                // Runs after createParameters; it replaces the original file list with the call's
                // streams.
                setupFileMetadata(request.getSocketCallMetadata(), callMetadata);

                Object response;
                OutgoingMessage message = null;
                try {
                    response = new RunAsClosure() {

                        /** {@inheritDoc} */
                        @Override
                        @SuppressWarnings("unchecked")
                        public <T> T execute() throws Exception {
                            return (T) remotingSupportService.dispatch(request.getAction(), method, parametersForCall);
                        }

                    }.runAsMasterSystem();
                } catch (Throwable t) {
                    standaloneProxyModule.getLogger().errorException(t);
                    try {
                        standaloneProxyModule.putMessageToOutgoingQueue(null, createMessage(t));
                    } catch (Throwable t1) {
                        alerterSocketRequest.error(t1);
                    }
                    return;
                }

                try {
                    // The method's metadata decides whether a returned File is deleted after
                    // sending and whether the reply is multipart.
                    message = createMessage(response, methodMetadata.isDeleteFile(), methodMetadata.isUseMultipartResponse());
                    standaloneProxyModule.putMessageToOutgoingQueue(null, message);
                } catch (Throwable t) {
                    standaloneProxyModule.getLogger().errorException(t);
                    try {
                        standaloneProxyModule.putMessageToOutgoingQueue(null, createMessage(t));
                    } catch (Throwable t1) {
                        alerterSocketRequest.error(t1);
                    }
                    // The reply was never queued, so its file parts are closed here, and the
                    // returned File is deleted if the metadata asks for deletion.
                    cleanupAllFiles(response, message, methodMetadata.isDeleteFile());
                    return;
                }
            } catch (Throwable t) {
                standaloneProxyModule.getLogger().errorException(t);
                try {
                    standaloneProxyModule.putMessageToOutgoingQueue(null, createMessage(t));
                } catch (Throwable t1) {
                    alerterSocketRequest.error(t1);
                }
                return;
            }
        }
    }

    /**
     * Closes every OutgoingFile part of a message that was built, then deletes methodResponse only
     * when deleteFile is set and it is a File; a null message or null parts list skips the
     * closing.
     */
    private void cleanupAllFiles(Object methodResponse, OutgoingMessage message, boolean deleteFile) {
        if (message != null && message.getParts() != null) {
            for (OutgoingPart part:message.getParts()) {
                if (part instanceof OutgoingFile) {
                    ((OutgoingFile) part).close();
                }
            }
        }
        if (deleteFile && methodResponse instanceof File) {
            FileUtils.deleteQuietly((File)methodResponse);
        }
    }

    /**
     * Used for error replies: the Throwable becomes the payload, with no file deletion and no
     * multipart.
     */
    private OutgoingMessage createMessage(Object response) throws IllegalAccessException {
        return createMessage(response, false, false);
    }

    private OutgoingMessage createMessage(Object response, boolean deleteFile, boolean useMultipartResponse) throws IllegalAccessException {
        // The reply is addressed to the current output stream of the socket connection service.
        OutgoingMessage message = new OutgoingMessage().setMessageId(messageId).setTargetStream(standaloneSocketConnectionService.getOut());
        List<OutgoingPart> parts = OutgoingMessageUtils.toOutgoingParts(response, deleteFile, useMultipartResponse, getResponseCustomFileName(), standaloneProxyModule.getLogger());
        message.setParts(parts);

        // optional debug
        if (debugMode && logApiRequestsInDebugMode) {
            logOutgoingMessage(message);
        }
        return message;
    }

    /**
     * Returns null when CallContext holds no CallMetadata.
     */
    private static String getResponseCustomFileName() {
        CallMetadata callMetadata = CallContext.getCallMetadata();
        return callMetadata == null ? null : callMetadata.getResponseCustomFileName();
    }

    private void logOutgoingMessage(OutgoingMessage message) {
        MessageUtils.LogEntry logEntry = MessageUtils.toLogEntry(message.getParts(), standaloneProxyModule.getLogger());
        // The localized text receives the data length and message id as its arguments, and the log
        // entry's text is appended.
        alerterSocketRequest.info(Lang.get("services.st.response.to.msp", new Object[] {logEntry.getDataLength(), messageId}) + logEntry.getText());
    }

    private void setupFileMetadata(SocketCallMetadata socketCallMetadata, CallMetadata callMetadata) {
        List<UploadFileInfo> files = new ArrayList<UploadFileInfo>();
        // The list is always non-null; it stays empty when the call has no streams.
        if (CollectionUtils.isNotEmpty(socketCallMetadata.getStreams())) {
            files.addAll(socketCallMetadata.getStreams());
        }
        callMetadata.setOriginalFiles(files);
    }

    /**
     * Builds one argument for each declared parameter of method, in signature order, converting
     * JSON input to the declared types.
     */
    private Object[] createParameters(Object parameters, Method method, SocketCallMetadata socketCallMetadata, CallMetadata callMetadata) throws IOException {
        Map<Integer,Object> fileMaps = socketCallMetadata.getFileMaps();

        // The parameters are serialized with the handler's gson and reparsed, and getTemporaryDto
        // reads the resulting element to get the input form and parameter count.
        String originalParam = gson.toJson(parameters);
        JsonElement data = JsonParser.parseString(originalParam);
        TemporaryUtilDto temporaryDto = ExtDirectWebUtils.getTemporaryDto(data);
        int parameterCount = temporaryDto.getParameterCount();
        Class[] signature = method.getParameterTypes();
        Object[] parametersForCall = new Object[signature.length];
        Object paramValue = null;

        // Advances only when a value is read from the input, so it tracks the position in the
        // incoming data, not in the signature.
        int inputReadPoint = 0;
        for (int i = 0; i < parametersForCall.length; i++) {
            if (temporaryDto.isJsonArrayInput() || temporaryDto.isJsonObjectInput()) {
                // File and File[] parameters are read as byte[] and byte[][] and then written to
                // temporary files, because the file contents arrive inside the JSON.
                boolean isFiles = File[].class.equals(signature[i]);
                boolean isFile = File.class.equals(signature[i]);

                // got an actual type from the signature
                paramValue = ExtDirectWebUtils.extractJsonInput(temporaryDto.isJsonArrayInput(), parameterCount, inputReadPoint, data, isFiles ? byte[][].class : (isFile ? byte[].class : signature[i]), gson);

                if (isFiles && paramValue instanceof byte[][]) {
                    byte[][] multipart = (byte[][])paramValue;
                    File[] files = new File[multipart.length];

                    for (int j = 0; j < multipart.length; j++) {
                        File targetFile = MessageUtils.createTemporaryFileForFilePart();
                        FileUtils.writeByteArrayToFile(targetFile, multipart[j]);

                        files[j] = targetFile;
                        // For a File[] parameter at position i, fileMaps.get(i) is a map keyed by
                        // the string index; with two files, their names come from keys "0" and
                        // "1".
                        String fileName = (String) ((Map)fileMaps.get(i)).get(String.valueOf(j));
                        callMetadata.addOriginalFileName(targetFile, fileName);
                    }

                    paramValue = files;
                } else if (isFile && paramValue instanceof byte[]) {
                    File targetFile = MessageUtils.createTemporaryFileForFilePart();
                    FileUtils.writeByteArrayToFile(targetFile, (byte[])paramValue);
                    paramValue = targetFile;

                    // For a single File parameter, fileMaps.get(i) is the file name itself.
                    // Example: signature (String, File) with array input reads position 0 as a
                    // String, then position 1 as byte[], writes it to a temporary file, and
                    // records the name from fileMaps.get(1).
                    String fileName = (String) fileMaps.get(i);
                    callMetadata.addOriginalFileName(targetFile, fileName);
                }

                inputReadPoint++;
            } else if (temporaryDto.getArrayStr() != null) {
                paramValue = ExtDirectWebUtils.extractStringInput(temporaryDto.getArrayStr(), inputReadPoint, signature[i], gson);
                inputReadPoint++;
            }
            parametersForCall[i] = paramValue;
        }

        return parametersForCall;
    }

    /**
     * Static, so the setting applies to all handlers, including ones already running.
     */
    public static void setDebugMode(boolean debugMode, boolean logApiRequestsInDebugMode) {
        ReceivingRequestFromMspHandler.debugMode = debugMode;
        ReceivingRequestFromMspHandler.logApiRequestsInDebugMode = logApiRequestsInDebugMode;
    }
}
