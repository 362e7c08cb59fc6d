/*
 * Reflection helpers that create instances, read the first type argument of a generic superclass
 * or type, map a Type to its raw Class, and search fields and methods up the superclass chain. The
 * Class overload of getGenericClass reads the generic superclass and passes it to the Type
 * overload. getRawType recurses through array component types and wildcard upper bounds. The
 * reflection exceptions these methods catch are logged through Log.printStackTrace and turned into
 * null or false results, while getRawType throws IllegalArgumentException for a type it cannot
 * map.
 */
package com.zenrovik.ads.internal;

import android.text.TextUtils;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;

public class ClassUtils {

    private ClassUtils() {
    }

    public static <T> T newInstance(Class<T> tClass) {
        T t = null;
        try {
            // Class.newInstance needs an accessible no-argument constructor; an interface, an
            // abstract class, a missing constructor or a private one ends in a caught exception
            // and a null return.
            t = tClass.newInstance();
        } catch (IllegalAccessException e) {
            Log.printStackTrace(e);
        } catch (InstantiationException e) {
            Log.printStackTrace(e);
        }
        return t;
    }

    /** This functions gets the generic parameterized type of a class
     * ie. APICallback<T> will return the generic type of APICallback
     * @param childClass the child class example: MyAPICallback extends APICallback<T>
     * @return the generic type of APICallback */
    public static <T> Class<T> getGenericClass(Class childClass) {
        // For MyCallback extends APICallback<String>, this yields the ParameterizedType
        // APICallback<String>; a non-generic superclass comes back as a plain Class, and the
        // result is then null.
        Type superclass = childClass.getGenericSuperclass();
        return getGenericClass(superclass);
    }

    public static <T> Class<T> getGenericClass(Type type) {
        Class<T> tClass = null;
        if (type instanceof ParameterizedType) { // test if superclass is generic typed
            Type[] args = ((ParameterizedType) type).getActualTypeArguments();
            // Only a concrete class argument is returned; a first argument that is itself
            // parameterized, such as List<String>, or a type variable leaves tClass null. The cast
            // is unchecked, so T is never verified.
            if (args.length > 0 && args[0] instanceof Class) {
                tClass = ((Class<T>) args[0]);
            }
        }
        return tClass;
    }

    /** This functions gets the generic parameterized type of a class
     * ie. APICallback<T> will return the generic type of APICallback
     * @return the generic type of APICallback */
    public static Type getGenericType(Type type) {
        Type genericType = null;
        if (type instanceof ParameterizedType) { // test if superclass is generic typed
            Type[] args = ((ParameterizedType) type).getActualTypeArguments();
            // Unlike getGenericClass, the first argument is returned whatever its kind, including
            // ParameterizedType or TypeVariable.
            if (args.length > 0) {
                genericType = args[0];
            }
        }
        return genericType;
    }

    public static Class<?> getRawType(Type type) {
        Class<?> result;
        if (type == null) {
            result = null;
        } else if (type instanceof Class) {
            result = (Class<?>) type;
        } else if (type instanceof ParameterizedType) {
            ParameterizedType parameterizedType = (ParameterizedType) type;
            Type rawType = parameterizedType.getRawType();
            if (!(rawType instanceof Class)) {
                throw new IllegalArgumentException();
            }
            result = (Class<?>) rawType;
        } else if (type instanceof GenericArrayType) {
            Type componentType = ((GenericArrayType) type).getGenericComponentType();
            // Building a zero-length array of the raw component gives its array class, e.g.
            // List<String>[] becomes List[].class.
            result = Array.newInstance(getRawType(componentType), 0).getClass();
        } else if (type instanceof TypeVariable) {
            // Type variables are not resolved against any context and map to Object, whatever
            // their declared bounds.
            result = Object.class;
        } else if (type instanceof WildcardType) {
            // Only the first upper bound is used, so ? extends Number maps to Number and a bare ?
            // maps to Object.
            result = getRawType(((WildcardType) type).getUpperBounds()[0]);
        } else {
            throw new IllegalArgumentException("Expected a Class, ParameterizedType, or "
                    + "GenericArrayType, but <" + type + "> is of type " + type.getClass().getName());
        }
        return result;
    }

    public static Field getField(Class tClass, String fieldName) {
        Field field = null;
        Class<?> currentClass = tClass;
        if (currentClass != null) {
            do {
                try {
                    // getDeclaredField sees fields of any visibility, but only those declared on
                    // currentClass, so the loop climbs to superclasses. Each miss throws
                    // NoSuchFieldException, which is logged before the next step up.
                    field = currentClass.getDeclaredField(fieldName);
                } catch (Exception e) {
                    Log.printStackTrace(e);
                }
                if (field != null) {
                    break;
                } else {
                    currentClass = currentClass.getSuperclass();
                }
            } while (currentClass != Object.class && currentClass != null);
        }
        return field;
    }

    public static boolean hasDeclaredMethod(Object object, String methodName, Class<?>... parameterTypes) {
        boolean hasDeclaredMethod = false;
        if (object != null && !TextUtils.isEmpty(methodName)) {
            Class<?> currentClass = object.getClass();
            while (currentClass != null && currentClass != Object.class) {
                try {
                    // Returns true for an exact name and parameter-type match in the class or any
                    // superclass below Object, and each miss logs its NoSuchMethodException. The
                    // finally block also runs on the break, but the loop exits straight afterward.
                    currentClass.getDeclaredMethod(methodName, parameterTypes);
                    hasDeclaredMethod = true;
                    break;
                } catch (Throwable throwable) {
                    Log.printStackTrace(throwable);
                } finally {
                    currentClass = currentClass.getSuperclass();
                }
            }
        }
        return hasDeclaredMethod;
    }
}
