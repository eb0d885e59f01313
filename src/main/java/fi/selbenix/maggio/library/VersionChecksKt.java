/*
 * Holds two public string constants and no behaviour.
 */
package fi.selbenix.maggio.library;

public final class VersionChecksKt {

    public static final String KEY_DID_CLEAR_ETAG_AND_ISSUES_JSON_FOR_201911039 = "did_clear_etag_and_issues_json_for_201911039";
    public static final String KEY_HAS_DIST_V3 = "has_dist_v3_2";
}
