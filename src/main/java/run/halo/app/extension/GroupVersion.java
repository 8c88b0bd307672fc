/*
 * Splits an apiVersion at its first slash: "a/b/c" gives group a and version b/c, and input with
 * no slash throws.
 */
package run.halo.app.extension;

public record GroupVersion(String group, String version) {

    public static GroupVersion parseAPIVersion(String apiVersion) {
        var parts = apiVersion.split("/", 2);
        return new GroupVersion(parts[0], parts[1]);
    }
}
