/*
 * Shared serializer setup: a per-thread Kryo for deep copies and GZIP-packed binary serialization,
 * and one JSON ObjectMapper configured at class load for LZF-packed JSON. serializeKryo pairs with
 * deserializeKryo and serializeJson with deserializeJson. Each decoder also accepts unpacked
 * bytes, because the decompression step returns data without its signature unchanged. The JSON
 * mapper reads and writes fields directly, ignores accessors, and tolerates unknown properties and
 * invalid subtypes.
 */
package ru.torrario.util.io;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.shaded.org.objenesis.strategy.SerializingInstantiatorStrategy;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MappingJsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.SneakyThrows;

public abstract class SerializeUtils {

    /**
     * System property read once in the static initializer to decide whether Jackson interns field
     * names.
     */
    private static final String JACKSON_STRING_INTERN_PROPERTY_KEY = "ru.torrario.cdi.utils.jackson.string.intern";

    private SerializeUtils() {
    }

    /**
     * Kryo instances are not thread-safe, so each thread gets its own, created on its first
     * getKryo call; SerializingInstantiatorStrategy creates objects the way Java deserialization
     * does, not through a no-arg constructor.
     */
    private static final ThreadLocal<Kryo> KRYO = new ThreadLocal<Kryo>() {
        @Override
        protected Kryo initialValue() {
            Kryo instance = new Kryo();
            instance.setInstantiatorStrategy(new SerializingInstantiatorStrategy());
            return instance;
        }
    };

    private static final ObjectMapper JSON_MAPPER;

    static {
        JsonFactory factory = new MappingJsonFactory();

        // интернирование имён полей отключается, если свойство не задано или равно "false"
        boolean disableIntern = Optional.ofNullable(System.getProperty(JACKSON_STRING_INTERN_PROPERTY_KEY))
                .map(String::toUpperCase).map("FALSE"::equals).orElse(true);
        // The comparison ignores case, so only a set value other than "false", such as "true",
        // keeps interning on.
        if (disableIntern) {
            factory.disable(JsonFactory.Feature.INTERN_FIELD_NAMES);
        }

        // Default typing for Object and non-concrete declared types embeds class names in the
        // JSON; fields of any visibility are used, and getters, is-getters and setters are
        // ignored.
        JSON_MAPPER = new ObjectMapper(factory)
                // не выгружать пустые коллекции и null-ы
                .setSerializationInclusion(JsonInclude.Include.NON_EMPTY)
                .enableDefaultTyping(
                        ObjectMapper.DefaultTyping.OBJECT_AND_NON_CONCRETE
                )
                .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
                .configure(
                        DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
                        false
                )
                .configure(
                        DeserializationFeature.FAIL_ON_INVALID_SUBTYPE,
                        false
                )
                .configure(
                        DeserializationFeature.FAIL_ON_UNRESOLVED_OBJECT_IDS,
                        false
                )
                // одиночное значение на месте коллекции принимается как коллекция из одного элемента
                .configure(
                        DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY,
                        true
                )
                // коллекции без информации о типе десериализуются в реализации по умолчанию
                .addMixIn(List.class, ListTypeMixin.class)
                .addMixIn(Set.class, SetTypeMixin.class)
                .addMixIn(Map.class, MapTypeMixin.class)
                .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
                .setVisibility(PropertyAccessor.GETTER, JsonAutoDetect.Visibility.NONE)
                .setVisibility(PropertyAccessor.IS_GETTER, JsonAutoDetect.Visibility.NONE)
                .setVisibility(PropertyAccessor.SETTER, JsonAutoDetect.Visibility.NONE);
    }

    /**
     * These mixins, attached to List, Set and Map below, switch off the type id that default
     * typing would otherwise add for these interfaces.
     */
    @JsonTypeInfo(use = JsonTypeInfo.Id.NONE, defaultImpl = ArrayList.class)
    private static abstract class ListTypeMixin {
    }

    @JsonTypeInfo(use = JsonTypeInfo.Id.NONE, defaultImpl = HashSet.class)
    private static abstract class SetTypeMixin {
    }

    @JsonTypeInfo(use = JsonTypeInfo.Id.NONE, defaultImpl = HashMap.class)
    private static abstract class MapTypeMixin {
    }

    /**
     * Returns the calling thread's own instance.
     */
    public static Kryo getKryo() {
        return KRYO.get();
    }

    public static ObjectMapper getJson() {
        return JSON_MAPPER;
    }

    /**
     * Deep copy through Kryo's object-graph copy on the current thread's instance, with no round
     * trip through bytes.
     */
    public static <T> T deepClone(T object) {
        return getKryo().copy(object);
    }

    /**
     * Writes the object into a Kryo buffer that starts at 4096 bytes with no maximum (-1), then
     * GZIP-compresses the bytes; checked exceptions pass through SneakyThrows.
     */
    @SneakyThrows
    public static <S> byte[] serializeKryo(S object) {
        Output output = null;
        try {
            //noinspection magicnumber
            output = new Output(4096, -1);
            Kryo instance = getKryo();
            instance.writeObject(output, object);
            byte[] bytes = output.toBytes();
            return IOUtils.compressByteArray(bytes);
        } finally {
            IOUtils.closeQuietly(output);
        }
    }

    /**
     * Unpacks only when the GZIP signature is present, so plain Kryo bytes read too; writeObject
     * stores no class name, so objectClass must match the class that was written.
     */
    @SneakyThrows
    public static <S> S deserializeKryo(Class<S> objectClass, byte[] bytes) {
        Input input = null;
        try {
            bytes = IOUtils.deCompressByteArray(bytes);
            input = new Input(bytes);
            Kryo instance = getKryo();
            return instance.readObject(input, objectClass);
        } finally {
            IOUtils.closeQuietly(input);
        }
    }

    /**
     * JSON bytes are LZF-compressed, not GZIP, so they pair with deserializeJson and not with
     * deserializeKryo.
     */
    @SneakyThrows
    public static <S> byte[] serializeJson(S object) {
        byte[] bytes = JSON_MAPPER.writeValueAsBytes(object);
        return IOUtils.compressByteArrayLZF(bytes);
    }

    /**
     * Data without the LZF signature is parsed as plain JSON.
     */
    @SneakyThrows
    public static <S> S deserializeJson(Class<S> objectClass, byte[] bytes) {
        bytes = IOUtils.deCompressByteArrayLZF(bytes);
        return JSON_MAPPER.readValue(bytes, objectClass);
    }
}
