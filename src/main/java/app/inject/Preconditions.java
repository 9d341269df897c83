/*
 * Static argument checks that throw on null: requireSet throws IllegalStateException naming the
 * class's canonical name, and the others throw NullPointerException.
 */
package app.inject;

public final class Preconditions {
    public static <T> void requireSet(T module, Class<T> clazz) {
        if (module == null) {
            String canonicalName = clazz.getCanonicalName();
            throw new IllegalStateException(canonicalName + " must be set");
        }
    }

    public static <T> T requireNotNullObject(T delegate) {
        // Calling a method on null throws NullPointerException with no custom message; a non-null
        // delegate is returned unchanged.
        delegate.getClass();  // null check
        return delegate;
    }

    public static <T> T checkNotNull(T object, String messageId) {
        if (object == null)
            throw new NullPointerException(messageId);
        return object;
    }

    public static <T> T checkProvided(T value) {
        if(value == null){
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }else{
            return value;
        }
    }
}
