/*
 * Gson adapter for URI-keyed maps whose values have no declared type. On write, each value is
 * wrapped with its runtime class name under CLASSNAME and INSTANCE keys. Elements of collections
 * and values of maps are wrapped the same way, recursively. On read, the outer map is first
 * decoded into wrappers. Each wrapper's body is then turned back into JSON and parsed as the
 * recorded class, recursing into nested collections and maps.
 */
package com.jaldeza.web.ambient.serialization;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URI;
import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Custom adapter is used for the ability to serialize and deserialize the objects with interface types defined as serializing type with Gson
 */
public class ObjectSerializationAdapter implements JsonSerializer<Map<URI, Object>>, JsonDeserializer<Map<URI, Object>> {

    private static final Logger LOG = LoggerFactory.getLogger(ObjectSerializationAdapter.class);

    /**
     * Plain Gson without this adapter, used to re-encode and parse wrapper bodies reflectively. It
     * shares the date format with the claim store serializer.
     */
    private static final Gson GSON = new GsonBuilder().setDateFormat(ClaimStoreSerializer.SERIALIZING_DATE_FORMAT).create();

    private static final String CLASSNAME = "CLASSNAME";

    private static final String INSTANCE = "INSTANCE";

    //REQUIRED OVERRIDES
    @Override
    public JsonElement serialize(Map<URI, Object> serializedObject, Type type, JsonSerializationContext ctx) {
        // The context serializes the map of wrappers, so URI keys follow the outer Gson's
        // settings.
        return ctx.serialize(serializedObject.entrySet()
                        .stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> wrapObjectsWithClassname(entry.getValue()))));
    }

    /**
     * Collections and maps are copied into a fresh instance of their own runtime class, so that
     * class needs an accessible no-argument constructor. For example, an ArrayList holding "a"
     * becomes
     * {"CLASSNAME":"java.util.ArrayList","INSTANCE":[{"CLASSNAME":"java.lang.String","INSTANCE":"a"}]}.
     * Map keys are kept unwrapped.
     */
    private SerializedObjectDto wrapObjectsWithClassname(Object object) {
        final Object wrappingObject;
        try {
            if (object instanceof Collection<?>) {
                wrappingObject = object.getClass().newInstance();
                ((Collection<?>) object).forEach((element) -> ((Collection) wrappingObject).add(wrapObjectsWithClassname(element)));
            } else if (object instanceof Map<?, ?>) {
                wrappingObject = object.getClass().newInstance();
                ((Map<?, ?>) object).entrySet()
                                .forEach((entry) -> ((Map) wrappingObject).put(entry.getKey(), wrapObjectsWithClassname(entry.getValue())));
            } else {
                wrappingObject = object;
            }
        } catch (InstantiationException | IllegalAccessException e) {
            throw new JsonParseException("Unable to initialize object while serializing", e);
        }
        return new SerializedObjectDto(object.getClass().getName(), wrappingObject);
    }

    @Override
    public Map<URI, Object> deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext ctx)
                    throws JsonParseException {
        // Step one decodes every value only as a wrapper; the real types are restored per entry
        // below.
        Map<URI, SerializedObjectDto> deserializedMap = ctx.deserialize(jsonElement,
                                                                        new TypeToken<Map<URI, SerializedObjectDto>>() {}.getType());
        return deserializedMap.entrySet()
                        .stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> deserializeObject(entry.getValue())));
    }

    /**
     * Also called on nested elements and on map keys. Anything that is not a wrapper, collection
     * or map is returned unchanged.
     */
    private Object deserializeObject(Object object) throws JsonParseException {
        Object deserializedObject = object;
        if (object instanceof SerializedObjectDto) {
            SerializedObjectDto serializedObjectDto = (SerializedObjectDto) object;
            Class clazz = getClassForName(serializedObjectDto.getObjectClassName());
            // The body was parsed as an untyped Object, so it is written back to JSON and parsed
            // again. Maps and collections are read as wrappers to keep their elements' class
            // names, and any other class is read directly as itself.
            String json = GSON.toJson(serializedObjectDto.getObjectBody());
            deserializedObject = GSON.fromJson(json,
                    Map.class.isAssignableFrom(clazz) ?
                            new TypeToken<Map<?, SerializedObjectDto>>() {}.getType() :
                            Collection.class.isAssignableFrom(clazz) ?
                                    new TypeToken<Collection<SerializedObjectDto>>() {}.getType() :
                                    (Type) clazz);
        }
        final Object resultObject;
        try {
            // Collection and map copies take the runtime class of the parsed object rather than
            // the recorded class name. Their elements, and both keys and values of maps, are
            // restored recursively.
            if (deserializedObject instanceof Collection<?>) {
                resultObject = deserializedObject.getClass().newInstance();
                ((Collection<?>) deserializedObject).forEach((element) -> ((Collection) resultObject).add(deserializeObject(element)));
            } else if (deserializedObject instanceof Map<?, ?>) {
                resultObject = deserializedObject.getClass().newInstance();
                ((Map<?, ?>) deserializedObject).entrySet()
                                .forEach((element) -> ((Map) resultObject).put(deserializeObject(element.getKey()),
                                                                               deserializeObject(element.getValue())));
            } else {
                resultObject = deserializedObject;
            }
        } catch (InstantiationException | IllegalAccessException e) {
            throw new JsonParseException("Unable to initialize object while deserializing object", e);
        }
        return resultObject;
    }

    /**
     * A class missing from the classpath is logged, then reported as JsonParseException. clazz
     * stays null only when forName failed.
     */
    private Class getClassForName(String classname) {
        Class<?> clazz = null;
        try {
            clazz = Class.forName(classname);
        } catch (ClassNotFoundException e) {
            LOG.error("There is no such class in classpath: " + classname, e);
        }
        if (clazz == null) {
            throw new JsonParseException("Unable to find the class for deserialization: " + classname);
        }
        return clazz;
    }

    /**
     * Internal DTO for representation object in the serialized format
     */
    public class SerializedObjectDto {

        @SerializedName(CLASSNAME)
        private String objectClassName;

        @SerializedName(INSTANCE)
        private Object objectBody;

        public SerializedObjectDto(String objectClassName, Object objectBody) {
            this.objectClassName = objectClassName;
            this.objectBody = objectBody;
        }

        public String getObjectClassName() {
            return objectClassName;
        }

        public Object getObjectBody() {
            return objectBody;
        }
    }
}
