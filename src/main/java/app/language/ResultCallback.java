/*
 * Single-method callback through which a catalog fetch reports its CatalogStatus.
 */
package app.language;

public interface ResultCallback {
    void onResult(CatalogStatus status);
}
