/*
 * Outcomes a catalog fetch reports: a failed response, no language data, or success.
 */
package app.language;

public enum CatalogStatus {
    RESPONSE_NOT_OK,
    NO_LANGUAGE_DATA,
    SUCCESS
}
