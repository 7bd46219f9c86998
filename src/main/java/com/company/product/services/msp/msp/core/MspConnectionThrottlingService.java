package com.company.product.services.msp.msp.core;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;

import org.springframework.stereotype.Service;

/**
 * Throttles the logins of remote tenants (standalone directors) to the MSP, per client: one
 * attempt at a time, and after MAX_FAILED_ATTEMPTS failures in a row the client has to wait
 * BLOCK_MILLIS before trying again.
 */
@Service
public class MspConnectionThrottlingService {

    static final int MAX_FAILED_ATTEMPTS = 5;
    static final long BLOCK_MILLIS = 5 * 60 * 1000L;

    @Getter
    public static final class CanAttemptResponse {
        private final boolean possible;
        private final int secondsLeft;

        CanAttemptResponse(boolean possible, int secondsLeft) {
            this.possible = possible;
            this.secondsLeft = secondsLeft;
        }
    }

    @Getter
    public static final class BeginAttemptResponse {
        public enum REQUEST_ATTEMPT_RESULT {
            OK,
            OTHER_IN_PROGRESS,
            ATTEMPT_REACHED
        }

        private final REQUEST_ATTEMPT_RESULT result;

        BeginAttemptResponse(REQUEST_ATTEMPT_RESULT result) {
            this.result = result;
        }

        public boolean isOk() {
            return REQUEST_ATTEMPT_RESULT.OK == result;
        }
    }

    private static final class ClientState {
        boolean inProgress;
        int failedAttempts;
        long blockedUntil;
    }

    private final Map<String, ClientState> clients = new HashMap<String, ClientState>();

    public synchronized CanAttemptResponse canAttempt(String clientIdentity) {
        ClientState state = clients.get(clientIdentity);
        long now = System.currentTimeMillis();
        if (state != null && state.blockedUntil > now) {
            return new CanAttemptResponse(false, (int) Math.ceil((state.blockedUntil - now) / 1000.0));
        }
        return new CanAttemptResponse(true, 0);
    }

    public synchronized BeginAttemptResponse beginAttempt(String clientIdentity) {
        ClientState state = clients.computeIfAbsent(clientIdentity, k -> new ClientState());
        if (state.inProgress) {
            return new BeginAttemptResponse(BeginAttemptResponse.REQUEST_ATTEMPT_RESULT.OTHER_IN_PROGRESS);
        }
        state.inProgress = true;
        if (state.blockedUntil > System.currentTimeMillis()) {
            return new BeginAttemptResponse(BeginAttemptResponse.REQUEST_ATTEMPT_RESULT.ATTEMPT_REACHED);
        }
        return new BeginAttemptResponse(BeginAttemptResponse.REQUEST_ATTEMPT_RESULT.OK);
    }

    /**
     * Ends the client's attempt; a success clears its failures, a failure counts towards the block.
     */
    public synchronized void finishAttempt(String clientIdentity, boolean success) {
        ClientState state = clients.computeIfAbsent(clientIdentity, k -> new ClientState());
        state.inProgress = false;
        if (success) {
            clients.remove(clientIdentity);
            return;
        }
        state.failedAttempts++;
        if (state.failedAttempts >= MAX_FAILED_ATTEMPTS) {
            state.blockedUntil = System.currentTimeMillis() + BLOCK_MILLIS;
            state.failedAttempts = 0;
        }
    }
}
