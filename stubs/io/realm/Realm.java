// Replacement for Realm (io.realm): Realm's native core does not run on this JVM, so this is a
// small object store. The configured file (in the app's files folder, see init) holds the stored
// objects as JSON rows by class and primary key, with links kept as the linked object's primary
// key. Each instance reads the file into its own graph of managed objects (so @Ignore fields,
// which are not stored, stay with it); copyToRealmOrUpdate upserts by @PrimaryKey (linked objects
// and lists too), and commitTransaction writes back the rows that changed, edits of managed objects
// included, and drops the deleted ones.
package io.realm;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.exceptions.RealmFileException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Realm {
    private static final Gson gson = new GsonBuilder().serializeNulls().create();
    private static final Map<String, Integer> instanceCounts = new HashMap<>();
    private static Context applicationContext;
    private static File directory;

    private final File file;
    /**
     * This instance's managed objects by class and primary key.
     */
    private final Map<Class<?>, Map<Object, RealmObject>> objects = new LinkedHashMap<>();
    /**
     * Each managed object's row as last read from or written to the file.
     */
    private final Map<RealmObject, JsonObject> rows = new IdentityHashMap<>();
    private final List<RealmObject> deleted = new ArrayList<>();

    /**
     * Each getInstance call builds a new instance with its own snapshot of the file, and that
     * snapshot never refreshes. Unlike Realm, whose objects are live, objects read here do not
     * show what another instance commits later, and nothing ties an instance to one thread.
     */
    private Realm(File file) {
        this.file = file;
        JsonObject data = read(file);
        for (String className : data.keySet()) {
            Class<?> type = classFor(className);
            for (Map.Entry<String, JsonElement> entry : data.getAsJsonObject(className).entrySet()) {
                RealmObject object = newObject(type);
                JsonObject row = entry.getValue().getAsJsonObject();
                for (Field field : fields(type)) {
                    if (!isLink(field) && row.has(field.getName())) {
                        set(field, object, gson.fromJson(row.get(field.getName()), field.getGenericType()));
                    }
                }
                manage(object);
                rows.put(object, row);
            }
        }
        // Links are joined once every object exists.
        for (Map.Entry<RealmObject, JsonObject> entry : rows.entrySet()) {
            for (Field field : fields(entry.getKey().getClass())) {
                JsonElement stored = entry.getValue().get(field.getName());
                if (!isLink(field) || stored == null || stored.isJsonNull()) {
                    continue;
                }
                if (field.getType() == RealmList.class) {
                    Class<?> itemType = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
                    RealmList<RealmObject> list = new RealmList<>();
                    for (JsonElement key : stored.getAsJsonArray()) {
                        RealmObject item = find(itemType, key);
                        if (item != null) {
                            list.add(item);
                        }
                    }
                    set(field, entry.getKey(), list);
                } else {
                    set(field, entry.getKey(), find(field.getType(), stored));
                }
            }
        }
    }

    public static void init(Context context) {
        applicationContext = context.getApplicationContext();
        directory = context.getFilesDir();
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        File file = new File(directory, configuration.name);
        Realm realm = new Realm(file);
        synchronized (instanceCounts) {
            instanceCounts.merge(file.getPath(), 1, Integer::sum);
        }
        return realm;
    }

    public static int getGlobalInstanceCount(RealmConfiguration configuration) {
        synchronized (instanceCounts) {
            return instanceCounts.getOrDefault(new File(directory, configuration.name).getPath(), 0);
        }
    }

    /**
     * The file holds only live rows, so there is nothing to compact; like Realm, this reports false
     * while instances are open.
     */
    public static boolean compactRealm(RealmConfiguration configuration) {
        return getGlobalInstanceCount(configuration) == 0;
    }

    /**
     * Closing only lowers the open count, and this instance and its objects keep working; Realm
     * throws IllegalStateException when objects of a closed instance are used.
     */
    public void close() {
        synchronized (instanceCounts) {
            instanceCounts.merge(file.getPath(), -1, Integer::sum);
        }
    }

    /**
     * No write lock is taken here, unlike Realm, where a second writer waits. Edits made at any
     * time are written by the next commitTransaction.
     */
    public void beginTransaction() {
    }

    /**
     * Unlike Realm, nothing checks that a transaction was begun. The rows are merged into a fresh
     * read of the file, so rows changed only by another instance survive, while a row this
     * instance changed overwrites the stored one.
     */
    public void commitTransaction() {
        synchronized (Realm.class) {
            JsonObject data = read(file);
            for (RealmObject object : deleted) {
                table(data, object.getClass()).remove(key(object));
            }
            deleted.clear();
            for (Map<Object, RealmObject> byKey : objects.values()) {
                for (RealmObject object : byKey.values()) {
                    JsonObject row = row(object);
                    if (!row.equals(rows.get(object))) {
                        table(data, object.getClass()).add(key(object), row);
                        rows.put(object, row);
                    }
                }
            }
            try {
                Files.write(file.toPath(), gson.toJson(data).getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new RealmFileException(file.getPath(), e);
            }
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> type) {
        return new RealmQuery<>((Iterable<E>) objects(type).values());
    }

    /**
     * Unlike Realm, which throws IllegalStateException outside a transaction, this copies at any
     * time; the change reaches the file only at the next commitTransaction.
     */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        return (E) copy(object, new IdentityHashMap<>(), true);
    }

    /**
     * Unlike Realm, which throws IllegalArgumentException for an unmanaged object and can limit
     * the depth, this deep-copies any object, managed or not, following all links.
     */
    public <E extends RealmObject> E copyFromRealm(E object) {
        return (E) copy(object, new IdentityHashMap<>(), false);
    }

    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        Map<RealmObject, RealmObject> copies = new IdentityHashMap<>();
        List<E> list = new ArrayList<>();
        for (E object : objects) {
            list.add((E) copy(object, copies, false));
        }
        return list;
    }

    /**
     * Deep copy: into this instance's managed objects (matched by primary key) when managing, else
     * into new detached objects.
     */
    private RealmObject copy(RealmObject object, Map<RealmObject, RealmObject> copies, boolean managing) {
        if (object == null || (managing && object.realm == this)) {
            return object;
        }
        RealmObject copy = copies.get(object);
        if (copy != null) {
            return copy;
        }
        Class<?> type = object.getClass();
        Field primaryKey = primaryKey(type);
        copy = managing ? objects(type).get(get(primaryKey, object)) : null;
        if (copy == null) {
            copy = newObject(type);
            set(primaryKey, copy, get(primaryKey, object));
            if (managing) {
                manage(copy);
            }
        }
        copies.put(object, copy);
        for (Field field : fields(type)) {
            Object value = get(field, object);
            if (value instanceof RealmObject) {
                value = copy((RealmObject) value, copies, managing);
            } else if (value instanceof RealmList) {
                RealmList<RealmObject> list = new RealmList<>();
                for (Object item : (RealmList<?>) value) {
                    list.add(copy((RealmObject) item, copies, managing));
                }
                value = list;
            }
            set(field, copy, value);
        }
        return copy;
    }

    /**
     * Links to the deleted object read null afterwards, and lists drop it.
     */
    void delete(RealmObject object) {
        objects(object.getClass()).values().removeIf(o -> o == object);
        rows.remove(object);
        deleted.add(object);
        object.realm = null;
        for (Map<Object, RealmObject> byKey : objects.values()) {
            for (RealmObject other : byKey.values()) {
                for (Field field : fields(other.getClass())) {
                    Object value = get(field, other);
                    if (value == object) {
                        set(field, other, null);
                    } else if (value instanceof RealmList) {
                        ((RealmList<?>) value).removeIf(item -> item == object);
                    }
                }
            }
        }
    }

    private void manage(RealmObject object) {
        object.realm = this;
        objects(object.getClass()).put(get(primaryKey(object.getClass()), object), object);
    }

    private Map<Object, RealmObject> objects(Class<?> type) {
        return objects.computeIfAbsent(type, t -> new LinkedHashMap<>());
    }

    private RealmObject find(Class<?> type, JsonElement key) {
        return objects(type).get(gson.fromJson(key, primaryKey(type).getGenericType()));
    }

    private JsonObject row(RealmObject object) {
        JsonObject row = new JsonObject();
        for (Field field : fields(object.getClass())) {
            Object value = get(field, object);
            if (value instanceof RealmObject) {
                value = get(primaryKey(value.getClass()), value);
            } else if (value instanceof RealmList) {
                JsonArray keys = new JsonArray();
                for (Object item : (RealmList<?>) value) {
                    keys.add(gson.toJsonTree(get(primaryKey(item.getClass()), item)));
                }
                row.add(field.getName(), keys);
                continue;
            }
            row.add(field.getName(), gson.toJsonTree(value));
        }
        return row;
    }

    private static String key(RealmObject object) {
        return String.valueOf(get(primaryKey(object.getClass()), object));
    }

    private static JsonObject table(JsonObject data, Class<?> type) {
        if (!data.has(type.getName())) {
            data.add(type.getName(), new JsonObject());
        }
        return data.getAsJsonObject(type.getName());
    }

    private static synchronized JsonObject read(File file) {
        if (!file.exists()) {
            return new JsonObject();
        }
        try {
            return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            throw new RealmFileException(file.getPath(), e);
        }
    }

    private static boolean isLink(Field field) {
        return RealmObject.class.isAssignableFrom(field.getType()) || field.getType() == RealmList.class;
    }

    /**
     * The stored fields: neither static, transient nor @Ignore.
     */
    private static List<Field> fields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Field field : type.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isAnnotationPresent(Ignore.class)) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private static Field primaryKey(Class<?> type) {
        for (Field field : fields(type)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        throw new IllegalArgumentException(type.getName() + " has no @PrimaryKey");
    }

    /**
     * Reads a field, or a link path such as "userAudiobookData.audiobookData.title"; null past a
     * null link.
     */
    static Object value(Object object, String path) {
        for (String name : path.split("\\.")) {
            if (object == null) {
                return null;
            }
            try {
                Field field = object.getClass().getDeclaredField(name);
                field.setAccessible(true);
                object = field.get(object);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(path, e);
            }
        }
        return object;
    }

    private static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static RealmObject newObject(Class<?> type) {
        try {
            return (RealmObject) type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Class<?> classFor(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
