/*
 * MergedDataBinderMapper asks each added mapper for a layout; the constructor adds exactly one,
 * the mapper generated in nl.dradato.emdr_kit.
 */
package androidx.databinding;

/**
 * Written in place of the class the data binding compiler generates for the app. DataBindingUtil
 * loads it by this name; it hands every layout to the app's own mapper.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new nl.dradato.emdr_kit.DataBinderMapperImpl());
  }
}
