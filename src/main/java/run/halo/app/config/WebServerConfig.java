/*
 * Wires the web layer: every CustomEndpoint bean is mounted under a path built from its group and
 * version. One security chain guards all requests. A shared password encoder hashes secrets and
 * tokens for the other beans.
 */
package run.halo.app.config;

import static org.springframework.security.config.Customizer.withDefaults;

import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpMethod;
import org.springframework.security.config.web.server.ServerHttpSecurity;
import org.springframework.security.crypto.factory.PasswordEncoderFactories;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.server.SecurityWebFilterChain;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerResponse;

import run.halo.app.core.extension.endpoint.CustomEndpoint;

@Configuration(proxyBeanMethods = false)
public class WebServerConfig {

    @Bean
    RouterFunction<ServerResponse> customEndpoints(List<CustomEndpoint> endpoints) {
        // Each endpoint's routes are nested under /apis/{group}/{version}, so group
        // api.app.halo.run with version v1alpha1 serves paths starting
        // /apis/api.app.halo.run/v1alpha1; nesting follows the list order of the injected beans.
        var builder = RouterFunctions.route();
        endpoints.forEach(endpoint -> {
            var groupVersion = endpoint.groupVersion();
            builder.path("/apis/" + groupVersion.group() + "/" + groupVersion.version(),
                endpoint::endpoint);
        });
        return builder.build();
    }

    @Bean
    SecurityWebFilterChain securityWebFilterChain(ServerHttpSecurity http) {
        // CSRF is off and requests need HTTP Basic credentials, except a POST to a mobile app
        // token path, where the * matches exactly one path segment, the app name.
        return http.csrf(ServerHttpSecurity.CsrfSpec::disable)
            .authorizeExchange(exchanges -> exchanges
                .pathMatchers(HttpMethod.POST, "/apis/api.app.halo.run/v1alpha1/mobileapps/*/token")
                .permitAll()
                .anyExchange().authenticated())
            .httpBasic(withDefaults())
            .build();
    }

    @Bean
    PasswordEncoder passwordEncoder() {
        // The delegating encoder prefixes each hash with an {id} naming its algorithm, so matches
        // can pick the right one.
        return PasswordEncoderFactories.createDelegatingPasswordEncoder();
    }
}
