/*
 * Stored personal access token: its metadata plus a spec naming the owner, roles, expiry, and
 * tokenDigest, the encoded token that PatService writes.
 */
package run.halo.app.security;

import java.time.Instant;
import java.util.List;

import lombok.Data;

import run.halo.app.extension.Extension;
import run.halo.app.extension.Metadata;

@Data
public class PersonalAccessToken implements Extension {

    private Metadata metadata;

    private Spec spec;

    @Data
    public static class Spec {

        private String name;

        private String description;

        private List<String> roles;

        private String username;

        private Instant expiresAt;

        private String tokenDigest;
    }
}
