package com.localytics.androidx;

/**
 * Supplies a value on demand; AlwaysTrueGetter always returns true.
 */
interface ValueGetter<T> {
    T get();

    class AlwaysTrueGetter implements ValueGetter<Boolean> {
        @Override
        public Boolean get() {
            return true;
        }
    }
}
