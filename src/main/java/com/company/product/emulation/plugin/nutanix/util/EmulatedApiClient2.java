/*
 * Stands in for the SDK client so that Prism requests are answered from in-memory
 * EmulatedPrismState instead of going over the network. buildCall lets the superclass assemble the
 * request, then re-creates it with the raw body object attached as a tag. execute and executeAsync
 * both hand the call to respond, which picks a handler from the HTTP method and the encoded path.
 * Each handler reads or changes the shared state and returns a DTO, which is reported as HTTP 200.
 * Unknown routes, undiscovered hosts or containers and deleted VMs fail with ApiException.
 */
package com.company.product.emulation.plugin.nutanix.util;

import io.swagger.client.model.CreateDtoAcropolisReturnValueDTOTaskIdDTO;
import io.swagger.client.model.CreateDtoUhuraVMPowerStateDTO;
import io.swagger.client.model.CreateDtoUhuraVmConfigDTO;
import io.swagger.client.model.DeleteDtoAcropolisReturnValueDTOTaskIdDTO;
import io.swagger.client.model.GetBaseEntityCollectionltgetDtoAcropolisImageInfoDTOgt;
import io.swagger.client.model.GetDtoApplianceConfigurationContainerDTO;
import io.swagger.client.model.GetDtoApplianceConfigurationNodeDTO;
import io.swagger.client.model.GetDtoUhuraVmConfigDTO;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nutanix.v2.ApiCallback;
import nutanix.v2.ApiClient2;
import nutanix.v2.ApiException;
import nutanix.v2.ApiResponse;
import nutanix.v2.Pair;
import nutanix.v2.ProgressRequestBody;

import okhttp3.Call;
import okhttp3.Request;

/**
 * Emulator-mode replacement for the Nutanix SDK's {@code nutanix.v2.ApiClient2}.
 *
 * <p>{@code buildCall(...)} tags each request with its body object, and {@code execute}/{@code executeAsync}
 * answer the request from {@link EmulatedPrismState} instead of sending it:
 *
 * <pre>
 *   GET    /tasks/{uuid}                -> synthesized GetDtoErgonTaskDTO
 *   GET    /hosts/{uuid}                -> registered GetDtoApplianceConfigurationNodeDTO
 *   GET    /storage_containers/{uuid}   -> registered GetDtoApplianceConfigurationContainerDTO
 *   GET    /images                      -> one synthesized image per registered container
 *   GET    /vms/{uuid}                  -> synthesized GetDtoUhuraVmConfigDTO
 *   POST   /vms/{uuid}/set_power_state  -> task id
 *   POST   /vms                         -> task id
 *   DELETE /vms/{uuid}/                 -> task id
 * </pre>
 */
public class EmulatedApiClient2 extends ApiClient2 {
    /**
     * Anchored at the end, so "/api/v2.0/vms/abc" yields group "abc" but "/vms/abc/" does not
     * match; that trailing-slash form is what DELETE_VM requires.
     */
    private static final Pattern GET_VM = Pattern.compile(".*/vms/([^/]+)$");
    private static final Pattern DELETE_VM = Pattern.compile(".*/vms/([^/]+)/$");
    private static final Pattern SET_POWER_STATE = Pattern.compile(".*/vms/([^/]+)/set_power_state/?$");
    /**
     * Matches only a path ending at the vms collection, with or without a slash, so it cannot
     * swallow the set_power_state route checked before it.
     */
    private static final Pattern CREATE_VM = Pattern.compile(".*/vms/?$");
    private static final Pattern GET_TASK = Pattern.compile(".*/tasks/([^/]+)$");
    private static final Pattern GET_HOST = Pattern.compile(".*/hosts/([^/]+)$");
    private static final Pattern GET_STORAGE_CONTAINER = Pattern.compile(".*/storage_containers/([^/]+)$");
    private static final Pattern GET_IMAGES = Pattern.compile(".*/images/?$");
    /**
     * Only readVm's exception is built with a code; the other ApiExceptions here carry a message
     * alone.
     */
    private static final int VM_NOT_FOUND_CODE = 500;

    /**
     * Carries the request body object from {@link #buildCall} to {@link #respond}, hung on the
     * {@link okhttp3.Request} tag.
     */
    private record EmulatedRequestBody(Object body) {}

    public EmulatedApiClient2() {
        super(30_000, 60_000, 60_000, false);
    }

    /**
     * Builds the call as the superclass does, then re-wraps the request with the body object tagged on it.
     */
    @Override
    public Call buildCall(String path,
                          String method,
                          List<Pair> queryParams,
                          List<Pair> collectionQueryParams,
                          Object body,
                          Map<String, String> headerParams,
                          Map<String, Object> formParams,
                          String[] authNames,
                          ProgressRequestBody.ProgressRequestListener progressRequestListener) throws ApiException {
        // The superclass still resolves path, query, headers and auth, so respond sees the same
        // URL the real client would send.
        Call call = super.buildCall(path, method, queryParams, collectionQueryParams, body, headerParams,
                formParams, authNames, progressRequestListener);
        // Keyed by the record class so respond can look the tag up by type; the body stays an
        // object and never has to be parsed back from serialized JSON.
        Request tagged = call.request().newBuilder().tag(EmulatedRequestBody.class,
                new EmulatedRequestBody(body)).build();
        // The returned call is never run by OkHttp, because execute and executeAsync intercept it.
        return getHttpClient().newCall(tagged);
    }

    /**
     * returnType is ignored: the object from respond goes straight into a raw ApiResponse, and the
     * caller's T decides the cast; ApiExceptions from respond propagate unchanged.
     */
    @Override
    public <T> ApiResponse<T> execute(Call call, Type returnType) throws ApiException {
        return new ApiResponse(HttpURLConnection.HTTP_OK, Collections.emptyMap(), respond(call));
    }

    // Runs synchronously: the emulated response, or its ApiException, goes straight to the callback.
    @SuppressWarnings("unchecked")
    public <T> void executeAsync(Call call, Type returnType, ApiCallback<T> callback) {
        try {
            callback.onSuccess((T) respond(call), HttpURLConnection.HTTP_OK, Collections.emptyMap());
        } catch (ApiException e) {
            // For a deleted VM this passes VM_NOT_FOUND_CODE (500) to the callback.
            callback.onFailure(e, e.getCode(), Collections.emptyMap());
        }
    }

    /**
     * Single dispatch point for both execute paths; within each method the first matching pattern
     * wins, and a method with no match falls through to the final ApiException.
     */
    private Object respond(Call call) throws ApiException {
        EmulatedRequestBody tag = call.request().tag(EmulatedRequestBody.class);
        // A call not built by this buildCall has no tag, so every handler must cope with a null
        // body.
        Object body = tag == null ? null : tag.body();
        String method = call.request().method();
        // The encoded path is matched, so an id containing escaped characters reaches the handlers
        // still percent-encoded.
        String path = call.request().url().encodedPath();
        // GET requests //
        if ("GET".equals(method)) {
            Matcher task = GET_TASK.matcher(path);
            if (task.matches()) {
                return EmulatedPrismState.task(task.group(1));
            }
            Matcher host = GET_HOST.matcher(path);
            if (host.matches()) {
                return readHost(host.group(1));
            }
            Matcher container = GET_STORAGE_CONTAINER.matcher(path);
            if (container.matches()) {
                return readStorageContainer(container.group(1));
            }
            // The collection is rebuilt from current state on every request, so containers
            // registered later show up on the next call.
            if (GET_IMAGES.matcher(path).matches()) {
                GetBaseEntityCollectionltgetDtoAcropolisImageInfoDTOgt images =
                        new GetBaseEntityCollectionltgetDtoAcropolisImageInfoDTOgt();
                images.setEntities(EmulatedPrismState.images());
                return images;
            }
            Matcher vm = GET_VM.matcher(path);
            if (vm.matches()) {
                return readVm(vm.group(1));
            }
        }
        // POST requests //
        if ("POST".equals(method)) {
            Matcher power = SET_POWER_STATE.matcher(path);
            if (power.matches()) {
                return setPowerState(power.group(1), body);
            }
            if (CREATE_VM.matcher(path).matches()) {
                return createVm(body);
            }
        }
        // DELETE requests //
        if ("DELETE".equals(method)) {
            // DELETE is only recognised with a trailing slash; "DELETE /vms/abc" ends in the
            // unemulated-request exception.
            Matcher vm = DELETE_VM.matcher(path);
            if (vm.matches()) {
                String vmUuid = vm.group(1);
                // The VM is marked removed before its task id is looked up, so a later GET of the
                // same id fails in readVm.
                EmulatedPrismState.removeVm(vmUuid);
                // Returns the task id of the deleted VM.
                DeleteDtoAcropolisReturnValueDTOTaskIdDTO response = new DeleteDtoAcropolisReturnValueDTOTaskIdDTO();
                response.setTaskUuid(EmulatedPrismState.taskFor(vmUuid));
                return response;
            }
        }
        // Any other request is not emulated. //
        throw new ApiException("Emulator mode: unemulated Prism request " + method + " " + path);
    }

    /**
     * A null from the state means the host was never registered; the exception then replaces a
     * null response.
     */
    private Object readHost(String hostUuid) throws ApiException {
        GetDtoApplianceConfigurationNodeDTO host = EmulatedPrismState.host(hostUuid);
        if (host == null) {
            throw new ApiException("Emulator mode: host " + hostUuid + " has not been discovered");
        }
        return host;
    }

    private Object readStorageContainer(String containerUuid) throws ApiException {
        GetDtoApplianceConfigurationContainerDTO container = EmulatedPrismState.container(containerUuid);
        if (container == null) {
            throw new ApiException("Emulator mode: storage container " + containerUuid + " has not been discovered");
        }
        return container;
    }

    /**
     * Only ids marked deleted fail; any other id, known or not, is passed to
     * EmulatedPrismState.vm.
     */
    private Object readVm(String vmUuid) throws ApiException {
        if (EmulatedPrismState.isDeleted(vmUuid)) {
            throw new ApiException(VM_NOT_FOUND_CODE, "Emulator mode: VM " + vmUuid + " does not exist");
        }
        return EmulatedPrismState.vm(vmUuid);
    }

    /**
     * A missing body or one of another type gives a null transition, which toPowerState turns into
     * ON; e.g. a SUSPEND body stores SUSPENDED for vmUuid, and the reply carries that VM's task
     * id.
     */
    private Object setPowerState(String vmUuid, Object body) {
        CreateDtoUhuraVMPowerStateDTO.TransitionEnum transition =
                body instanceof CreateDtoUhuraVMPowerStateDTO ? ((CreateDtoUhuraVMPowerStateDTO) body).getTransition() : null;
        EmulatedPrismState.setPowerState(vmUuid, toPowerState(transition));
        CreateDtoAcropolisReturnValueDTOTaskIdDTO response = new CreateDtoAcropolisReturnValueDTOTaskIdDTO();
        response.setTaskUuid(EmulatedPrismState.taskFor(vmUuid));
        return response;
    }

    /**
     * Without a create DTO the VM is still created, with all four settings null; the reply holds
     * the task id of the newly assigned uuid.
     */
    private Object createVm(Object body) {
        CreateDtoUhuraVmConfigDTO config = body instanceof CreateDtoUhuraVmConfigDTO ? (CreateDtoUhuraVmConfigDTO) body : null;
        String vmUuid = config == null
                ? EmulatedPrismState.createVm(null, null, null, null)
                : EmulatedPrismState.createVm(config.getName(), config.getMemoryMb(), config.getNumVcpus(),
                config.getNumCoresPerVcpu());
        CreateDtoAcropolisReturnValueDTOTaskIdDTO response = new CreateDtoAcropolisReturnValueDTOTaskIdDTO();
        response.setTaskUuid(EmulatedPrismState.taskFor(vmUuid));
        return response;
    }

    /**
     * Maps a requested transition to the resulting state: OFF and ACPI_SHUTDOWN give OFF, SUSPEND
     * gives SUSPENDED, and null or any other transition gives ON.
     */
    private static GetDtoUhuraVmConfigDTO.PowerStateEnum toPowerState(CreateDtoUhuraVMPowerStateDTO.TransitionEnum transition) {
        if (transition == null) {
            return GetDtoUhuraVmConfigDTO.PowerStateEnum.ON;
        }
        return switch (transition) {
            case OFF, ACPI_SHUTDOWN -> GetDtoUhuraVmConfigDTO.PowerStateEnum.OFF;
            case SUSPEND -> GetDtoUhuraVmConfigDTO.PowerStateEnum.SUSPENDED;
            default -> GetDtoUhuraVmConfigDTO.PowerStateEnum.ON;
        };
    }


}
