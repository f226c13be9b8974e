package com.nornera.android.core.private_;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps the fields marked with JsonKey, in the class and its superclasses, to and from JSON. A key
 * absent from the JSON leaves its field as it is, and a JSON null sets a boxed field to null.
 * Field types: String, boxed and primitive numbers and booleans, a nested JsonConfig, a List, Set
 * or Collection of those, and a Map from String to them. Nested configs need a no-argument
 * constructor.
 */
public abstract class JsonConfig {

    /**
     * Kept at runtime because fields are found by reflection.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface JsonKey {
        String key();

        /**
         * An optional key whose value cannot be read is skipped instead of failing the parse.
         */
        boolean optional() default false;
    }

    public JsonConfig() {
    }

    /**
     * Runs inside this constructor, before a subclass's field initializers; a field with an
     * initializer ends up with that value, not the parsed one.
     */
    public JsonConfig(JSONObject json) throws ConfigParseException {
        parseFromJSON(json);
    }

    public void parseFromJSON(JSONObject json) throws ConfigParseException {
        // Subclass fields come before superclass fields. A failure leaves the fields parsed before
        // it already set.
        for (Field field : getJsonFields()) {
            JsonKey jsonKey = field.getAnnotation(JsonKey.class);
            String key = jsonKey.key();
            if (!json.has(key)) {
                continue;
            }
            try {
                // A JSON null on a primitive field is read as a value and fails, since a primitive
                // cannot hold null.
                boolean isNull = json.isNull(key) && !field.getType().isPrimitive();
                field.set(this, isNull ? null : read(json.get(key), field.getGenericType()));
            } catch (Exception e) {
                // An optional key that fails keeps the field's previous value.
                if (!jsonKey.optional()) {
                    throw new ConfigParseException("Invalid value for " + key + " in "
                            + getClass().getSimpleName(), e);
                }
            }
        }
    }

    /**
     * Null fields are left out of the result.
     */
    public JSONObject parseToJSON() throws ConfigParseException {
        JSONObject json = new JSONObject();
        try {
            for (Field field : getJsonFields()) {
                Object value = field.get(this);
                // So parsing this output later leaves those fields as they are, not null.
                if (value != null) {
                    json.put(field.getAnnotation(JsonKey.class).key(), write(value));
                }
            }
        } catch (JSONException | IllegalAccessException e) {
            throw new ConfigParseException("Cannot write " + getClass().getSimpleName(), e);
        }
        return json;
    }

    private List<Field> getJsonFields() {
        List<Field> fields = new ArrayList<>();
        // Walks up to Object, so a subclass also carries its parents' keys.
        for (Class<?> c = getClass(); c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(JsonKey.class)
                        && !Modifier.isStatic(field.getModifiers())) {
                    // Needed to read and set private fields.
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static Object read(Object value, Type type) throws Exception {
        // For List<String> the raw List picks the branch; the type arguments are used below.
        Class<?> c = (Class<?>) (type instanceof ParameterizedType
                ? ((ParameterizedType) type).getRawType() : type);
        if (c == String.class) {
            // Any JSON value is taken: 5 becomes "5", an object its JSON text.
            return value.toString();
        }
        if (c == Boolean.class || c == boolean.class) {
            if (value instanceof Boolean) {
                return value;
            }
            // "true" and "false" in any case pass; "1" or "yes" fail.
            if ("true".equalsIgnoreCase(value.toString()) || "false".equalsIgnoreCase(value.toString())) {
                return Boolean.valueOf(value.toString());
            }
            throw new JSONException("Not a boolean: " + value);
        }
        if (c.isPrimitive() || Number.class.isAssignableFrom(c)) {
            // Strings are parsed as double first: "42" gives 42, "3.9" into an int gives 3, and a
            // long above 2^53 written as a string loses precision.
            Number n = value instanceof Number ? (Number) value : Double.valueOf(value.toString());
            if (c == Integer.class || c == int.class) {
                return n.intValue();
            } else if (c == Long.class || c == long.class) {
                return n.longValue();
            } else if (c == Float.class || c == float.class) {
                return n.floatValue();
            }
            return n.doubleValue();
        }
        if (JsonConfig.class.isAssignableFrom(c)) {
            // Needs a no-argument constructor; setAccessible lets a private one work.
            Constructor<?> constructor = c.getDeclaredConstructor();
            constructor.setAccessible(true);
            JsonConfig config = (JsonConfig) constructor.newInstance();
            config.parseFromJSON((JSONObject) value);
            return config;
        }
        // Collection and Map fields must declare their type arguments, or this cast fails.
        Type[] args = ((ParameterizedType) type).getActualTypeArguments();
        if (Collection.class.isAssignableFrom(c)) {
            JSONArray array = (JSONArray) value;
            // A Set drops duplicate items; only the list keeps the array's order.
            Collection<Object> collection = Set.class.isAssignableFrom(c)
                    ? new HashSet<>() : new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                collection.add(read(array.get(i), args[0]));
            }
            return collection;
        }
        if (Map.class.isAssignableFrom(c)) {
            JSONObject object = (JSONObject) value;
            // Values are read with the second type argument; keys stay strings.
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, read(object.get(key), args[1]));
            }
            return map;
        }
        // Wrapped by parseFromJSON like any other failure, so an optional key skips it.
        throw new ConfigParseException("Unsupported field type " + type);
    }

    private static Object write(Object value) throws JSONException, ConfigParseException {
        // Mirrors read: configs to objects, collections to arrays, maps to objects, anything else
        // as is.
        if (value instanceof JsonConfig) {
            return ((JsonConfig) value).parseToJSON();
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(write(item));
            }
            return array;
        }
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys become strings through toString.
                object.put(entry.getKey().toString(), write(entry.getValue()));
            }
            return object;
        }
        return value;
    }
}
