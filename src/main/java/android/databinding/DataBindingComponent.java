package android.databinding;

/**
 * What the data-binding compiler generates for this program: the component that hands the bindings
 * their adapter instances. All the adapters the program's bindings use are static, so it has no members.
 */
public interface DataBindingComponent {
}
