/*
 * Creates a pending mobile app record for the signed-in console user and returns what a phone
 * needs to pair with it. The single POST route hands control to createQRCode, which reads the
 * username from the reactive security context and stores a MobileApp holding only an encoded form
 * of a fresh random secret. It then builds a token URL from the externally visible base URL and
 * the name the store assigned. The raw secret is never stored; it travels only in the response
 * object, which the stages of the chain fill in turn.
 */
package run.halo.app.core.endpoint.console;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;

import java.net.URI;
import java.net.URL;
import java.security.Principal;

import lombok.Data;
import org.apache.commons.lang3.RandomStringUtils;
import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.util.UriComponentsBuilder;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.MobileApp;
import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.infra.ExternalUrlSupplier;

@Component
class MobileAppConsoleEndpoint implements CustomEndpoint {

    private final PasswordEncoder passwordEncoder;

    private final ReactiveExtensionClient client;

    private final ExternalUrlSupplier externalUrlSupplier;

    MobileAppConsoleEndpoint(PasswordEncoder passwordEncoder,
        ReactiveExtensionClient client,
        ExternalUrlSupplier externalUrlSupplier) {
        this.passwordEncoder = passwordEncoder;
        this.client = client;
        this.externalUrlSupplier = externalUrlSupplier;
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        final var tag = "MobileAppV1alpha1Console";
        return SpringdocRouteBuilder.route()
            .POST("/mobileapps/-/qrcode", this::createQRCode,
                builder -> builder.tag(tag)
                    .operationId("createMobileAppQRCode")
                    .description("Create a QR code for the mobile app")
                    .response(responseBuilder()
                        .implementation(MobileAppQrCodeResponse.class)
                        .description("The QR code response")
                    )
            )
            .build();
    }

    private Mono<ServerResponse> createQRCode(ServerRequest request) {
        // One response object is captured by both lambdas: the first stage sets the secret, the
        // second the URL and name, so it is complete only after client.create succeeds.
        final var qrCodeResponse = new MobileAppQrCodeResponse();

        // When no security context exists, getContext completes empty, so no app is created and
        // the handler's Mono is empty.
        return ReactiveSecurityContextHolder.getContext()
            .map(SecurityContext::getAuthentication)
            .map(Principal::getName)
            .map(username -> {
                var mobileApp = new MobileApp();
                mobileApp.setMetadata(new Metadata());
                // The final name is generated from this prefix, so it is only known from the
                // object that client.create returns, which the next stage reads.
                mobileApp.getMetadata().setGenerateName("mobile-app-");

                // Sixteen alphanumeric characters from a strong secure random source; the plain
                // value exists only in memory and in the response.
                var secret = RandomStringUtils.secureStrong().nextAlphanumeric(16);
                // Only the encoded form is persisted; the token exchange later compares the
                // phone's plain secret against it with PasswordEncoder.matches.
                mobileApp.setSecret(passwordEncoder.encode(secret));
                mobileApp.setUsername(username);

                qrCodeResponse.setSecret(secret);
                return mobileApp;
            })
            .flatMap(client::create)
            .flatMap(mobileApp ->
                Mono.fromCallable(() -> {
                    // The base URL comes from the external URL supplier for this request, so the
                    // link uses the address the server is reached at rather than an internal one.
                    var externalUrl = externalUrlSupplier.getURL(request.exchange().getRequest());
                    URI tokenUri = UriComponentsBuilder.fromUri(externalUrl.toURI())
                        .pathSegment("apis", "api.app.halo.run", "v1alpha1", "mobileapps",
                            "{mobileAppName}", "token")
                        .build(mobileApp.getMetadata().getName());

                    // toURI and toURL throw checked exceptions; running inside fromCallable turns
                    // them into an error signal on the Mono.
                    qrCodeResponse.setTokenEndpoint(tokenUri.toURL());
                    qrCodeResponse.setMobileAppName(mobileApp.getMetadata().getName());
                    return qrCodeResponse;
                }))
            .flatMap(response -> ServerResponse.ok().bodyValue(response));
    }

    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("console.api.app.halo.run/v1alpha1");
    }

    @Data
    public static class MobileAppQrCodeResponse {

        private URL tokenEndpoint;

        private String secret;

        private String mobileAppName;

    }
}
