package androidx.databinding;

/**
 * Written in place of the class the data binding compiler generates for the app: the app has no
 * instance binding adapters, so the component declares no getters.
 */
public interface DataBindingComponent {
}
