package com.company.product.direct.server.controller;

import com.company.product.direct.WrappedHttpRequestImpl;
import com.company.product.direct.dto.ExtDirectApiRequest;
import com.company.product.direct.dto.ExtDirectApiResponse;
import com.company.product.direct.dto.FileResponse;
import com.company.product.direct.dto.TemporaryUtilDto;
import com.company.product.direct.server.controller.interfaces.UploadFileInfo;
import com.company.product.direct.server.controller.interfaces.WrappedHttpRequest;
import com.company.product.direct.server.controller.interfaces.WrappedHttpResponse;
import com.company.product.direct.server.rpc.RemotingSupportService;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.direct.server.rpc.exceptions.ExtDirectSupportInvocationException;
import com.company.product.direct.server.rpc.exceptions.ExtDirectSupportNoSuchSignatureException;
import com.company.product.direct.server.rpc.model.RemotingMethod;
import com.company.product.direct.server.util.ExtDirectWebUtils;
import com.company.product.direct.util.ExtDirectUtils;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.exception.LocalizationException;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.version.VersionService;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import jakarta.annotation.PostConstruct;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.Part;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.ui.Model;

/**
 * The Ext Direct router: reads one call or a batch of calls from the request body (or a form post
 * with file uploads), finds each call's action and method, checks the method's rules, calls it
 * with the decoded arguments and answers each call with its result or its error. A method that
 * returns a file has the file streamed as the response.
 */
public abstract class AbstractExtDirectRouterController {

    static final String FORM_ACTION = "extAction";
    static final String FORM_METHOD = "extMethod";
    static final String FORM_TID = "extTID";
    static final String FORM_UPLOAD = "extUpload";
    static final String FORM_DATA = "extData";

    @Autowired
    protected RemotingSupportService remotingSupportService;

    protected Gson gson;

    private volatile boolean enforceSid;
    private final Set<String> disallowedClients = ConcurrentHashMap.newKeySet();

    @PostConstruct
    protected void initGson() {
        gson = ExtDirectUtils.createGson(remotingSupportService.getTypeAdaptors());
    }

    //region hooks

    protected abstract File createTempFile(String prefix, String suffix) throws IOException;

    protected abstract void logRequestDuration(long duration, ExtDirectApiRequest request);

    protected abstract void logRequestsDuration(long duration, long[] requestsDuration, ExtDirectApiRequest... requests);

    protected abstract void logRequest(List<UploadFileInfo> files, ExtDirectApiRequest... requests);

    protected abstract void logResponse(ExtDirectApiResponse... responses);

    protected abstract void logException(Throwable throwable);

    /**
     * Refuses calls from disallowed clients and, while sids are enforced, calls without a valid
     * sid: the MD5 of action, method and tid.
     */
    protected void onNewRequest(ExtDirectApiRequest request) {
        if (enforceSid && !isValidSid(request)) {
            throw new AccessDeniedException(Lang.get("common.access.is.denied"));
        }
        if (request.getClient() != null && disallowedClients.contains(request.getClient())) {
            throw new AccessDeniedException(Lang.get("common.access.is.denied"));
        }
    }

    private static boolean isValidSid(ExtDirectApiRequest request) {
        return StringUtils.isNotEmpty(request.getSid())
            && request.getSid().equalsIgnoreCase(ExtDirectUtils.md5(request.getAction() + request.getMethod() + request.getTid()));
    }

    protected void onNewRequestBatch(ExtDirectApiRequest[] requests) {
        for (ExtDirectApiRequest request : requests) {
            onNewRequest(request);
        }
    }

    /**
     * The message the UI shows for a failed call: the localized message of the first localized
     * exception in the chain, otherwise that of the root cause.
     */
    protected String getErrorDescription(Throwable rootCause, Throwable exception) {
        if (exception != null) {
            for (Throwable t : ExceptionUtils.getThrowableList(exception)) {
                if (t instanceof LocalizationException && t.getMessage() != null) {
                    return t.getMessage();
                }
            }
        }
        Throwable source = rootCause != null ? rootCause : exception;
        if (source == null) {
            return Lang.get("common.error.unknown");
        }
        return source.getMessage() != null ? source.getMessage() : source.getClass().getSimpleName();
    }

    /**
     * Calls the method on its action's bean.
     */
    protected Object dispatchMethod(String action, Method method, Object parameters)
            throws ExtDirectSupportInvocationException, ExtDirectSupportNoSuchSignatureException {
        try {
            return remotingSupportService.dispatch(action, method, (Object[]) parameters);
        } catch (ExtDirectSupportNoSuchSignatureException e) {
            throw e;
        } catch (Throwable t) {
            throw new ExtDirectSupportInvocationException(t);
        }
    }

    //endregion

    //region configuration

    public void setEnforceSid(boolean enforceSid) {
        this.enforceSid = enforceSid;
    }

    public boolean getEnforceSid() {
        return enforceSid;
    }

    public void addToDisallowedClients(String client) {
        disallowedClients.add(client);
    }

    public void removeFromDisallowedClients(String client) {
        disallowedClients.remove(client);
    }

    //endregion

    /**
     * Handles a router request and writes the answer; returns null since the response is written
     * here.
     */
    protected String route(WrappedHttpRequest request, WrappedHttpResponse response, Model model, String body) {
        String contentType = request.getContentType();
        try {
            if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data")) {
                routeForm(request, response);
            } else {
                routeJson(request, response, body);
            }
        } catch (Throwable t) {
            logException(t);
            if (!response.isCommitted()) {
                ExtDirectApiResponse error = new ExtDirectApiResponse()
                    .setType(ExtDirectApiResponse.TYPE_EXCEPTION)
                    .setMessage(getErrorDescription(ExceptionUtils.getRootCause(t), t));
                writeJson(response, gson.toJson(error), false);
            }
        }
        return null;
    }

    private void routeJson(WrappedHttpRequest request, WrappedHttpResponse response, String body) throws IOException {
        JsonElement json = JsonParser.parseString(StringUtils.defaultIfEmpty(body, "[]"));
        if (json.isJsonArray()) {
            JsonArray array = json.getAsJsonArray();
            ExtDirectApiRequest[] requests = new ExtDirectApiRequest[array.size()];
            for (int i = 0; i < requests.length; i++) {
                requests[i] = gson.fromJson(array.get(i), ExtDirectApiRequest.class);
            }
            onNewRequestBatch(requests);
            logRequest(Collections.emptyList(), requests);

            long start = System.currentTimeMillis();
            long[] durations = new long[requests.length];
            ExtDirectApiResponse[] responses = new ExtDirectApiResponse[requests.length];
            for (int i = 0; i < requests.length; i++) {
                long callStart = System.currentTimeMillis();
                responses[i] = processCall(requests[i], Collections.emptyList(), Collections.emptyList(), request, response, false);
                durations[i] = System.currentTimeMillis() - callStart;
            }
            logRequestsDuration(System.currentTimeMillis() - start, durations, requests);
            logResponse(responses);
            writeJson(response, gson.toJson(responses), false);
        } else {
            ExtDirectApiRequest call = gson.fromJson(json, ExtDirectApiRequest.class);
            onNewRequest(call);
            logRequest(Collections.emptyList(), call);
            ExtDirectApiResponse answer = processCall(call, Collections.emptyList(), Collections.emptyList(), request, response, true);
            if (answer != null) {
                logResponse(answer);
                writeJson(response, gson.toJson(answer), false);
            }
        }
    }

    /**
     * A form post: the call is named by the extAction, extMethod and extTID fields, its other
     * arguments come as a JSON array in extData, and its File arguments are the uploaded files.
     */
    private void routeForm(WrappedHttpRequest request, WrappedHttpResponse response) throws Exception {
        HttpServletRequest servletRequest = ((WrappedHttpRequestImpl) request).getRequest();
        ExtDirectApiRequest call = new ExtDirectApiRequest()
            .setAction(request.getParameter(FORM_ACTION))
            .setMethod(request.getParameter(FORM_METHOD))
            .setTid(StringUtils.isNumeric(request.getParameter(FORM_TID)) ? Integer.valueOf(request.getParameter(FORM_TID)) : null)
            .setType("rpc")
            .setSid(request.getParameter("sid"))
            .setClient(request.getParameter("client"));
        String data = request.getParameter(FORM_DATA);
        if (StringUtils.isNotEmpty(data)) {
            call.setData(JsonParser.parseString(data));
        }
        boolean upload = Boolean.parseBoolean(request.getParameter(FORM_UPLOAD));

        List<UploadFileInfo> uploads = new ArrayList<>();
        List<File> files = new ArrayList<>();
        try {
            for (Part part : servletRequest.getParts()) {
                if (part.getSubmittedFileName() == null) {
                    continue;
                }
                String originalName = FilenameUtils.getName(part.getSubmittedFileName());
                File target = createTempFile("upload", "." + StringUtils.defaultIfEmpty(FilenameUtils.getExtension(originalName), "tmp"));
                target.getParentFile().mkdirs();
                try (InputStream in = part.getInputStream()) {
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                files.add(target);
                uploads.add(new UploadedFile(part.getName(), originalName, target));
            }

            onNewRequest(call);
            logRequest(uploads, call);
            ExtDirectApiResponse answer = processCall(call, uploads, files, request, response, !upload);
            if (answer == null || ExtDirectApiResponse.TYPE_RPC.equals(answer.getType())) {
                // a call that succeeded owns its uploads: the work it started removes them when done
                files.clear();
            }
            if (answer != null) {
                logResponse(answer);
                writeJson(response, gson.toJson(answer), upload);
            }
        } finally {
            for (File file : files) {
                FileUtils.deleteQuietly(file);
            }
        }
    }

    /**
     * Runs one call. Returns its answer, or null when the answer was written already (a file, or
     * a method that writes the response itself).
     */
    private ExtDirectApiResponse processCall(ExtDirectApiRequest call, List<UploadFileInfo> uploads, List<File> files,
                                             WrappedHttpRequest request, WrappedHttpResponse response, boolean mayStream) {
        ExtDirectApiResponse answer = ExtDirectApiResponse.forRequest(call);
        long start = System.currentTimeMillis();
        CallMetadata callMetadata = new CallMetadata(request, response, ExtDirectWebUtils.getAddressFromRequest(request));
        callMetadata.setOriginalFiles(uploads);
        for (int i = 0; i < files.size(); i++) {
            callMetadata.addOriginalFileName(files.get(i), uploads.get(i).getOriginalFilename());
        }
        CallContext.setCallMetadata(callMetadata);
        try {
            RemotingMethod remotingMethod = remotingSupportService.getMetadata(call.getAction(), call.getMethod());
            checkTenantRules(remotingMethod.getRules());
            Object[] parameters = decodeParameters(call.getData(), remotingMethod.getMethod(), files);
            Object result = dispatchMethod(call.getAction(), remotingMethod.getMethod(), parameters);

            if (remotingMethod.getRules().skipResponseWrite()) {
                return null;
            }
            if (result instanceof File && mayStream) {
                sendFile((File) result, callMetadata, request, response, remotingMethod.isDeleteFile());
                return null;
            }
            return answer.setType(ExtDirectApiResponse.TYPE_RPC).setResult(result);
        } catch (Throwable t) {
            logException(t);
            return answer.setType(ExtDirectApiResponse.TYPE_EXCEPTION).setMessage(getErrorDescription(ExceptionUtils.getRootCause(t), t));
        } finally {
            CallContext.setCallMetadata(null);
            logRequestDuration(System.currentTimeMillis() - start, call);
        }
    }

    /**
     * In multitenant mode a method runs for the master tenant only when it allows the master, and
     * for a tenant only when it allows tenants.
     */
    private void checkTenantRules(RemotingApiMethod rules) {
        if (!VersionService.isMultitenantMode()) {
            return;
        }
        boolean master = MultitenancyInfoService.isMasterTenant(MultitenancyInfoService.getTenantIdentifier());
        if (master ? !rules.isMasterTenantAllowed() : !rules.isTenantAllowed()) {
            throw new AccessDeniedException(Lang.get("common.access.is.denied"));
        }
    }

    /**
     * The arguments in the order of the method's parameters: File and File[] parameters get the
     * uploaded files in turn, the others the call's data.
     */
    private Object[] decodeParameters(JsonElement data, Method method, List<File> files) {
        Class<?>[] signature = method.getParameterTypes();
        Object[] parameters = new Object[signature.length];
        TemporaryUtilDto shape = ExtDirectWebUtils.getTemporaryDto(data);
        int readPoint = 0;
        int fileIndex = 0;
        for (int i = 0; i < signature.length; i++) {
            if (File[].class.equals(signature[i])) {
                parameters[i] = files.subList(Math.min(fileIndex, files.size()), files.size()).toArray(new File[0]);
                fileIndex = files.size();
            } else if (File.class.equals(signature[i]) && fileIndex < files.size()) {
                parameters[i] = files.get(fileIndex++);
            } else if (File.class.equals(signature[i])) {
                // no upload for it: null, skipping the slot a JSON call passes for it
                readPoint += shape.getParameterCount() == signature.length ? 1 : 0;
            } else if (shape.isJsonArrayInput() || shape.isJsonObjectInput()) {
                parameters[i] = ExtDirectWebUtils.extractJsonInput(shape.isJsonArrayInput(), shape.getParameterCount(), readPoint++, data, signature[i], gson);
            } else if (shape.getArrayStr() != null) {
                parameters[i] = ExtDirectWebUtils.extractStringInput(shape.getArrayStr(), readPoint++, signature[i], gson);
            }
        }
        return parameters;
    }

    private void sendFile(File file, CallMetadata callMetadata, WrappedHttpRequest request, WrappedHttpResponse response, boolean deleteFile) throws IOException {
        boolean success = false;
        boolean deleted = false;
        try {
            String fileName = StringUtils.defaultIfEmpty(callMetadata.getResponseCustomFileName(), file.getName());
            ExtDirectWebUtils.prepareFileResponse(response, request, fileName, file.length());
            try (OutputStream out = response.getOutputStream()) {
                Files.copy(file.toPath(), out);
            }
            success = true;
        } finally {
            if (deleteFile) {
                deleted = FileUtils.deleteQuietly(file);
            }
            if (file instanceof FileResponse) {
                ((FileResponse) file).complete(success, deleted);
            }
        }
    }

    /**
     * Writes the JSON answer; the answer to a file upload form is wrapped in a textarea, as the
     * browser reads it from a hidden frame.
     */
    private void writeJson(WrappedHttpResponse response, String json, boolean uploadForm) {
        try {
            response.setCharacterEncoding(StandardCharsets.UTF_8.name());
            String text;
            if (uploadForm) {
                response.setContentType("text/html");
                text = "<html><body><textarea>" + json.replace("&", "&amp;").replace("<", "&lt;") + "</textarea></body></html>";
            } else {
                response.setContentType("application/json");
                text = json;
            }
            try (OutputStream out = response.getOutputStream()) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            logException(e);
        }
    }

    /**
     * A file uploaded with a form call, kept in a temporary file until the work of the call is done.
     */
    private static class UploadedFile implements UploadFileInfo {
        private final String fieldName;
        private final String originalFilename;
        private final File file;

        UploadedFile(String fieldName, String originalFilename, File file) {
            this.fieldName = fieldName;
            this.originalFilename = originalFilename;
            this.file = file;
        }

        @Override
        public String getFileUploadFieldName() {
            return fieldName;
        }

        @Override
        public String getOriginalFilename() {
            return originalFilename;
        }

        @Override
        public InputStream getStream() throws IOException {
            return Files.newInputStream(file.toPath());
        }
    }
}
