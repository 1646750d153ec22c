/*
 * Reports one fixed Class as the reflection class and derives hash code and text from it. equals
 * is true for any instance of this class, so all instances compare equal.
 */
package app.reflect;

import androidx.activity.c0_2;

public final class KotlinReflectionFallback implements KClassProvider {
    @Override // app.reflect.KClassProvider
    public final Class getReflectionClass() {
        return c0_2.class;
    }

    public final boolean equals(Object other) {
        return (other instanceof KotlinReflectionFallback) && c0_2.class.equals(c0_2.class);
    }

    public final int hashCode() {
        return c0_2.class.hashCode();
    }

    public final String toString() {
        return c0_2.class.toString() + " (Kotlin reflection is not available)";
    }
}
