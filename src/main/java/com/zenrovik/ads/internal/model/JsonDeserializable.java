/*
 * Turns JSON text into objects by reflection on a Type: a String target gets the text back
 * unchanged, a type implementing this interface is instantiated and fills itself from the text,
 * and a List target becomes an ArrayList built element by element. Deserialize.deserialize is the
 * entry point. ListDeserialize calls back into it for each element, and implementations such as
 * ServerModel call it for their nested fields, so nested generic types are handled by recursion.
 */
package com.zenrovik.ads.internal.model;

import com.zenrovik.ads.internal.ClassUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public interface JsonDeserializable {
    void deserialize(String json, Type realType) throws Exception;

    class Deserialize {
        public static <T> T deserialize(Type realType, String json) throws Exception {
            // A null type or null text yields null instead of throwing.
            if (realType == null || json == null) return null;
            T result = null;
            Class<?> rawType = ClassUtils.getRawType(realType);
            if (rawType == null) return null;
            if (rawType == String.class) {
                return (T) json;
            } else if (JsonDeserializable.class.isAssignableFrom(rawType)) {
                T newInstance = (T) ClassUtils.newInstance(rawType);
                if (newInstance instanceof JsonDeserializable) {
                    ((JsonDeserializable) newInstance).deserialize(json, realType);
                }
                result = newInstance;
            } else if (List.class.isAssignableFrom(rawType)) {
                ListDeserialize<T> list = new ListDeserialize<>();
                list.deserialize(json, realType);
                result = (T) list.getData();
            }
            // Any other raw type, for example Integer or Map, falls through every branch and
            // yields null.
            return result;
        }
    }

    class ListDeserialize<T> implements JsonDeserializable {

        /**
         * Filled by deserialize. getData hands out this same list, not a copy.
         */
        private final List<T> data = new ArrayList<>();

        private List<T> getData() {
            return data;
        }

        @Override
        public void deserialize(String json, Type realType) throws Exception {
            Type innerType = ClassUtils.getGenericType(realType);
            Class<?> innerRawClass = ClassUtils.getRawType(innerType);
            if (innerRawClass == null) return;
            // Throws when the text is not a JSON array, and the exception propagates to the
            // caller.
            JSONArray array = new JSONArray(json);
            // Elements whose type is neither a List nor JsonDeserializable match no branch and add
            // nothing, so such a list stays empty.
            if (List.class.isAssignableFrom(innerRawClass)) {
                for (int i = 0; i < array.length(); i++) {
                    ListDeserialize<T> innerList = new ListDeserialize<>();
                    // optString turns each element back into JSON text. For List<List<Media>>,
                    // this call gets innerType List<Media> and recurses one level deeper.
                    innerList.deserialize(array.optString(i), innerType);
                    this.data.add((T) innerList.getData());
                }
            } else if (JsonDeserializable.class.isAssignableFrom(innerRawClass)) {
                for (int i = 0; i < array.length(); i++) {
                    this.data.add(Deserialize.<T>deserialize(innerType, array.optString(i)));
                }
            }
        }
    }
}
