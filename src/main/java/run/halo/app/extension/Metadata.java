/*
 * Identity and bookkeeping for stored objects; version drives the optimistic check in
 * ReactiveExtensionClient updates.
 */
package run.halo.app.extension;

import java.util.Map;
import java.util.Set;

import lombok.Data;

@Data
public class Metadata {

    private String name;

    private String generateName;

    private Map<String, String> labels;

    private Set<String> finalizers;

    private Long version;
}
