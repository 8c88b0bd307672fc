/*
 * Any stored object that exposes Metadata, which ReactiveExtensionClient reads for naming and
 * versioning.
 */
package run.halo.app.extension;

public interface Extension {

    Metadata getMetadata();
}
