/*
 * Serializes objects to JSON text and back by reflection over their fields. Writing goes from
 * toJSONString through toJSONValue, which handles scalars, enums, collections and maps itself and
 * hands any other object to toJSONObject, which recurses into each field's value. Reading parses
 * the text with json-simple, then fromJSONValue dispatches on the parsed value's kind and the
 * target type, building beans through fromJSONObject. Both directions take their field list from
 * fields(), so each field is written and read under the same name.
 */
package com.renneren.util;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Converts objects to and from JSON through their fields (those of the class and its superclasses,
 * static and transient ones left out). An object becomes a JSON object keyed by field name, with a
 * "className" entry naming its class, so that lists can be read back into the right classes; enums
 * go by name, collections as arrays, nulls are left out.
 */
public class JSONSerializer {

    /**
     * Key written first by toJSONObject; fromJSONValue reads it only when the target type is
     * Object, such as a list element with no declared type.
     */
    public static final String CLASS_NAME = "className";

    /**
     * Goes through toJSONValue rather than toJSONObject, so a top-level string, number, enum or
     * collection is written as itself instead of as an object.
     */
    public static String toJSONString(Object object) {
        return JSONValue.toJSONString(toJSONValue(object));
    }

    @SuppressWarnings("unchecked")
    public static JSONObject toJSONObject(Object object) {
        JSONObject json = new JSONObject();
        // Uses the runtime class, so an instance held in a field of a wider type records its own
        // class name.
        json.put(CLASS_NAME, object.getClass().getName());
        try {
            for (Field field : fields(object.getClass())) {
                Object value = field.get(object);
                if (value != null) {
                    json.put(field.getName(), toJSONValue(value));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    /**
     * Reads json into an object of the given type (a list type builds each element from its
     * "className"). Null or unreadable json gives null.
     */
    @SuppressWarnings("unchecked")
    public static <T> T toObject(String json, Class<T> type) {
        if (json == null) {
            return null;
        }
        // Any failure, including an unknown className, a missing no-argument constructor or an
        // enum name with no constant, is printed and becomes a null result rather than being
        // thrown.
        try {
            return (T) fromJSONValue(new JSONParser().parse(json), type, null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The JSON object result holds, or null when it is null or holds no JSON object. */
    public static JSONObject parseObject(String result) {
        // The ClassCastException case covers valid JSON that is not an object, so "[1]" or "5"
        // also give null.
        try {
            return result == null ? null : (JSONObject) new JSONParser().parse(result);
        } catch (ParseException | ClassCastException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static Object toJSONValue(Object value) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        } else if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        } else if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object element : (Collection<?>) value) {
                array.add(toJSONValue(element));
            }
            return array;
        } else if (value instanceof Map) {
            JSONObject json = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys are turned into text, so a map keyed by 7 gets the key "7"; the values
                // recurse.
                json.put(String.valueOf(entry.getKey()), toJSONValue(entry.getValue()));
            }
            return json;
        }
        return toJSONObject(value);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object fromJSONValue(Object value, Class<?> type, Type genericType) throws Exception {
        if (value == null) {
            return null;
        } else if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            // True for JSONObject and for its supertypes such as Map, which get the parsed object
            // as it is; Object is left out so that className can pick the class.
            if (type.isAssignableFrom(JSONObject.class) && type != Object.class) {
                return json;
            }
            Object className = json.get(CLASS_NAME);
            if (type == Object.class) {
                if (className == null) {
                    return json;
                }
                // For any declared type other than Object, className is ignored and the declared
                // type is built.
                type = Class.forName(className.toString());
            }
            return fromJSONObject(json, type);
        } else if (value instanceof JSONArray) {
            if (type == JSONArray.class) {
                return value;
            }
            Class<?> elementType = Object.class;
            // The element type comes from the field's generic type: List<Driver> gives Driver,
            // while a raw list, a wildcard or a call with no generic type leaves Object, so each
            // element is built from its own className.
            if (genericType instanceof ParameterizedType) {
                Type argument = ((ParameterizedType) genericType).getActualTypeArguments()[0];
                if (argument instanceof Class) {
                    elementType = (Class<?>) argument;
                }
            }
            List list = new ArrayList();
            for (Object element : (JSONArray) value) {
                list.add(fromJSONValue(element, elementType, null));
            }
            return list;
        } else if (value instanceof Number) {
            // json-simple parses integers as Long and decimals as Double, so the value is narrowed
            // to the target: 9500 read into an int field gives 9500 through intValue().
            Number number = (Number) value;
            if (type == int.class || type == Integer.class) return number.intValue();
            if (type == long.class || type == Long.class) return number.longValue();
            if (type == float.class || type == Float.class) return number.floatValue();
            if (type == double.class || type == Double.class) return number.doubleValue();
            if (type == short.class || type == Short.class) return number.shortValue();
            if (type == byte.class || type == Byte.class) return number.byteValue();
            if (type == String.class) return number.toString();
            return number;
        } else if (value instanceof String && type.isEnum()) {
            // Enum.valueOf throws on a name with no constant, which toObject turns into null.
            return Enum.valueOf((Class<Enum>) type, (String) value);
        }
        return value;
    }

    private static Object fromJSONObject(JSONObject json, Class<?> type) throws Exception {
        // The class needs a no-argument constructor; setAccessible lets a private one be used.
        Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        Object object = constructor.newInstance();
        for (Field field : fields(type)) {
            Object value = fromJSONValue(json.get(field.getName()), field.getType(), field.getGenericType());
            // Missing or null keys leave the field as the constructor set it, which also keeps a
            // primitive field from being set to null.
            if (value != null) {
                field.set(object, value);
            }
        }
        return object;
    }

    private static List<Field> fields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        // Walks from the class up through its superclasses and stops before Object, so subclass
        // fields come first.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Synthetic fields, such as an inner class's reference to its outer instance, are
                // skipped along with static and transient ones.
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }
}
