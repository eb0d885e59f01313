// Stand-in for the androidx.databinding runtime (not served): the base of the binding classes. It inflates
// through the mapper, finds the bound views by tag and id, and re-runs the bindings when an observed
// Observable changes.
package androidx.databinding;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import java.util.Map;
import java.util.WeakHashMap;

public abstract class ViewDataBinding {
    private static final String BINDING_TAG_PREFIX = "binding_";
    private static final Map<View, ViewDataBinding> BINDINGS = new WeakHashMap<>();

    protected final DataBindingComponent mBindingComponent;
    private final View mRoot;
    private final Observable[] observed;
    private final Observable.OnPropertyChangedCallback[] callbacks;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean pendingRebind;
    private final Runnable rebind = new Runnable() {
        @Override
        public void run() {
            pendingRebind = false;
            executePendingBindings();
        }
    };

    protected ViewDataBinding(Object bindingComponent, View root, int localFieldCount) {
        // A component that is not a DataBindingComponent silently becomes null here. The library's
        // ViewDataBinding throws IllegalArgumentException for a non-null argument of another type.
        mBindingComponent = bindingComponent instanceof DataBindingComponent ? (DataBindingComponent) bindingComponent : null;
        mRoot = root;
        observed = new Observable[localFieldCount];
        callbacks = new Observable.OnPropertyChangedCallback[localFieldCount];
        if (root != null) {
            synchronized (BINDINGS) {
                BINDINGS.put(root, this);
            }
        }
    }

    public View getRoot() {
        return mRoot;
    }

    /** Runs the bindings now. Bindings with expressions override executeBindings. */
    public void executePendingBindings() {
        executeBindings();
    }

    protected void executeBindings() {
    }

    public boolean setVariable(int variableId, Object value) {
        return false;
    }

    public boolean hasPendingBindings() {
        return pendingRebind;
    }

    public void invalidateAll() {
        requestRebind();
    }

    /** Called when the Observable of local field {@code localFieldId} changed; true when the bindings must re-run. */
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return true;
    }

    protected void requestRebind() {
        if (pendingRebind) {
            return;
        }
        pendingRebind = true;
        // Rebinds are posted to a Handler on the main looper. On API 16 and above, the library
        // schedules them with a Choreographer frame callback instead.
        handler.post(rebind);
    }

    /** Observes {@code observable} as local field {@code localFieldId} (null stops observing). */
    protected boolean updateRegistration(final int localFieldId, Observable observable) {
        Observable old = observed[localFieldId];
        if (old == observable) {
            return false;
        }
        if (old != null) {
            old.removeOnPropertyChangedCallback(callbacks[localFieldId]);
        }
        observed[localFieldId] = observable;
        if (observable != null) {
            // This callback holds this binding strongly, so the Observable keeps the binding alive
            // until it is unregistered. The library registers a weakly held listener instead.
            Observable.OnPropertyChangedCallback callback = new Observable.OnPropertyChangedCallback() {
                @Override
                public void onPropertyChanged(Observable sender, int propertyId) {
                    if (observed[localFieldId] == sender && onFieldChange(localFieldId, sender, propertyId)) {
                        requestRebind();
                    }
                }
            };
            callbacks[localFieldId] = callback;
            observable.addOnPropertyChangedCallback(callback);
        }
        return true;
    }

    protected boolean unregisterFrom(int localFieldId) {
        return updateRegistration(localFieldId, null);
    }

    static ViewDataBinding getBinding(View view) {
        synchronized (BINDINGS) {
            return view == null ? null : BINDINGS.get(view);
        }
    }

    protected static ViewDataBinding bind(Object bindingComponent, View view, int layoutId) {
        return DataBindingUtil.bind(view, layoutId, (DataBindingComponent) bindingComponent);
    }

    @SuppressWarnings("unchecked")
    protected static <T extends ViewDataBinding> T inflateInternal(LayoutInflater inflater, int layoutId, ViewGroup parent,
                                                                   boolean attachToParent, Object bindingComponent) {
        return (T) DataBindingUtil.inflate(inflater, layoutId, parent, attachToParent, (DataBindingComponent) bindingComponent);
    }

    /**
     * Collects the views of a layout into an array: a view tagged {@code binding_N} goes to index N, a view
     * whose id is a key of {@code viewsWithIds} goes to the index given there.
     */
    protected static Object[] mapBindings(DataBindingComponent bindingComponent, View root, int numBindings,
                                          Object includes, SparseIntArray viewsWithIds) {
        // includes is ignored, so views of included layouts get no child bindings of their own.
        // The library builds a binding for each include.
        Object[] bindings = new Object[numBindings];
        mapBindings(root, bindings, viewsWithIds);
        return bindings;
    }

    protected static Object[] mapBindings(DataBindingComponent bindingComponent, View[] roots, int numBindings,
                                          Object includes, SparseIntArray viewsWithIds) {
        Object[] bindings = new Object[numBindings];
        for (View root : roots) {
            mapBindings(root, bindings, viewsWithIds);
        }
        return bindings;
    }

    private static void mapBindings(View view, Object[] bindings, SparseIntArray viewsWithIds) {
        Object tag = view.getTag();
        if (tag instanceof String && ((String) tag).startsWith(BINDING_TAG_PREFIX)) {
            try {
                int index = Integer.parseInt(((String) tag).substring(BINDING_TAG_PREFIX.length()));
                if (index < bindings.length && bindings[index] == null) {
                    bindings[index] = view;
                }
            } catch (NumberFormatException ignored) {
                // A tag of another kind.
            }
        } else if (tag instanceof String && ((String) tag).startsWith("layout/") && bindings.length > 0 && bindings[0] == null) {
            bindings[0] = view;
        }
        if (viewsWithIds != null && view.getId() != View.NO_ID) {
            int index = viewsWithIds.get(view.getId(), -1);
            if (index >= 0 && index < bindings.length && bindings[index] == null) {
                bindings[index] = view;
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                mapBindings(group.getChildAt(i), bindings, viewsWithIds);
            }
        }
    }
}
