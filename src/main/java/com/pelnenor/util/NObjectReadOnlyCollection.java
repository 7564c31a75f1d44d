/*
 * Exposes a collection that native code keeps for one owner NObject. size, get, indexOf and toList
 * each call an abstract binding with the owner's handle and check its result code. Change events
 * come through one shared static callback: adding the first listener registers it natively and
 * puts this collection in OWNED. The callback finds the collection for the owner and fires to a
 * copy of its listeners. Removing the last listener unregisters it.
 */
package com.pelnenor.util;

import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NCallback;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypes;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.ArrayList;
import java.util.List;

/**
 * A read-only view of a collection that an object holds natively. Subclasses bind the native
 * calls; collection-changed events come from the native side through one callback.
 */
public abstract class NObjectReadOnlyCollection<T extends NObject> {

	public enum Action {
		ADD, REMOVE
	}

	public interface CollectionChangedListener<T> {
		void collectionChanged(Action action, T item);
	}

	/**
	 * The native collection-changed callback: the owner, the action and the item.
	 */
	public interface CollectionChangedProc extends NCallback {
		int invoke(HNObject hObject, int action, HNObject hItem);
	}

	/**
	 * One static callback means the same pointer is registered and unregistered for every
	 * collection. It must hand native code a result code, so any Throwable becomes the last error
	 * instead of propagating.
	 */
	private static final CollectionChangedProc COLLECTION_CHANGED = new CollectionChangedProc() {
		@SuppressWarnings({ "rawtypes", "unchecked" })
		public int invoke(HNObject hObject, int action, HNObject hItem) {
			try {
				NObject owner = NObject.fromHandle(hObject, false, true, NObject.class);
				NObjectReadOnlyCollection collection = null;
				// When several registered collections share this owner, the last match wins, and
				// the one used is whatever getObjectToCollection maps the owner to, not
				// necessarily c itself.
				for (NObjectReadOnlyCollection c : OWNED) {
					if (c.owner == owner) {
						collection = (NObjectReadOnlyCollection) c.getObjectToCollection().transform(owner);
					}
				}
				if (collection != null) {
					// The native action is used as an Action ordinal, so 0 is ADD and 1 is REMOVE.
					// The item is wrapped as the collection's element class.
					collection.fire(Action.values()[action], NObject.fromHandle(hItem, false, true, collection.cls));
				}
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private static final List<NObjectReadOnlyCollection<?>> OWNED = new java.util.concurrent.CopyOnWriteArrayList<NObjectReadOnlyCollection<?>>();

	private final Class<T> cls;
	protected final NObject owner;
	private final List<CollectionChangedListener<T>> listeners = new ArrayList<CollectionChangedListener<T>>();

	protected NObjectReadOnlyCollection(Class<T> cls, NObject owner) {
		this.cls = cls;
		this.owner = owner;
	}

	protected abstract boolean supportsGetAllOut();

	protected abstract boolean supportsCollectionChanged();

	protected abstract NTypes.TargetTransform getObjectToCollection();

	protected abstract int getNative(HNObject handle, int index, HNObjectByReference rhValue);

	protected abstract int sizeNative(HNObject handle, IntByReference rValue);

	protected abstract int getAllNative(HNObject handle, NObjectArray<T> values, int valuesLength);

	protected abstract int getAllOutNative(HNObject handle, PointerByReference rarhValues, IntByReference rValueCount);

	protected abstract int addCollectionChangedNative(HNObject hObject, HNCallback hCallback);

	protected abstract int removeCollectionChangedNative(HNObject hObject, HNCallback hCallback);

	public int size() {
		IntByReference rValue = new IntByReference();
		NResult.check(sizeNative(owner.getHandle(), rValue));
		return rValue.getValue();
	}

	public T get(int index) {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(getNative(owner.getHandle(), index, rhValue));
		return NObject.fromHandle(rhValue.getValue(), true, true, cls);
	}

	/**
	 * The position of the object with this handle, or -1 when it is not in the collection.
	 */
	public int indexOf(HNObject handle) {
		if (handle == null) {
			return -1;
		}
		// The size is read once, and then each element handle is compared by native pointer and
		// released in finally whether it matched or not. Example: three items with the handle at
		// the second gives 1.
		for (int i = 0, n = size(); i < n; i++) {
			HNObjectByReference rhValue = new HNObjectByReference();
			NResult.check(getNative(owner.getHandle(), i, rhValue));
			HNObject h = rhValue.getValue();
			try {
				if (h != null && h.getPointer().equals(handle.getPointer())) {
					return i;
				}
			} finally {
				NObject.unref(h);
			}
		}
		return -1;
	}

	public int indexOf(T value) {
		return indexOf(NObject.toHandle(value));
	}

	public boolean contains(T value) {
		return indexOf(value) != -1;
	}

	public List<T> toList() {
		List<T> result = new ArrayList<T>();
		// When supported, one native call hands over every handle, and the array wrapper is
		// disposed after its objects are copied out. Otherwise the list is built from size() plus
		// one get per index.
		if (supportsGetAllOut()) {
			PointerByReference rarhValues = new PointerByReference();
			IntByReference rCount = new IntByReference();
			NResult.check(getAllOutNative(owner.getHandle(), rarhValues, rCount));
			NObjectArray<T> values = new NObjectArray<T>(cls, rarhValues.getValue(), rCount.getValue());
			try {
				for (T value : values.getObjectArray()) {
					result.add(value);
				}
			} finally {
				values.dispose();
			}
		} else {
			for (int i = 0, n = size(); i < n; i++) {
				result.add(get(i));
			}
		}
		return result;
	}

	public void addCollectionChangedListener(CollectionChangedListener<T> listener) {
		if (!supportsCollectionChanged()) {
			throw new UnsupportedOperationException("Collection changed events are not supported");
		}
		synchronized (listeners) {
			// Native registration happens only when the listener count goes from zero to one, so
			// the callback is registered once per collection. The collection joins OWNED first, so
			// an immediate event can find it.
			if (listeners.isEmpty()) {
				OWNED.add(this);
				NResult.check(addCollectionChangedNative(owner.getHandle(), new HNCallback(NTypes.getPointerForCallback(COLLECTION_CHANGED))));
			}
			listeners.add(listener);
		}
	}

	public void removeCollectionChangedListener(CollectionChangedListener<T> listener) {
		synchronized (listeners) {
			// Unregistering happens only when the removed listener was present and was the last
			// one. Removing an unknown listener changes nothing.
			if (listeners.remove(listener) && listeners.isEmpty()) {
				NResult.check(removeCollectionChangedNative(owner.getHandle(), new HNCallback(NTypes.getPointerForCallback(COLLECTION_CHANGED))));
				OWNED.remove(this);
			}
		}
	}

	private void fire(Action action, T item) {
		List<CollectionChangedListener<T>> copy;
		synchronized (listeners) {
			// Listeners are called outside the lock on a copy, so a listener may add or remove
			// listeners while an event is being fired.
			copy = new ArrayList<CollectionChangedListener<T>>(listeners);
		}
		for (CollectionChangedListener<T> listener : copy) {
			listener.collectionChanged(action, item);
		}
	}

}
