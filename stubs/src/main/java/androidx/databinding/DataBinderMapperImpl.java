// Stand-in for the app-level mapper the data binding compiler would generate: it merges the
// mappers of the modules (the base adapters and fi.selbenix.booklibraryui, found by name when built).
package androidx.databinding;

public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        addMapper("fi.selbenix.booklibraryui");
    }
}
