/*
 * Integration tests that start the full server on a random port and drive the mobile app pairing
 * flow over HTTP. An authenticated user requests a QR code payload, then an unauthenticated client
 * trades the secret for an access token. The tests check the stored MobileApp and
 * PersonalAccessToken records through ReactiveExtensionClient and compare secrets with the shared
 * PasswordEncoder, since only encoded forms are stored.
 */
package run.halo.app;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.HttpStatus;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.test.web.reactive.server.WebTestClient;

import run.halo.app.core.extension.MobileApp;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.security.PersonalAccessToken;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class MobileAppEndpointsTest {

    @Autowired
    WebTestClient webClient;

    @Autowired
    ReactiveExtensionClient client;

    @Autowired
    PasswordEncoder passwordEncoder;

    @LocalServerPort
    int port;

    /**
     * Requests a QR code payload as admin with Basic credentials and returns the JSON body as a
     * map; any non-200 status fails the test.
     */
    Map<?, ?> createQrCode() {
        return webClient.post().uri("/apis/console.api.app.halo.run/v1alpha1/mobileapps/-/qrcode")
            .headers(headers -> headers.setBasicAuth("admin", "admin"))
            .exchange()
            .expectStatus().isOk()
            .expectBody(Map.class).returnResult().getResponseBody();
    }

    /**
     * Posts a raw JSON string without credentials, which the security chain allows on this path;
     * raw strings let tests send empty or incomplete bodies.
     */
    WebTestClient.ResponseSpec exchangeToken(String name, String body) {
        return webClient.post().uri("/apis/api.app.halo.run/v1alpha1/mobileapps/{name}/token", name)
            .header("Content-Type", "application/json")
            .bodyValue(body)
            .exchange();
    }

    /**
     * Asserts the status and that the JSON message contains the given text, so messages need only
     * include it.
     */
    void expectError(WebTestClient.ResponseSpec response, HttpStatus status, String message) {
        response.expectStatus().isEqualTo(status)
            .expectBody().jsonPath("$.message").value(m -> assertThat((String) m).contains(message));
    }

    @Test
    void createsQrCodeForSignedInUser() {
        var qrCode = createQrCode();
        var name = (String) qrCode.get("mobileAppName");
        var secret = (String) qrCode.get("secret");
        // Names carry the mobile-app- prefix and secrets are exactly 16 alphanumerics; the
        // expected endpoint URL is built from the test port.
        assertThat(name).startsWith("mobile-app-");
        assertThat(secret).matches("[A-Za-z0-9]{16}");
        assertThat(qrCode.get("tokenEndpoint")).isEqualTo("http://localhost:" + port
            + "/apis/api.app.halo.run/v1alpha1/mobileapps/" + name + "/token");
        var mobileApp = client.get(MobileApp.class, name).block();
        assertThat(mobileApp.getUsername()).isEqualTo("admin");
        // The stored secret is encoded, so the plain one is checked with matches; a second request
        // must yield a different app name.
        assertThat(passwordEncoder.matches(secret, mobileApp.getSecret())).isTrue();
        assertThat(createQrCode().get("mobileAppName")).isNotEqualTo(name);

        // Without Basic credentials the QR code route answers 401.
        webClient.post().uri("/apis/console.api.app.halo.run/v1alpha1/mobileapps/-/qrcode")
            .exchange()
            .expectStatus().isUnauthorized();
    }

    @Test
    void exchangesSecretForAccessToken() {
        var qrCode = createQrCode();
        var name = (String) qrCode.get("mobileAppName");
        var token = exchangeToken(name,
            "{\"secret\": \"" + qrCode.get("secret") + "\", \"deviceName\": \"Pixel 8\"}")
            .expectStatus().isOk()
            .expectBody(Map.class).returnResult().getResponseBody().get("accessToken");

        // After the exchange the app is bound to the device and caller IP. Its patName points to a
        // token owned by admin and labeled with the app name, whose digest matches the returned
        // token.
        var mobileApp = client.get(MobileApp.class, name).block();
        assertThat(mobileApp.isBound()).isTrue();
        assertThat(mobileApp.getDeviceName()).isEqualTo("Pixel 8");
        assertThat(mobileApp.getDeviceIP()).isNotBlank();
        assertThat(mobileApp.getBoundAt()).isNotNull();
        var pat = client.get(PersonalAccessToken.class, mobileApp.getPatName()).block();
        assertThat(pat.getSpec().getUsername()).isEqualTo("admin");
        assertThat(pat.getMetadata().getLabels())
            .containsEntry("app.halo.run/mobile-app-name", name);
        assertThat(passwordEncoder.matches((String) token, pat.getSpec().getTokenDigest())).isTrue();
    }

    @Test
    void rejectsInvalidTokenExchanges() {
        var qrCode = createQrCode();
        var name = (String) qrCode.get("mobileAppName");
        var body = "{\"secret\": \"" + qrCode.get("secret") + "\", \"deviceName\": \"Pixel 8\"}";
        // Cases in order: empty body, a blank-secret body lacking deviceName, and a wrong secret.
        // Then one success, so the repeat hits the already-bound check, and an unknown name gives
        // 404.
        expectError(exchangeToken(name, ""), HttpStatus.BAD_REQUEST, "Request body is empty.");
        expectError(exchangeToken(name, "{\"secret\": \" \"}"), HttpStatus.BAD_REQUEST, "deviceName");
        expectError(exchangeToken(name, "{\"secret\": \"wrong\", \"deviceName\": \"Pixel 8\"}"),
            HttpStatus.BAD_REQUEST, "Mobile app secret is mismatched.");
        exchangeToken(name, body).expectStatus().isOk();
        expectError(exchangeToken(name, body), HttpStatus.BAD_REQUEST, "Mobile app already bound.");
        expectError(exchangeToken("unknown", body), HttpStatus.NOT_FOUND, "unknown");

        // A revoked app is created directly through the store with a known secret, so the revoked
        // check is reached with a matching secret.
        var revoked = new MobileApp();
        revoked.setMetadata(new Metadata());
        revoked.getMetadata().setGenerateName("revoked-");
        revoked.setSecret(passwordEncoder.encode("secret"));
        revoked.setRevoked(true);
        var revokedName = client.create(revoked).block().getMetadata().getName();
        expectError(exchangeToken(revokedName, "{\"secret\": \"secret\", \"deviceName\": \"Pixel 8\"}"),
            HttpStatus.BAD_REQUEST, "Mobile app already revoked.");
    }

    @Test
    void describesBothOperations() {
        // The API docs must list both routes with their operation ids.
        webClient.get().uri("/v3/api-docs")
            .headers(headers -> headers.setBasicAuth("admin", "admin"))
            .exchange()
            .expectStatus().isOk()
            .expectBody()
            .jsonPath("$.paths['/apis/console.api.app.halo.run/v1alpha1/mobileapps/-/qrcode']"
                + ".post.operationId").isEqualTo("createMobileAppQRCode")
            .jsonPath("$.paths['/apis/api.app.halo.run/v1alpha1/mobileapps/{mobileAppName}/token']"
                + ".post.operationId").isEqualTo("exchangeMobileAppToken");
    }

    @Test
    void storeRejectsUnknownNamesAndStaleUpdates() {
        // get on an absent name fails with a 404 status.
        assertThatThrownBy(() -> client.get(MobileApp.class, "missing").block())
            .extracting("statusCode").isEqualTo(HttpStatus.NOT_FOUND);

        var name = (String) createQrCode().get("mobileAppName");
        // Both copies hold the same version. After first updates, second's version no longer
        // matches the row, so its update gets 409 and its in-memory version stays as read, 1.
        var first = client.get(MobileApp.class, name).block();
        var second = client.get(MobileApp.class, name).block();
        client.update(first).block();
        assertThatThrownBy(() -> client.update(second).block())
            .extracting("statusCode").isEqualTo(HttpStatus.CONFLICT);
        assertThat(second.getMetadata().getVersion()).isEqualTo(1L);
    }
}
