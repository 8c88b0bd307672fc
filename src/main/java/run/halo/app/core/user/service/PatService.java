/*
 * Stores personal access tokens for a user and issues their secret values. create must run first,
 * so the record has the name and version that generateToken's update must match.
 */
package run.halo.app.core.user.service;

import org.apache.commons.lang3.RandomStringUtils;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.security.PersonalAccessToken;

@Service
public class PatService {

    private final ReactiveExtensionClient client;

    private final PasswordEncoder passwordEncoder;

    public PatService(ReactiveExtensionClient client, PasswordEncoder passwordEncoder) {
        this.client = client;
        this.passwordEncoder = passwordEncoder;
    }

    public Mono<PersonalAccessToken> create(PersonalAccessToken pat, String username) {
        pat.getMetadata().setGenerateName("pat-");
        pat.getSpec().setUsername(username);
        return client.create(pat);
    }

    public Mono<String> generateToken(PersonalAccessToken pat) {
        // The raw token is the record name, a dot and 40 random alphanumerics, e.g. pat-ab12c.<40
        // chars>. Only its encoded digest is stored, so the returned string is the sole copy, and
        // a stale record fails the update before any token is returned.
        var token = pat.getMetadata().getName() + "."
            + RandomStringUtils.secureStrong().nextAlphanumeric(40);
        pat.getSpec().setTokenDigest(passwordEncoder.encode(token));
        return client.update(pat).thenReturn(token);
    }
}
