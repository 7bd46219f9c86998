package com.company.product.direct.client;

import com.company.product.direct.client.exception.RpcConnectTimeoutException;
import com.company.product.direct.client.exception.RpcHttpHostConnectException;
import com.company.product.direct.util.ExtDirectUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.CookieManager;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpConnectTimeoutException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Collections;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * Calls the Ext Direct router of another product server (an MSP's) over HTTPS: build gives a proxy
 * of an API interface whose methods are sent as router calls. With a login, the builder logs in
 * first and keeps the session cookie.
 */
public class ExtDirectAdaptorBuilder implements AutoCloseable {

    static final String ROUTER_PATH = "/c/router";

    private final URI routerUri;
    private final String tid;
    private final String login;
    private final String password;
    private final int readTimeout;
    private final HttpClient httpClient;
    private final Gson gson = ExtDirectUtils.createGson(Collections.emptyList());
    private boolean loggedIn;

    /**
     * @param tid            the Ext Direct transaction id sent with (and hashed into the sid of) each call
     * @param login          the user to log in as first, or null to call without logging in
     * @param password       the user's password
     * @param sessionId      a session to join (its JSESSIONID cookie value), or null
     * @param connectTimeout ms
     * @param readTimeout    ms
     */
    public ExtDirectAdaptorBuilder(String host, int port, String tid, String login, String password, String sessionId,
                                   int connectTimeout, int readTimeout, SSLContext sslContext) {
        this.routerUri = URI.create("https://" + host + ":" + port + ROUTER_PATH);
        this.tid = tid;
        this.login = login;
        this.password = password;
        this.readTimeout = readTimeout;
        CookieManager cookies = new CookieManager();
        if (sessionId != null) {
            java.net.HttpCookie cookie = new java.net.HttpCookie("JSESSIONID", sessionId);
            cookie.setPath("/");
            cookie.setVersion(0);
            cookies.getCookieStore().add(URI.create("https://" + host + ":" + port + "/"), cookie);
        }
        HttpClient.Builder builder = HttpClient.newBuilder()
            .connectTimeout(Duration.ofMillis(connectTimeout))
            .cookieHandler(cookies);
        if (sslContext != null) {
            builder.sslContext(sslContext);
        }
        this.httpClient = builder.build();
    }

    /**
     * An SSL context of the protocol that accepts any server certificate, for servers with
     * self-signed certificates, whatever host name it was issued for. The trust manager is an
     * extended one, as the JDK would otherwise wrap it in one that checks the host name.
     */
    public static SSLContext withInsecureTrustAll(String protocol) throws GeneralSecurityException {
        SSLContext context = SSLContext.getInstance(protocol);
        TrustManager trustAll = new X509ExtendedTrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {
            }

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        context.init(null, new TrustManager[]{trustAll}, new SecureRandom());
        return context;
    }

    @SuppressWarnings("unchecked")
    public <T> T build(Class<T> api) {
        return (T) Proxy.newProxyInstance(api.getClassLoader(), new Class<?>[]{api}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(this, args);
            }
            ensureLoggedIn();
            JsonElement result = call(api.getSimpleName(), method.getName(), args, method);
            return result == null || result.isJsonNull() ? defaultValue(method.getReturnType()) : gson.fromJson(result, method.getGenericReturnType());
        });
    }

    private synchronized void ensureLoggedIn() throws Exception {
        if (login != null && !loggedIn) {
            call("AuthenticationManagement", "login", new Object[]{login, password, false}, null);
            loggedIn = true;
        }
    }

    private JsonElement call(String action, String method, Object[] args, Method apiMethod) throws Exception {
        JsonObject request = new JsonObject();
        request.addProperty("action", action);
        request.addProperty("method", method);
        request.add("data", args == null ? new JsonArray() : gson.toJsonTree(args));
        request.addProperty("type", "rpc");
        request.addProperty("tid", Integer.valueOf(tid));
        request.addProperty("sid", ExtDirectUtils.md5(action + method + tid));

        HttpRequest httpRequest = HttpRequest.newBuilder(routerUri)
            .timeout(Duration.ofMillis(readTimeout))
            .header("Content-Type", "application/json;charset=UTF-8")
            .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(request), StandardCharsets.UTF_8))
            .build();
        HttpResponse<String> response;
        try {
            response = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (HttpConnectTimeoutException e) {
            throw new RpcConnectTimeoutException(routerUri.toString(), e);
        } catch (ConnectException e) {
            throw new RpcHttpHostConnectException(routerUri.toString(), e);
        } catch (HttpTimeoutException e) {
            throw new RpcConnectTimeoutException(routerUri.toString(), e);
        }
        if (response.statusCode() != 200) {
            throw new IOException("HTTP " + response.statusCode() + " from " + routerUri);
        }

        JsonElement body = JsonParser.parseString(response.body());
        JsonObject answer = body.isJsonArray() ? body.getAsJsonArray().get(0).getAsJsonObject() : body.getAsJsonObject();
        if ("exception".equals(answer.has("type") ? answer.get("type").getAsString() : null)) {
            String message = answer.has("message") && !answer.get("message").isJsonNull() ? answer.get("message").getAsString() : action + "." + method;
            throw toDeclaredException(apiMethod, message);
        }
        return answer.get("result");
    }

    /**
     * The method's first declared exception that takes a message, or an IOException.
     */
    private static Exception toDeclaredException(Method method, String message) {
        if (method != null) {
            for (Class<?> type : method.getExceptionTypes()) {
                try {
                    Constructor<?> constructor = type.getConstructor(String.class);
                    return (Exception) constructor.newInstance(message);
                } catch (ReflectiveOperationException | ClassCastException e) {
                    // try the next declared exception
                }
            }
        }
        return new IOException(message);
    }

    private static Object defaultValue(Class<?> type) {
        if (!type.isPrimitive() || type == void.class) {
            return null;
        }
        if (type == boolean.class) {
            return false;
        }
        if (type == char.class) {
            return '\0';
        }
        return castZero(type);
    }

    private static Object castZero(Class<?> type) {
        if (type == long.class) {
            return 0L;
        }
        if (type == double.class) {
            return 0d;
        }
        if (type == float.class) {
            return 0f;
        }
        if (type == short.class) {
            return (short) 0;
        }
        if (type == byte.class) {
            return (byte) 0;
        }
        return 0;
    }

    @Override
    public void close() {
        httpClient.close();
    }
}
