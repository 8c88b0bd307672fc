/*
 * Exchanges a mobile app's pairing secret for a personal access token. exchangeToken validates the
 * body, loads the MobileApp named in the path and requires, in this order, a matching secret, an
 * unbound app and an unrevoked app, each failure becoming a ServerWebInputException. It then marks
 * the app bound with device details, creates a PAT for the app's user and saves the app with the
 * PAT name inside one reactive transaction. Finally it generates the token string and returns it
 * with the PAT's expiry. After a successful exchange the app is bound, so repeating it with the
 * same secret fails the bound check.
 */
package run.halo.app.core.endpoint.uc;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import jakarta.validation.constraints.NotBlank;

import java.time.Clock;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Data;
import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Component;
import org.springframework.transaction.ReactiveTransactionManager;
import org.springframework.transaction.reactive.TransactionalOperator;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.MobileApp;
import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.core.user.service.PatService;
import run.halo.app.extension.GroupVersion;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.infra.exception.RequestBodyValidationException;
import run.halo.app.infra.utils.IpAddressUtils;
import run.halo.app.security.PersonalAccessToken;

@Component
class MobileAppUcEndpoint implements CustomEndpoint {

    private final Validator validator;

    private final PatService patService;

    private final ReactiveTransactionManager transactionManager;

    private final PasswordEncoder passwordEncoder;

    private final ReactiveExtensionClient client;

    /**
     * Source of the boundAt timestamp; setClock replaces it, which changes the instant recorded on
     * binding.
     */
    private Clock clock = Clock.systemUTC();

    MobileAppUcEndpoint(Validator validator,
        PatService patService,
        ReactiveTransactionManager transactionManager,
        PasswordEncoder passwordEncoder,
        ReactiveExtensionClient client) {
        this.validator = validator;
        this.patService = patService;
        this.transactionManager = transactionManager;
        this.passwordEncoder = passwordEncoder;
        this.client = client;
    }

    void setClock(Clock clock) {
        this.clock = clock;
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        final var tag = "MobileAppV1alpha1Uc";
        return SpringdocRouteBuilder.route()
            .POST("/mobileapps/{mobileAppName}/token",
                this::exchangeToken,
                builder -> builder.tag(tag)
                    .operationId("exchangeMobileAppToken")
                    .description("Exchange the mobile app token")
                    .parameter(parameterBuilder()
                        .in(ParameterIn.PATH)
                        .name("mobileAppName")
                        .description("The name of the mobile app")
                        .implementation(String.class)
                        .required(true)
                    )
                    .requestBody(requestBodyBuilder()
                        .implementation(MobileAppTokenRequest.class)
                        .description("The mobile app token request")
                    )
                    .response(responseBuilder()
                        .implementation(MobileAppTokenResponse.class)
                        .description("The mobile app token response")
                    )
            )
            .build();
    }

    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("api.app.halo.run/v1alpha1");
    }

    private Mono<ServerResponse> exchangeToken(ServerRequest request) {
        var mobileAppName = request.pathVariable("mobileAppName");
        // An absent body would otherwise complete the chain empty with no response, so it is
        // turned into an explicit input error.
        return request.bodyToMono(MobileAppTokenRequest.class)
            .switchIfEmpty(Mono.error(() -> new ServerWebInputException("Request body is empty.")))
            .flatMap(tokenRequest -> {
                // Applies the @NotBlank constraints on secret and deviceName; any violation fails
                // the request with all collected errors.
                Errors errors = validator.validateObject(tokenRequest);
                if (errors.hasErrors()) {
                    return Mono.error(new RequestBodyValidationException(errors));
                }
                return Mono.just(tokenRequest);
            })
            .flatMap(tokenRequest -> client.get(MobileApp.class, mobileAppName)
                .filter(mobileApp ->
                    passwordEncoder.matches(tokenRequest.getSecret(), mobileApp.getSecret()))
                .switchIfEmpty(
                    Mono.error(() -> new ServerWebInputException("Mobile app secret is mismatched.")))
                .filter(mobileApp -> !mobileApp.isBound())
                .switchIfEmpty(
                    Mono.error(() -> new ServerWebInputException("Mobile app already bound.")))
                .filter(mobileApp -> !mobileApp.isRevoked())
                .switchIfEmpty(
                    Mono.error(() -> new ServerWebInputException("Mobile app already revoked.")))
                .doOnNext(mobileApp -> {
                    // Reached only when all three filters pass; each filter turns a rejection into
                    // empty and the switchIfEmpty after it raises its own message, so the first
                    // failing check decides the error, e.g. a wrong secret on a revoked app
                    // reports the mismatch. These changes stay in memory until client.update
                    // below.
                    mobileApp.setDeviceName(tokenRequest.getDeviceName());
                    mobileApp.setBound(true);
                    // The IP is taken from the token request, i.e. from the device doing the
                    // exchange.
                    mobileApp.setDeviceIP(IpAddressUtils.getIpAddress(request));
                    mobileApp.setBoundAt(clock.instant());
                }))
            .flatMap(mobileApp -> {
                var patRequest = new PersonalAccessToken();
                patRequest.setMetadata(new Metadata());
                // The label ties the PAT back to the mobile app by its path name.
                patRequest.getMetadata().setLabels(Map.of(
                    "app.halo.run/mobile-app-name", mobileAppName
                ));
                // The PAT carries this finalizer from creation.
                patRequest.getMetadata().setFinalizers(Set.of(
                    "app.halo.run/pat-finalizer"
                ));
                patRequest.setSpec(new PersonalAccessToken.Spec());
                patRequest.getSpec().setName("Automatic PAT for mobile app");
                patRequest.getSpec()
                    .setDescription(
                        "This PAT was created automatically for mobile app " + mobileAppName);
                patRequest.getSpec().setRoles(List.of("super-role"));
                // The PAT owner is the username stored on the app when it was created, not
                // anything supplied in the request.
                patRequest.getSpec().setUsername(mobileApp.getUsername());

                // as(tx::transactional) runs PAT creation and the app update as one transaction.
                var tx = TransactionalOperator.create(transactionManager);
                return patService.create(patRequest, mobileApp.getUsername())
                    .doOnNext(pat -> mobileApp.setPatName(pat.getMetadata().getName()))
                    .flatMap(pat -> {
                        mobileApp.setPatName(pat.getMetadata().getName());
                        // This update persists the bound flag, device name, IP, boundAt and
                        // patName set earlier, then passes the PAT on.
                        return client.update(mobileApp).thenReturn(pat);
                    })
                    .as(tx::transactional);
            })
            .flatMap(pat -> {
                var tokenResponse = new MobileAppTokenResponse();
                // The expiry is copied from the spec of the PAT returned by patService.create.
                tokenResponse.setExpiresAt(pat.getSpec().getExpiresAt());
                // The token string is produced only after the transaction has completed and is set
                // on the response before it is written.
                return patService.generateToken(pat)
                    .doOnNext(tokenResponse::setAccessToken)
                    .thenReturn(tokenResponse);
            })
            .flatMap(tokenResponse -> ServerResponse.ok().bodyValue(tokenResponse));
    }

    /**
     * Body of the exchange call; both fields must be non-blank, as checked by validateObject in
     * exchangeToken.
     */
    @Data
    public static class MobileAppTokenRequest {
        @NotBlank
        private String secret;

        @NotBlank
        private String deviceName;
    }

    /**
     * Returned on success: the generated PAT token and its expiry.
     */
    @Data
    public static class MobileAppTokenResponse {
        private String accessToken;

        private Instant expiresAt;
    }
}
