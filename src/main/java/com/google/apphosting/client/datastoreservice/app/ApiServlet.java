/*
 * Routes HTTP requests to Datastore RPC handlers that are registered under a service, version and
 * method path. For each POST it decodes the body as a protobuf request and writes the handler's
 * protobuf result back. getMethodSpec reduces a request URI to a method spec, getHandler looks
 * that spec up in rpcHandlerMap, and authenticate checks the caller before any body is read.
 * Errors go out through writeErrorResponse, either as the handler's own protobuf error message or
 * as a JSON-shaped text body with a mapped HTTP status, depending on a request header. Outside the
 * Development environment, registered paths and looked-up specs are both lower-cased, so matching
 * ignores case there.
 */
package com.google.apphosting.client.datastoreservice.app;

import com.google.appengine.api.appidentity.AppIdentityService;
import com.google.appengine.api.appidentity.AppIdentityServiceFactory;
import com.google.appengine.api.appidentity.AppIdentityServiceFailureException;
import com.google.appengine.api.oauth.OAuthRequestException;
import com.google.appengine.api.oauth.OAuthService;
import com.google.appengine.api.oauth.OAuthServiceFactory;
import com.google.appengine.api.users.User;
import com.google.appengine.api.utils.SystemProperty;
import com.google.appengine.repackaged.com.google.common.annotations.VisibleForTesting;
import com.google.appengine.repackaged.com.google.net.util.error.Codes;
import com.google.appengine.repackaged.com.google.protobuf.MessageLite;
import com.google.appengine.repackaged.com.google.protobuf.Parser;
import com.google.apphosting.api.ApiProxy;
import com.google.apphosting.client.datastoreservice.intern.DatastoreRpcException;
import com.google.apphosting.client.datastoreservice.intern.DatastoreRpcHandler;
import com.google.apphosting.client.datastoreservice.intern.DatastoreRpcService;
import com.google.apphosting.client.datastoreservice.intern.ServiceRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ApiServlet extends HttpServlet implements ServiceRegistry {
    /**
     * If this header is present with any value, writeErrorResponse answers with the handler's
     * protobuf error instead of the JSON-shaped text.
     */
    @VisibleForTesting
    static final String API_HEADER = "X-AppEngine-Datastore-API";

    private static final Logger logger = Logger.getLogger(ApiServlet.class.getName());

    /**
     * Datastore scopes that can be provided to isUserAdmin().
     */
    @VisibleForTesting
    static final String OAUTH2_SCOPE = "https://www.googleapis.com/auth/datastore";
    /**
     * getCurrentUser and the first isUserAdmin check use this scope code; the full scope string
     * above is tried only when the admin check with this code throws.
     */
    @VisibleForTesting
    static final String OAUTH2_SCOPE_CODE = "43600";
    /**
     * URI pattern for the provisional uri convention.
     */
    private static final Pattern URI_PATTERN = Pattern.compile("/([^/]*/[^/]*/[^/]*)");

    /**
     * URI pattern for the Apiary connector.
     */
    private static final Pattern APIARY_URI_PATTERN = Pattern.compile("/([^/]*/[^/]*)/datasets/([^/]*)(/[^/]*)");

    private final OAuthService oauthService;
    /**
     * Read once at construction from the app identity service. A caller whose OAuth email equals
     * this name is accepted without any admin check.
     */
    private final String serviceAccountName;
    /**
     * Keyed by "service/version/method", lower-cased outside Development. Only registerHandler
     * writes it; request handling only reads it.
     */
    private final Map<String, DatastoreRpcHandler<?, ?>> rpcHandlerMap = new HashMap<>();

    public ApiServlet() {
        this(OAuthServiceFactory.getOAuthService(), AppIdentityServiceFactory.getAppIdentityService());
    }

    @VisibleForTesting
    ApiServlet(OAuthService oauthService, AppIdentityService appIdentityService) {
        // Builds the Datastore service for the app id of the current ApiProxy environment.
        this(new DatastoreRpcService(ApiProxy.getCurrentEnvironment().getAppId()), oauthService, appIdentityService);
    }

    @VisibleForTesting
    ApiServlet(DatastoreRpcService datastoreRpcService, OAuthService oauthService, AppIdentityService appIdentityService) {
        this.oauthService = oauthService;
        this.serviceAccountName = appIdentityService.getServiceAccountName();
        // Passes this servlet, as a ServiceRegistry, to the Datastore service; rpcHandlerMap is
        // written only through registerHandler.
        datastoreRpcService.registerService(this);
    }

    public <R extends MessageLite, S extends MessageLite> void registerHandler(String service, String version, String method, DatastoreRpcHandler<R, S> rpcHandler) {
        // Example: ("Datastore", "v1", "Lookup") gives "Datastore/v1/Lookup", which is stored as
        // "datastore/v1/lookup" outside Development. getHandler lower-cases the looked-up spec
        // under the same condition, so the two must stay in step.
        String uri = String.format("%s/%s/%s", service, version, method);
        // To allow path matching case-insensitive
        // In Dev the path is case-sensitive
        if (SystemProperty.environment.value() != SystemProperty.Environment.Value.Development) {
            uri = uri.toLowerCase();
        }
        // Registering the same path a second time replaces the earlier handler.
        this.rpcHandlerMap.put(uri, rpcHandler);
    }

    /**
     * Probes a route: confirms that the URI resolves to a handler and that the caller passes
     * authenticate, then answers 200 "Valid RPC" without reading a body or calling the handler.
     */
    protected void doGet(HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
        logger.info("ApiServlet GET");
        try {
            // The handler is resolved before authenticating because writeErrorResponse needs it to
            // build a protobuf error. An unknown or malformed URI ends in the plain 400 below
            // instead.
            DatastoreRpcHandler<?, ?> rpcHandler = getHandler(httpRequest.getRequestURI());
            if (!authenticate(httpRequest)) {
                writeErrorResponse(rpcHandler, httpRequest, httpResponse, Codes.Code.PERMISSION_DENIED, "Unauthorized.");
            } else {
                writeTextResponse(httpResponse, 200, "Valid RPC");
            }
        } catch (IOException e) {
            logger.log(Level.INFO, e.getMessage());
            writeTextResponse(httpResponse, 400, e.getMessage());
        }
    }

    /**
     * Serves one RPC in fixed stages: resolve the handler, authenticate, parse the body and call
     * the handler, then write the result as protobuf with status 200. Each failing stage returns
     * early with its own error response.
     */
    public void doPost(HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
        logger.info("ApiServlet POST");

        DatastoreRpcHandler<?, ?> rpcHandler;

        try {
            // Without a handler no protobuf error can be built, so a bad URI always gets a
            // plain-text 400, whatever headers the request carries.
            rpcHandler = getHandler(httpRequest.getRequestURI());
        } catch (IOException e) {
            logger.log(Level.INFO, e.getMessage());
            writeTextResponse(httpResponse, 400, e.getMessage());
            return;
        }
        if (!authenticate(httpRequest)) {
            writeErrorResponse(rpcHandler, httpRequest, httpResponse, Codes.Code.PERMISSION_DENIED, "Unauthorized.");
            return;
        }

        MessageLite response;
        try {
            // An IOException here comes from parsing the request body and is reported as
            // INVALID_ARGUMENT. A DatastoreRpcException carries its own error code, which is
            // passed on unchanged.
            response = call(rpcHandler, httpRequest);
        } catch (IOException exception) {
            logger.log(Level.INFO, "Exception reading rpc request proto message.", exception);
            writeErrorResponse(rpcHandler, httpRequest, httpResponse, Codes.Code.INVALID_ARGUMENT, exception.getMessage());
            return;
        } catch (DatastoreRpcException exception) {
            logger.log(Level.INFO, "Exception executing rpc.", exception);
            writeErrorResponse(rpcHandler, httpRequest, httpResponse, exception.getErrorCode(), exception.getMessage());
            return;
        }

        try {
            // A failure while writing the result is only logged; no error response follows it.
            writeResponseProto(response, httpResponse);
        } catch (IOException exception) {
            logger.log(Level.INFO, "Exception sending rpc response proto message.", exception);
        }
    }

    /**
     * Turns a URI into "service/version/method". Outside Development the short form
     * "/svc/v1/lookup" gives "svc/v1/lookup". In Development only the dataset form is tried:
     * "/svc/v1/datasets/app/lookup" gives "svc/v1" + "/lookup" = "svc/v1/lookup". Each pattern
     * must match the whole URI, so a URI with extra segments falls through to the next form or to
     * the malformed error.
     */
    private String getMethodSpec(String uri) throws IOException {
        // "/service/version/method"
        if (SystemProperty.environment.value() != SystemProperty.Environment.Value.Development) {
            Matcher uriMatcher = URI_PATTERN.matcher(uri);
            if (uriMatcher.matches()) {
                return uriMatcher.group(1);
            }
        }
        // "/service/version/datasets/app_id/method"
        Matcher uriMatcher = APIARY_URI_PATTERN.matcher(uri);
        if (uriMatcher.matches()) {
            String datasetId = uriMatcher.group(2);
            // The dataset in the path must equal the id part of the app's full app id, as parsed
            // by the app identity service. A mismatch becomes an IOException, which callers turn
            // into a 400.
            String displayId = AppIdentityServiceFactory.getAppIdentityService().parseFullAppId(ApiProxy.getCurrentEnvironment().getAppId()).getId();
            if (!displayId.equals(datasetId)) {
                throw new IOException(String.format("Hosted dataset, %s, does not match requested dataset, %s.",
                        ApiProxy.getCurrentEnvironment().getAppId(), datasetId));
            }
            return uriMatcher.group(1) + uriMatcher.group(3);
        }

        throw new IOException("Malformed uri: " + uri);
    }

    private DatastoreRpcHandler<?, ?> getHandler(String uri) throws IOException {
        String methodSpec = getMethodSpec(uri);

        if (SystemProperty.environment.value() != SystemProperty.Environment.Value.Development) {
            // Lower-cased the same way registerHandler lower-cases its keys, so "/Svc/V1/Lookup"
            // and "/svc/v1/lookup" reach the same handler outside Development.
            methodSpec = methodSpec.toLowerCase();
        }
        DatastoreRpcHandler<?, ?> rpcHandler = this.rpcHandlerMap.get(methodSpec);
        if (rpcHandler == null) {
            throw new IOException("unknown rpc: " + methodSpec);
        }
        return rpcHandler;
    }

    /**
     * Generic helper that captures the handler's wildcard types, so the parser's output type
     * matches the request type the handler's call accepts.
     */
    private static <R extends MessageLite, S extends MessageLite> S call(DatastoreRpcHandler<R, S> rpcHandler, HttpServletRequest httpRequest) throws DatastoreRpcException, IOException {
        return rpcHandler.call(DatastoreRpcHandler.CallOptions.DEFAULT, readRequestProto(rpcHandler.getParser(), httpRequest));
    }

    /**
     * Accepts a caller whose OAuth email equals the service account name. Exceptions from that
     * first check are swallowed so the admin check still runs. The admin check uses the scope
     * code, and falls back to the full scope string only if that check throws. It returns false
     * when both admin checks throw.
     */
    private boolean authenticate(HttpServletRequest httpRequest) {
        try {
            User user = this.oauthService.getCurrentUser(OAUTH2_SCOPE_CODE);
            if (user.getEmail().equals(this.serviceAccountName)) {
                return true;
            }
        } catch (OAuthRequestException e) {
        } catch (AppIdentityServiceFailureException e) {
        }
        try {
            return this.oauthService.isUserAdmin(OAUTH2_SCOPE_CODE);
        } catch (OAuthRequestException e) {
            try {
                return this.oauthService.isUserAdmin(OAUTH2_SCOPE);
            } catch (OAuthRequestException e2) {
                return false;
            }
        }
    }

    private static void writeResponseProto(MessageLite protoResponse, HttpServletResponse httpResponse) throws IOException {
        // Status and content type are set before the output stream is obtained. The stream is
        // closed once the message has been written.
        httpResponse.setStatus(200);
        httpResponse.setContentType("application/x-protobuf");
        OutputStream outputStream = null;
        try {
            outputStream = httpResponse.getOutputStream();
            protoResponse.writeTo(outputStream);
        } finally {
            if (outputStream != null) {
                outputStream.close();
            }
        }
    }

    private static <R extends MessageLite> R readRequestProto(Parser<R> parser, HttpServletRequest httpRequest) throws IOException {
        InputStream inputStream = null;
        try {
            inputStream = httpRequest.getInputStream();
            // Parses the whole request body as one message. A failure when closing the stream is
            // only logged and does not discard the parsed message.
            return parser.parseFrom(inputStream);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException exception) {
                    logger.log(Level.INFO, "Exception at end of reading rpc request proto message.", exception);
                }
            }
        }
    }

    /**
     * Logs every error at SEVERE, then chooses the format by API_HEADER. With the header present,
     * writeResponseProto sets status 200 and the error travels inside the handler's makeError
     * message.
     */
    private static void writeErrorResponse(DatastoreRpcHandler<?, ?> rpcHandler, HttpServletRequest httpRequest, HttpServletResponse httpResponse, Codes.Code errorCode, String errorMessage) {
        logger.log(Level.SEVERE, errorCode.toString() + ": " + errorMessage);
        if (httpRequest.getHeader(API_HEADER) != null) {
            try {
                writeResponseProto(rpcHandler.makeError(errorCode, errorMessage), httpResponse);
            } catch (IOException exception) {
                logger.log(Level.INFO, "IO Exception sending rpc error proto message", exception);
            }
        } else {
            int httpErrorCode;
            // Any code not listed here maps to 500.
            switch (errorCode) {
                case INVALID_ARGUMENT:
                    httpErrorCode = 400;
                    break;
                case PERMISSION_DENIED:
                    httpErrorCode = 403;
                    break;
                case RESOURCE_EXHAUSTED:
                    httpErrorCode = 402;
                    break;
                case FAILED_PRECONDITION:
                    httpErrorCode = 412;
                    break;
                case ABORTED:
                    httpErrorCode = 409;
                    break;
                case DEADLINE_EXCEEDED:
                    httpErrorCode = 403;
                    break;
                case UNAVAILABLE:
                    httpErrorCode = 503;
                    break;
                default:
                    httpErrorCode = 500;
            }
            // Example: PERMISSION_DENIED with "Unauthorized." yields status 403 and a body whose
            // reason is "PERMISSION_DENIED", whose code is 403, and whose two message fields are
            // both "Unauthorized.".
            String errorMessageForHTTP = String.format("{\n" + "  \"error\": {\n" + "    \"errors\": [\n" + "     {\n" + "       \"domain\": \"global\",\n" + "       \"reason\": \"%s\",\n" + "       \"message\": \"%s\"\n" + "     }\n" + "    ],\n" + "    \"code\": %d,\n" + "    \"message\": \"%s\"\n" + "  }\n" + "}\n", errorCode.toString(), errorMessage, httpErrorCode, errorMessage);
            writeTextResponse(httpResponse, httpErrorCode, errorMessageForHTTP);
        }
    }

    /**
     * Write failures are only logged, so this method never passes an IOException to its callers.
     */
    private static void writeTextResponse(HttpServletResponse httpResponse, int httpStatusCode, String message) {
        httpResponse.setStatus(httpStatusCode);
        httpResponse.setContentType("text/plain");

        ServletOutputStream outputStream = null;
        try {
            try {
                outputStream = httpResponse.getOutputStream();
                outputStream.print(message);
            } finally {
                if (outputStream != null) {
                    outputStream.close();
                }
            }
        } catch (IOException exception) {
            logger.log(Level.INFO, "IO Exception sending error text", exception);
        }
    }
}
