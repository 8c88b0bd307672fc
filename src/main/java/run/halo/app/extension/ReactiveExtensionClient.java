/*
 * Persists Extension objects as JSON rows keyed by class simple name and metadata name, with a
 * version column for optimistic locking. create and update both go through write. write serializes
 * the object with the next version already in its metadata and advances the in-memory version only
 * when a row changed. get reads the JSON back into the requested type.
 */
package run.halo.app.extension;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.apache.commons.lang3.RandomStringUtils;
import org.springframework.http.HttpStatus;
import org.springframework.r2dbc.core.DatabaseClient;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Mono;

@Component
public class ReactiveExtensionClient {

    private final DatabaseClient databaseClient;

    private final ObjectMapper objectMapper;

    public ReactiveExtensionClient(DatabaseClient databaseClient, ObjectMapper objectMapper) {
        this.databaseClient = databaseClient;
        this.objectMapper = objectMapper;
    }

    public <E extends Extension> Mono<E> create(E extension) {
        var metadata = extension.getMetadata();
        // Without a name, the generateName prefix gets five random lowercase alphanumerics, e.g.
        // pat- becomes pat-x7k2q.
        if (metadata.getName() == null) {
            metadata.setName(metadata.getGenerateName()
                + RandomStringUtils.secure().nextAlphanumeric(5).toLowerCase());
        }
        // Starting at 0 makes the insert store version 1 in both the column and the JSON.
        metadata.setVersion(0L);
        return write("INSERT INTO extensions (kind, name, version, data)"
            + " VALUES (:kind, :name, :version + 1, :data)", extension)
            .thenReturn(extension);
    }

    /**
     * The kind is the class simple name, so reading needs the same class that was stored; a
     * missing row becomes a 404.
     */
    public <E extends Extension> Mono<E> get(Class<E> type, String name) {
        return databaseClient.sql("SELECT data FROM extensions WHERE kind = :kind AND name = :name")
            .bind("kind", type.getSimpleName())
            .bind("name", name)
            .map(row -> row.get("data", String.class))
            .one()
            .switchIfEmpty(Mono.error(() -> new ResponseStatusException(HttpStatus.NOT_FOUND,
                type.getSimpleName() + " " + name + " was not found.")))
            .flatMap(data -> Mono.fromCallable(() -> objectMapper.readValue(data, type)));
    }

    public <E extends Extension> Mono<E> update(E extension) {
        // The row matches only if its version still equals the one this copy was read with. If two
        // copies are read at version 1, the first update writes 2, and the second finds no version
        // 1 row and gets 409.
        return write("UPDATE extensions SET version = :version + 1, data = :data"
            + " WHERE kind = :kind AND name = :name AND version = :version", extension)
            .switchIfEmpty(Mono.error(() -> new ResponseStatusException(HttpStatus.CONFLICT,
                "The extension was changed since it was read.")))
            .thenReturn(extension);
    }

    private Mono<Long> write(String sql, Extension extension) {
        var metadata = extension.getMetadata();
        long version = metadata.getVersion();
        ObjectNode data = objectMapper.valueToTree(extension);
        // The JSON carries the version the row will have after the write, so a later get returns a
        // version equal to the column.
        data.withObjectProperty("metadata").put("version", version + 1);
        // Zero changed rows are filtered into an empty result, and only on success is the
        // in-memory version advanced, so a failed write leaves the caller's copy unchanged.
        return databaseClient.sql(sql)
            .bind("kind", extension.getClass().getSimpleName())
            .bind("name", metadata.getName())
            .bind("version", version)
            .bind("data", data.toString())
            .fetch()
            .rowsUpdated()
            .filter(rows -> rows > 0)
            .doOnNext(rows -> metadata.setVersion(version + 1));
    }
}
