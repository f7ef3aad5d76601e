/*
 * Fills an object's fields from a JSONObject by reflection. populateFromJson asks getClassInfo for
 * the object's fields. Those fields are gathered by collectFields from the class and each
 * superclass, then cached by class name after the first lookup. For each field carrying JsonField,
 * it tries the primary key and then the alternates, converts the value by the field's declared
 * type, and recurses into field types that themselves carry JsonField. The cache is a plain static
 * HashMap shared by every call.
 */
package com.oblatix.sports.http;

import android.text.TextUtils;

import com.oblatix.sports.common.Logger;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReflectionUtils {

    private final static String tag = Logger.getTag(ReflectionUtils.class);

    /**
     * Keyed by fully qualified class name; entries are added on first lookup and never removed.
     */
    private static Map<String, ClassInfo> classInfoCache = new HashMap<String, ClassInfo>();


    /**
     * The first call for a class walks its whole hierarchy, and later calls return the same cached
     * ClassInfo and field list.
     */
    public static ClassInfo getClassInfo(final Class<?> type) {
        ClassInfo classInfo = classInfoCache.get(type.getName());
        if (classInfo != null) {
            return classInfo;
        }

        classInfo = new ClassInfo();
        classInfo.fields = collectFields(type);
        classInfoCache.put(type.getName(), classInfo);
        return classInfo;
    }


    /**
     * Fields without JsonField are skipped, and fields whose keys are all missing or JSON null
     * keep their current value. An exception on one field is logged and only that field is
     * skipped; the loop continues with the rest.
     */
    public static void populateFromJson(JSONObject response, Object object) {
        ClassInfo classInfo = getClassInfo(object.getClass());
        for (Field field : classInfo.fields) {
            JsonField annotation = field.getAnnotation(JsonField.class);
            if (annotation == null || (TextUtils.isEmpty(annotation.name()) && annotation.alternateNames() == null)) {
                continue;
            }

            String jsonFieldName = annotation.name();
            String[] alternateNames = annotation.alternateNames();

            ArrayList<String> fieldNames = new ArrayList<String>();
            fieldNames.add(jsonFieldName);
            if (alternateNames != null && alternateNames.length != 0) {
                fieldNames.addAll(Arrays.asList(alternateNames));
            }

            // The first name present with a non-null value wins
            for (String name : fieldNames) {
                // A key present with a JSON null counts as absent. For example, with name "id",
                // alternates {"uid"} and JSON {"id":null,"uid":"7"}, the field is set from "uid".
                if (response.has(name) && !response.isNull(name)) {
                    // Needed so private fields, including those inherited from superclasses, can
                    // be written.
                    field.setAccessible(true);

                    try {
                        // Exact class comparisons: a primitive and its boxed type share the same
                        // opt getter, and subclasses of these types fall through to later
                        // branches.
                        if (field.getType() == String.class) {
                            field.set(object, response.optString(name));
                            break;
                        } else if (field.getType() == int.class || field.getType() == Integer.class) {
                            field.set(object, response.optInt(name));
                            break;
                        } else if (field.getType() == long.class || field.getType() == Long.class) {
                            field.set(object, response.optLong(name));
                            break;
                        } else if (field.getType() == double.class || field.getType() == Double.class) {
                            field.set(object, response.optDouble(name));
                            break;
                        } else if (field.getType() == boolean.class || field.getType() == Boolean.class) {
                            field.set(object, response.optBoolean(name));
                            break;
                        } else if (field.getType() == String[].class) {
                            // A non-array value or an empty array leaves the field unchanged;
                            // elements go through optString, so a number 3 becomes "3".
                            JSONArray array = response.optJSONArray(name);
                            if (array != null) {
                                int length = array.length();
                                if (length > 0) {
                                    String[] sArray = new String[length];
                                    for (int i = 0; i < length; i++) {
                                        sArray[i] = array.optString(i);
                                    }

                                    field.set(object, sArray);
                                }
                            }
                            break;
                        } else if (field.getType().getAnnotation(JsonField.class) != null) {
                            // newInstance needs an accessible no-argument constructor; the nested
                            // object is filled by recursion before it is assigned.
                            Object obj = field.getType().newInstance();

                            populateFromJson(response.optJSONObject(name), obj);
                            field.set(object, obj);
                            break;
                        } else {
                            // Assigns the raw org.json value, such as a JSONObject or JSONArray;
                            // if the field type cannot hold it, set throws and the catch below
                            // logs it.
                            field.set(object, response.opt(name));
                            break;
                        }
                    } catch (Exception e) {
                        Logger.errorWithThrowable(tag, e.getMessage(), e);
                        break;
                    }
                }
            }
        }
    }


    /**
     * Declared fields of the class come first, followed by superclass fields up to Object,
     * including private and static ones.
     */
    private final static List<Field> collectFields(final Class<?> type) {
        List<Field> fields = new ArrayList<Field>();
        Field[] typeFields = type.getDeclaredFields();
        for (Field field : typeFields) {
            fields.add(field);
        }
        @SuppressWarnings("unchecked")
        Class<Object> superclass = (Class<Object>) type.getSuperclass();
        if (superclass != null) {
            fields.addAll(collectFields(superclass));
        }
        return fields;
    }


    /**
     * Cached per class by getClassInfo; fields holds the flattened hierarchy in subclass-first
     * order.
     */
    public static class ClassInfo {
        public List<Field> fields;
    }
}
