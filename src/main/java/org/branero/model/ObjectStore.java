/*
 * Converts object graphs to and from an indented, line-based text form by reflection, and keeps
 * such text in files of a settings directory. The writer walks each object's non-static,
 * non-transient fields, superclass fields first. It gives each object a running number on its
 * first visit and writes any later meeting as `_REFn_`. The reader matches every line against
 * anchored regular expressions and rebuilds the graph with stacks of open objects, collections and
 * maps, plus a map from number to object. Every class named by a `{n}` header must be Serializable
 * and have a no-argument constructor. Helpers copy an exact byte count between streams with
 * progress callbacks and turn the text form into hex and back.
 */
package org.branero.model;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All members are static and the only static fields are constants, so each readObject call keeps
 * its stacks and id map local to that call.
 */
public class ObjectStore {

    /**
     * Receives progress from readExact: the bytes copied so far and the total length requested.
     */
    public interface ReadUpdateCallback {
        void readUpdate(long readBytes, long totalBytes);
    }

    /**
     * The index of each character is its nibble value, so toHex looks digits up by value and
     * bytesFromHex turns them back with indexOf; only uppercase digits are present.
     */
    private final static String HEX_VALUES = "0123456789ABCDEF";

    /**
     * Ends every written line; the reader uses BufferedReader.readLine, which accepts \n, \r or
     * \r\n, so text written on one platform reads on another.
     */
    private static final String LINESEP = System.getProperty("line.separator");

    /**
     * The objects are stored in somehow flat form. The writing side makes
     * some "spatial reference" to objects which are recursively transferred.
     * When reading, it has to make sure that objects are not read multiple times by maintaining
     * a map.
     */
    @SuppressWarnings("unchecked")
    public static Object readObject(final InputStream is) throws IOException, IllegalAccessException,
            ClassNotFoundException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        // Decodes with the platform default charset, the same one the PrintStream in the
        // OutputStream writer encodes with.
        return readObject(new BufferedReader(new InputStreamReader(is)));
    }

    /**
     * The objects are stored in somehow flat form. The writing side makes
     * some "spatial reference" to objects which are recursively transferred.
     * When reading, it has to make sure that objects are not read multiple times by maintaining
     * a map.
     */
    @SuppressWarnings("unchecked")
    public static Object readObject(final BufferedReader br) throws IOException, IllegalAccessException,
            ClassNotFoundException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        // Every pattern is anchored and allows leading whitespace, so the writer's indentation is
        // ignored; `Type{id}(` opens an object, `_REFn_` names an earlier id, `name=[` and
        // `name={` open a collection or map field, and a lone `)`, `]` or `}` closes the innermost
        // one.
        final Pattern classInCollectionPattern = Pattern.compile("^\\s*([\\w\\.]*)\\{(-?\\d*)\\}\\(\\s*$");
        final Pattern stringInCollectionPattern = Pattern.compile("^\\s*\"(.*)\"\\s*$");
        final Pattern valueInCollectionPattern = Pattern.compile("^\\s*([\\w\\.\\$]+)\\((.*)\\)\\s*$");
        final Pattern referenceInCollectionPattern = Pattern.compile("^\\s*_REF(-?\\d*)_\\s*$");
        final Pattern fieldValuePattern = Pattern.compile("^\\s*([\\w\\_]*)\\s*=\\s*(.*\\S)\\s*$");
        final Pattern fieldToObjectPattern = Pattern.compile("^\\s*([\\w\\_]*)\\s*=\\s*([\\w\\.]*)\\{(-?\\d*)\\}\\(\\s*$");
        final Pattern fieldReferencePattern = Pattern.compile("^\\s*([\\w\\_]*)\\s*=\\s*_REF(-?\\d*)_\\s*$");
        final Pattern objectEndPattern = Pattern.compile("^\\s*\\)\\s*$");
        final Pattern collectionEndPattern = Pattern.compile("^\\s*\\]\\s*$");
        final Pattern collectionStartPattern = Pattern.compile("^\\s*([\\w\\_]*)\\s*=\\s*\\[\\s*$");
        final Pattern mapStartPattern = Pattern.compile("^\\s*([\\w\\_]*)\\s*=\\s*\\{\\s*$");
        final Pattern mapEndPattern = Pattern.compile("^\\s*\\}\\s*$");
        // The key must contain at least one dot, so only a qualified class name such as
        // java.lang.String is taken as a key here.
        final Pattern mapEntryClassKeyToObjectValuePattern = Pattern.compile("^\\s*([\\w]+\\.[\\w\\.]+)\\s*=\\s*([\\w\\.]*)\\{(-?\\d*)\\}\\(\\s*$");
        // A line such as `"count"=42L` puts the String key count with the Long value 42 into the
        // innermost open map.
        final Pattern mapEntryStringKeyToLongValuePattern = Pattern.compile("^\\s*\"(.*)\"\\s*=\\s*(-?\\d+)L\\s*$");
        // Accepts the forms Float.toString produces, e.g. `"gain"=1.5F`, `"x"=1.0E-5F`, NaN or
        // -Infinity.
        final Pattern mapEntryStringKeyToFloatValuePattern = Pattern.compile("^\\s*\"(.*)\"\\s*=\\s*(-?\\d+\\.\\d+(?:E-?\\d+)?|NaN|-?Infinity)F\\s*$");

        // Holds the objects whose `)` has not yet been read; field lines always apply to the top,
        // and map values and collection elements are pushed here too, so their own field lines
        // follow them.
        final Stack<Object> objectStack = new Stack<Object>();
        final Stack<Collection<Object>> collectionStack = new Stack<Collection<Object>>();
        // Maps a collection to the element class taken from its field's generic argument, used to
        // check class and string elements.
        final Map<Collection<Object>, Class<?>> collectionTypeMap = new HashMap<Collection<Object>, Class<?>>();
        final Stack<Map<Object, Object>> mapStack = new Stack<Map<Object, Object>>();
        // Maps each `{n}` id to the object built for it; the entry is made when the header is
        // read, so `_REFn_` can point back to an object that is still open, which is how cycles
        // are rebuilt.
        final Map<Integer, Object> objectMap = new HashMap<Integer, Object>();

        Object ret = null;
        String line;
        int lineCount = 0;
        // Trace for the lines `a.Foo{0}(`, `name=bar`, `child=a.Bar{1}(`, `parent=_REF0_`, `)`,
        // `)`: the first line pushes a Foo as id 0, name=bar sets Foo.name, the child line builds
        // Bar as id 1, sets Foo.child and pushes Bar, parent is set to Foo, the first `)` pops
        // Bar, and the second pops Foo, empties the stack and ends the loop with Foo as the
        // result. Empty input returns null.
        while ((line = br.readLine()) != null) {
            lineCount++;
            Matcher m;
            // Order matters: the general fieldValuePattern also matches `name=[`, `name={`,
            // `name=_REF3_` and `name=a.B{3}(`, so the map, collection, reference and object forms
            // must be tested before it.
            if ((m = mapEntryStringKeyToLongValuePattern.matcher(line)).matches()) {
                final String stringKey = m.group(1);
                final Long longValue = Long.parseLong(m.group(2));
                // A string-keyed entry with no open map makes peek throw EmptyStackException.
                mapStack.peek().put(stringKey, longValue);
            } else if ((m = mapEntryStringKeyToFloatValuePattern.matcher(line)).matches()) {
                final String stringKey = m.group(1);
                final Float floatValue = Float.parseFloat(m.group(2));
                mapStack.peek().put(stringKey, floatValue);
            } else if ((m = mapEntryClassKeyToObjectValuePattern.matcher(line)).matches()) {
                final String keyClassName = m.group(1);
                final String objectClassName = m.group(2);
                final Integer objectId = Integer.parseInt(m.group(3));
                // The value object is pushed and registered like any other object so that its
                // field lines follow until its `)`; the key class is loaded without running its
                // static initializers.
                final Object newValueObject = createAndPushClass(objectStack, objectMap, objectClassName, objectId);
                final Class<?> keyClass = Class.forName(keyClassName, false, ObjectStore.class.getClassLoader());
                // With no open map the value object is still built and registered, but it is
                // stored nowhere.
                if (!mapStack.isEmpty()) {
                    mapStack.peek().put(keyClass, newValueObject);
                }
            } else if ((m = mapStartPattern.matcher(line)).matches()) {
                final String fieldName = m.group(1);
                // Entries go into the new map until the matching `}` pops it.
                createAndPushMap(objectStack, mapStack, lineCount, fieldName);
            } else if ((m = classInCollectionPattern.matcher(line)).matches()) {
                final String className = m.group(1);
                final Integer objectId = Integer.parseInt(m.group(2));
                // Handles both the root header, when no collection is open, and object elements of
                // a collection; either way the object stays on the object stack for its field
                // lines.
                final Object object = createAndPushClass(objectStack, objectMap, className, objectId);
                if (!collectionStack.isEmpty()) {
                    final Collection<Object> collection = collectionStack.peek();
                    final Class<?> collectionType = collectionTypeMap.get(collection);
                    // Only class and string elements are checked against the recorded element
                    // type; value and reference elements are added without this check.
                    if (collectionType != null && !collectionType.isAssignableFrom(object.getClass())) {
                        throw new IllegalStateException("The object '" + objectId + "' of "
                                + "type '" + object.getClass() + "' cannot be assigned to a collection of type '"
                                + collectionType.getName() + "'. (Line " + lineCount + ")");
                    }
                    collection.add(object);
                }
            } else if ((m = stringInCollectionPattern.matcher(line)).matches()) {
                // The text between the first and last quote is taken as is, without unquote, just
                // as the writer emits strings in collections without escaping.
                final String stringValue = m.group(1);
                if (!collectionStack.isEmpty()) {
                    final Collection<Object> collection = collectionStack.peek();
                    final Class<?> collectionType = collectionTypeMap.get(collection);
                    if (collectionType != null && !collectionType.isAssignableFrom(stringValue.getClass())) {
                        throw new IllegalStateException("String cannot be assigned to a collection of type '"
                                + collectionType.getName() + "'. (Line " + lineCount + ")");
                    }
                    collection.add(stringValue);
                }
            } else if ((m = valueInCollectionPattern.matcher(line)).matches()) {
                // An element such as `java.lang.Integer(5)` becomes Integer.valueOf("5"); an enum
                // element is resolved by constant name; the named class must be Serializable.
                final Class<?> valueClass = loadSerializableClass(m.group(1));
                final Object value = valueClass.isEnum() ? Enum.valueOf((Class<? extends Enum>) valueClass, m.group(2))
                        : valueClass.getMethod("valueOf", String.class).invoke(null, m.group(2));
                if (!collectionStack.isEmpty()) {
                    collectionStack.peek().add(value);
                }
            } else if ((m = referenceInCollectionPattern.matcher(line)).matches()) {
                if (!collectionStack.isEmpty()) {
                    // An id not yet in objectMap adds null to the collection, whereas a field
                    // reference with an unknown id throws.
                    collectionStack.peek().add(objectMap.get(Integer.parseInt(m.group(1))));
                }
            } else if ((m = collectionStartPattern.matcher(line)).matches()) {
                final String fieldName = m.group(1);
                createAndPushCollection(objectStack, collectionStack, lineCount, fieldName, collectionTypeMap);
            } else if ((m = fieldReferencePattern.matcher(line)).matches()) {
                final String fieldName = m.group(1);
                final Integer objectRefId = Integer.parseInt(m.group(2));
                resolveAndAssignReference(objectStack, objectMap, lineCount, fieldName, objectRefId);
            } else if ((m = fieldToObjectPattern.matcher(line)).matches()) {
                final String fieldName = m.group(1);
                final String className = m.group(2);
                final Integer objectId = Integer.parseInt(m.group(3));
                createAndAssignNewObject(objectStack, objectMap, lineCount, fieldName, className, objectId);
            } else if ((m = fieldValuePattern.matcher(line)).matches()) {
                final String fieldName = m.group(1);
                final String fieldValue = m.group(2);
                assignFieldValue(objectStack, lineCount, fieldName, fieldValue);
            } else if ((m = objectEndPattern.matcher(line)).matches()) {
                // Each `)` closes the innermost object; the reader stops once the outermost object
                // closes, so any text after it is not read.
                ret = objectStack.pop();
                if (objectStack.isEmpty()) {
                    break;
                }
            } else if ((m = collectionEndPattern.matcher(line)).matches()) {
                // Popping is all that is left to do, because each element was already added to the
                // field's collection when its line was read.
                ret = collectionStack.pop();
            } else if ((m = mapEndPattern.matcher(line)).matches()) {
                ret = mapStack.pop();
            }
        }

        // Objects or collections still open mean the text ended early, so the read throws instead
        // of returning a partial graph.
        if (!objectStack.isEmpty()) {
            throw new IllegalStateException("Some objects could not be read completely: "
                    + objectStack);
        }

        if (!collectionStack.isEmpty()) {
            throw new IllegalStateException("Some collections could not be read completely: "
                    + collectionStack);
        }

        return ret;
    }

    private static void createAndAssignNewObject(final Stack<Object> objectStack,
            final Map<Integer, Object> objectMap, final int lineCount,
            final String fieldName, final String className, final Integer objectId)
            throws ClassNotFoundException, InstantiationException,
            IllegalAccessException, SecurityException, IllegalArgumentException,
            NoSuchMethodException, InvocationTargetException {
        // The owner is taken from the top before the new object is pushed; after the push the new
        // object is the top, so the following field lines fill it. Every non-static, non-transient
        // field with this name anywhere in the hierarchy is set; if none matches, only a warning
        // is given and the new object stays pushed, so its `)` still balances.
        final Object object = objectStack.peek();
        final Object newObject = createAndPushClass(objectStack, objectMap, className, objectId);
        boolean found = false;
        for (final Field field : collectFields(object)) {
            field.setAccessible(true);
            if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers())
                || !fieldName.equals(field.getName())) {
                continue;
            }
            found = true;
            field.set(object, newObject);
        }
        if (!found) {
            warn("Field '" + fieldName + "' not found in class '"
                    + object.getClass().getName() + "'. (Line " + lineCount + ")");
        }
    }

    @SuppressWarnings("unchecked")
    private static void assignFieldValue(final Stack<Object> objectStack,
            final int lineCount, final String fieldName,
            final String fieldValue) throws IllegalAccessException {
        // The first matching branch wins, and each branch asks whether the field type can hold the
        // boxed type, so a field typed Object receives the text as a String and a field typed
        // Number is parsed as an Integer. Transient fields are still set, with a warning.
        final Object object = objectStack.peek();
        boolean found = false;
        for (final Field field : collectFields(object)) {
            field.setAccessible(true);
            if (Modifier.isStatic(field.getModifiers()) || !fieldName.equals(field.getName())) {
                continue;
            }
            if (Modifier.isTransient(field.getModifiers())) {
                warn("Field '" + fieldName + "' of class '" + object.getClass().getName() + "' became transient");
            }
            found = true;
            final Class<?> fieldType = field.getType();
            // `_NULL_` stands for null; the writer here leaves null fields out instead, so a
            // missing line keeps whatever value the no-argument constructor set.
            if (fieldValue.equals("_NULL_")) {
                field.set(object, null);
            } else {
                if (fieldType.isAssignableFrom(String.class)) {
                    // unquote removes the quotes and escapes that quote added, so the text
                    // `"a\nb"` becomes a, a line break, then b; text without quotes is kept as
                    // written.
                    field.set(object, unquote(fieldValue));
                } else if (fieldType.isAssignableFrom(Integer.class)
                        || fieldType.isAssignableFrom(Integer.TYPE)) {
                    field.set(object, new Integer(fieldValue));
                } else if (fieldType.isAssignableFrom(Float.class)
                        || fieldType.isAssignableFrom(Float.TYPE)) {
                    field.set(object, new Float(fieldValue));
                } else if (fieldType.isAssignableFrom(Boolean.class)
                        || fieldType.isAssignableFrom(Boolean.TYPE)) {
                    // new Boolean(String) gives true only for "true", in any letter case; any
                    // other text gives false.
                    field.set(object, new Boolean(fieldValue));
                } else if (fieldType.isAssignableFrom(Byte.class)
                        || fieldType.isAssignableFrom(Byte.TYPE)) {
                    field.set(object, new Byte(fieldValue));
                } else if (fieldType.isAssignableFrom(Short.class)
                        || fieldType.isAssignableFrom(Short.TYPE)) {
                    field.set(object, new Short(fieldValue));
                } else if (fieldType.isAssignableFrom(Character.class)
                        || fieldType.isAssignableFrom(Character.TYPE)) {
                    // The writer quotes a blank character, so `" "` reads back as a space; only
                    // the first character of the unquoted text is used.
                    field.set(object, new Character(unquote(fieldValue).charAt(0)));
                } else if (fieldType.isAssignableFrom(Long.class)
                        || fieldType.isAssignableFrom(Long.TYPE)) {
                    field.set(object, new Long(fieldValue));
                } else if (fieldType.isAssignableFrom(Double.class)
                        || fieldType.isAssignableFrom(Double.TYPE)) {
                    field.set(object, new Double(fieldValue));
                } else if (fieldType.isAssignableFrom(Enum.class) || fieldType.isEnum()) {
                    // Constants are found by the name Enum.name() wrote; an unknown name throws
                    // IllegalArgumentException.
                    field.set(object, Enum.valueOf((Class<? extends Enum>) fieldType, fieldValue));
                } else {
                    throw new IllegalStateException("Field '"
                            + fieldName
                            + "' in class '"
                            + object.getClass().getName()
                            + "' contains an unknown value type '"
                            + fieldType + "'. (Line " + lineCount + ")");
                }
            }
        }
        if (!found) {
            warn("Field '" + fieldName + "' not found in class '"
                    + object.getClass().getName() + "'. (Line " + lineCount + ")");
        }
    }

    private static void resolveAndAssignReference(final Stack<Object> objectStack,
            final Map<Integer, Object> objectMap, final int lineCount,
            final String fieldName, final Integer objectRefId)
            throws IllegalAccessException {
        // The referenced object must have had its header earlier in the text; an id missing from
        // objectMap throws with the current contents of objectMap listed.
        final Object object = objectStack.peek();
        boolean found = false;
        for (final Field field : collectFields(object)) {
            field.setAccessible(true);
            if (Modifier.isStatic(field.getModifiers()) || !fieldName.equals(field.getName())) {
                continue;
            }
            if (Modifier.isTransient(field.getModifiers())) {
                warn("Reference '" + fieldName + "' of class '" + object.getClass().getName()
                        + "' became transient. (Line " + lineCount + ")");
            }
            found = true;
            final Object ref = objectMap.get(objectRefId);
            if (ref == null) {
                throw new IllegalStateException("Object (Reference ID "
                        + objectRefId + ") not found for field '" + fieldName
                        + "' of class " + object.getClass().getName()
                        + ". The following objects are present for now: "
                        + objectMap);
            }
            field.set(object, ref);
        }
        if (!found) {
            warn("Reference '" + fieldName + "' not found in class '"
                    + object.getClass().getName() + "'. (Line " + lineCount + ")");
        }
    }

    private static void createAndPushCollection(final Stack<Object> objectStack,
            final Stack<Collection<Object>> collectionStack,
            final int lineCount, final String fieldName,
            final Map<Collection<Object>, Class<?>> collectionTypeMap)
            throws IllegalAccessException, InstantiationException, NoSuchMethodException,
            InvocationTargetException {
        // The collection is chosen from the field's declared type: List, Collection, Iterable or
        // Object fields get an ArrayList; Set, HashSet or LinkedHashSet fields get a
        // LinkedHashSet, which keeps the written order; any other type, such as TreeSet, is built
        // with its own no-argument constructor. A missing field throws rather than warns, because
        // the elements would have nowhere to go.
        final Object object = objectStack.peek();
        boolean found = false;
        for (final Field field : collectFields(object)) {
            field.setAccessible(true);
            if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers())
                || !fieldName.equals(field.getName())) {
                continue;
            }
            found = true;
            final Collection<Object> collection;
            final Class<?> fieldType = field.getType();
            if (fieldType.isAssignableFrom(List.class)) {
                collection = new ArrayList<Object>();
            } else if (fieldType.isAssignableFrom(LinkedHashSet.class)) {
                collection = new LinkedHashSet<Object>();
            } else {
                @SuppressWarnings("unchecked")
                final Collection<Object> concreteCollection = (Collection<Object>) fieldType.getDeclaredConstructor().newInstance();
                collection = concreteCollection;
            }
            field.set(object, collection);
            collectionStack.push(collection);
            // Only a generic argument that is a plain class, such as String in List<String>, is
            // recorded; wildcards and type variables leave the collection unchecked.
            final Type genericType = field.getGenericType();
            if (genericType instanceof ParameterizedType) {
                final ParameterizedType pt = (ParameterizedType) genericType;
                for (final Type arg : pt.getActualTypeArguments()) {
                    if (arg instanceof Class) {
                        @SuppressWarnings("unchecked")
                        final Class<Object> collectionType = (Class<Object>) arg;
                        collectionTypeMap.put(collection, collectionType);
                    }
                }
            }
        }
        if (!found) {
            throw new IllegalStateException("Collection '" + fieldName
                    + "' not found in class '" + object.getClass().getName()
                    + "'. (Line " + lineCount + ")");
        }
    }

    private static void createAndPushMap(final Stack<Object> objectStack,
            final Stack<Map<Object, Object>> mapStack, final int lineCount,
            final String fieldName) throws IllegalAccessException {
        // Every map field gets a new LinkedHashMap whatever its declared type, so entries keep
        // their written order; a field type that cannot hold a LinkedHashMap makes Field.set throw
        // IllegalArgumentException.
        final Object object = objectStack.peek();
        boolean found = false;
        for (final Field field : collectFields(object)) {
            field.setAccessible(true);
            if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers())
                || !fieldName.equals(field.getName())) {
                continue;
            }
            found = true;
            final Map<Object, Object> map = new LinkedHashMap<Object, Object>();
            field.set(object, map);
            mapStack.push(map);
        }
        if (!found) {
            throw new IllegalStateException("Map '" + fieldName
                    + "' not found in class '" + object.getClass().getName()
                    + "'. (Line " + lineCount + ")");
        }
    }

    private static Object createAndPushClass(final Stack<Object> objectStack,
            final Map<Integer, Object> objectMap, String className,
            final Integer objectId) throws ClassNotFoundException,
            InstantiationException, IllegalAccessException, SecurityException,
            NoSuchMethodException, IllegalArgumentException,
            InvocationTargetException {
        // Text naming one of these four keys builds an instance of the class it maps to.
        final Map<String, String> replaceClasses = new HashMap<String, String>();
        replaceClasses.put("org.branero.devices.level.LevelAudioDevice",
                "org.branero.devices.level.SamplePeakProgrammeMeterAudioDevice");
        replaceClasses.put("org.branero.devices.level.LevelUserInterfaceContext",
                "org.branero.devices.level.SamplePeakProgrammeMeterUserInterfaceContext");
        replaceClasses.put("org.branero.devices.compound.BasicLevelAudioDevice",
                "org.branero.devices.compound.BasicSppmAudioDevice");
        replaceClasses.put("org.branero.devices.compound.BasicLevelUserInterfaceContext",
                "org.branero.devices.compound.BasicSppmUserInterfaceContext");

        if (replaceClasses.containsKey(className)) {
            className = replaceClasses.get(className);
        }

        // The object is pushed and registered under its id right after construction, so its field
        // lines and any later references reach this same instance.
        final Class<?> klass = loadSerializableClass(className);
        final Constructor<?> constructor = getConstructor(klass);
        try {
            // Making the constructor accessible allows a private one to be used; if this is
            // refused, the trace is printed and construction is tried anyway.
            constructor.setAccessible(true);
        } catch (final SecurityException e) {
            e.printStackTrace();
        }
        final Object object = constructor.newInstance();
        objectStack.push(object);
        objectMap.put(objectId, object);
        return object;
    }

    private static Class<?> loadSerializableClass(final String className) throws ClassNotFoundException {
        // Passing false for initialize keeps static initializers from running on a class that then
        // fails the Serializable test; every class the reader instantiates or converts with
        // valueOf passes through here.
        final Class<?> klass = Class.forName(className, false, ObjectStore.class.getClassLoader());
        if (!Serializable.class.isAssignableFrom(klass)) {
            throw new IllegalArgumentException("The Class " + className + " is not serializable.");
        }
        return klass;
    }

    /**
     * @see {@link #writeObject(Object, Appendable)}
     */
    public static void writeObject(final Object object, final OutputStream os) throws IOException {
        // The PrintStream uses the platform default charset and is not closed here, so os remains
        // the caller's to close.
        writeObject(object, (Appendable) new PrintStream(os));
    }

    /**
     * Writes an object tree into the given appendable.
     */
    public static void writeObject(final Object object, final Appendable appendable) throws IOException {
        // An IdentityHashMap numbers objects by identity, so two equal but distinct objects get
        // separate ids; the final separator ends the root's `)` line.
        writeObject(object, appendable, new IdentityHashMap<Object, Integer>(), 0, 0);
        appendable.append(LINESEP);
    }

    @SuppressWarnings("unchecked")
    private static void writeObject(final Object object, final Appendable appendable,
            final Map<Object, Integer> dumpedObjects, final int indent,
            final int objectIndent) throws IOException {
        // The root and every object written through the general branch must be Serializable.
        if (!(object instanceof Serializable)) {
            throw new IllegalArgumentException("The Class " + object.getClass().getName()
                + " is not serializable.");
        }
        // Class and String values are written inline and are never numbered, so each occurrence is
        // written in full.
        if (object instanceof Class) {
            appendable.append(indent(objectIndent) + ((Class<?>) object).getName());
        } else if (object instanceof String) {
            appendable.append(indent(objectIndent) + "\"" + object + "\"");
        } else {
            // The id is the count of objects numbered so far, so ids run 0, 1, 2 in first-visit
            // order; it is stored before the fields are written, so a field leading back to this
            // object, directly or through a cycle, becomes `_REFn_` instead of recursing without
            // end.
            final Integer objectId = dumpedObjects.size();
            appendable.append(indent(objectIndent) + object.getClass().getName()
                    + "{" + objectId + "}(" + LINESEP);
            dumpedObjects.put(object, objectId);

            for (final Field field : collectFields(object)) {
                field.setAccessible(true);
                // Static and transient fields are left out; superclass fields come first.
                if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers())) {
                    continue;
                }
                try {
                    final Object value = field.get(object);
                    // The check can match only objects that already got a `{n}` header; a null
                    // value matches no branch, so no line is written for it.
                    if (value != null && dumpedObjects.containsKey(value)) {
                        appendFieldName(appendable, indent, field);
                        appendable.append("_REF").append(String.valueOf(dumpedObjects.get(value)))
                                .append('_').append(LINESEP);
                    } else if (value instanceof String || value instanceof Character) {
                        appendFieldName(appendable, indent, field);
                        // Characters are quoted like strings, so a space or a leading quote
                        // survives the reader's trimming, e.g. " x" is written as `" x"`.
                        appendable.append(quote(String.valueOf(value))).append(LINESEP);
                    } else if (value instanceof Enum) {
                        appendFieldName(appendable, indent, field);
                        final Enum<?> enumObject = (Enum<?>) value;
                        appendable.append(enumObject.name()).append(LINESEP);
                    } else if (value instanceof Boolean) {
                        appendFieldName(appendable, indent, field);
                        appendable.append(String.valueOf(value)).append(LINESEP);
                    } else if (value instanceof Number) {
                        appendFieldName(appendable, indent, field);
                        appendable.append(String.valueOf(value)).append(LINESEP);
                    } else if (value instanceof Collection<?>) {
                        final Collection<?> coll = (Collection<?>) value;
                        // An empty collection writes nothing, so on reading the field keeps what
                        // the constructor gave it.
                        if (!coll.isEmpty()) {
                            appendFieldName(appendable, indent, field);
                            appendable.append('[').append(LINESEP);
                            final List<Object> iter = new ArrayList<Object>(coll);
                            for (final Object entry : iter) {
                                final int newIndent = indent + 2;
                                if (dumpedObjects.containsKey(entry)) {
                                    appendable.append(indent(newIndent)).append("_REF")
                                            .append(String.valueOf(dumpedObjects.get(entry))).append('_');
                                } else if (entry instanceof Enum) {
                                    final Enum<?> enumEntry = (Enum<?>) entry;
                                    // getDeclaringClass gives the enum type even for a constant
                                    // with its own body, whose getClass is an anonymous subclass
                                    // that Enum.valueOf would reject.
                                    appendable.append(indent(newIndent)).append(enumEntry.getDeclaringClass().getName())
                                            .append('(').append(enumEntry.name()).append(')');
                                } else if (entry instanceof Number || entry instanceof Boolean) {
                                    // An Integer 5 is written as `java.lang.Integer(5)` and read
                                    // back through Integer.valueOf; all other elements, strings
                                    // included, go through the recursive call with both indents at
                                    // newIndent.
                                    appendable.append(indent(newIndent)).append(entry.getClass().getName())
                                            .append('(').append(String.valueOf(entry)).append(')');
                                } else {
                                    writeObject(entry, appendable, dumpedObjects, newIndent, newIndent);
                                }
                                appendable.append(LINESEP);
                            }
                            // The closing bracket sits at the field name's level; indentation is
                            // only for reading, since every reader pattern skips leading blanks.
                            appendable.append(indent(indent + 1)).append(']').append(LINESEP);
                        }
                    } else if (value instanceof Map) {
                        final Map<Object, Object> map = (Map<Object, Object>) value;
                        if (!map.isEmpty()) {
                            appendFieldName(appendable, indent, field);
                            appendable.append('{').append(LINESEP);
                            for (final Map.Entry<Object, Object> entry : map.entrySet()) {
                                final int newIndent = indent + 2;
                                final Object mapEntryKey = entry.getKey();
                                final Object mapEntryValue = entry.getValue();
                                // A String key with a Long value is written as `"count"=42L`, the
                                // form mapEntryStringKeyToLongValuePattern reads; the key is not
                                // escaped.
                                if (mapEntryKey instanceof String && mapEntryValue instanceof Long) {
                                    // Special case for String --> Long Mappings
                                    appendable.append(indent(newIndent));
                                    appendable.append('"');
                                    appendable.append((String) mapEntryKey);
                                    appendable.append('"');
                                    appendable.append('=');
                                    appendable.append(String.valueOf(((Long) mapEntryValue).longValue()));
                                    appendable.append('L').append(LINESEP);
                                } else if (mapEntryKey instanceof String && mapEntryValue instanceof Float) {
                                    // Special case for String --> Float Mappings
                                    appendable.append(indent(newIndent));
                                    appendable.append('"');
                                    appendable.append((String) mapEntryKey);
                                    appendable.append('"');
                                    appendable.append('=');
                                    // Float.toString produces, e.g., 1.5 or NaN, giving
                                    // `"gain"=1.5F`, which the reader's float pattern accepts.
                                    appendable.append(String.valueOf(((Float) mapEntryValue).floatValue()));
                                    appendable.append('F').append(LINESEP);
                                } else {
                                    // The key goes at the entry indent and the value directly
                                    // after `=` with no indent, so a Class key with an object
                                    // value gives a line such as `java.lang.String=a.B{4}(`, the
                                    // form the reader's class-key pattern takes.
                                    writeObject(mapEntryKey, appendable, dumpedObjects, newIndent, newIndent);
                                    appendable.append('=');
                                    writeObject(mapEntryValue, appendable, dumpedObjects, newIndent, 0);
                                    appendable.append(LINESEP);
                                }
                            }
                            appendable.append(indent(indent + 1)).append('}').append(LINESEP);
                        }
                    } else if (value != null) {
                        appendFieldName(appendable, indent, field);
                        // The nested header follows `name=` on the same line, so its own indent is
                        // 0, its fields sit two levels deeper than the owner's header and its `)`
                        // one level deeper.
                        writeObject(value, appendable, dumpedObjects, indent + 1, 0);
                        appendable.append(LINESEP);
                    }
                } catch (final IllegalArgumentException e) {
                    // A field that cannot be read is reported and skipped, and the rest of the
                    // object is still written.
                    e.printStackTrace();
                } catch (final IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
            // No separator follows the `)`; each caller appends one, and the top-level writeObject
            // does so after the root.
            appendable.append(indent(indent)).append(')');
        }
    }

    private static void appendFieldName(final Appendable appendable, final int indent, final Field field)
                throws IOException {
        // A field line starts one level deeper than its owner's header, with `=` and no spaces;
        // the value follows on the same line.
        appendable.append(indent(indent + 1))
                .append(field.getName()).append('=');
    }

    /**
     * A string that is empty, starts or ends with blanks, holds a line break or starts with a quote
     * is written in quotes, with its backslashes and line breaks escaped; any other is written as is.
     */
    private static String quote(final String value) {
        // Examples: volume stays volume; the empty string becomes `""`; " x" becomes `" x"`; a
        // value holding a line break becomes `"a\nb"` with a backslash and n.
        if (!value.isEmpty() && value.equals(value.trim()) && !value.startsWith("\"")
                && value.indexOf('\n') < 0 && value.indexOf('\r') < 0) {
            return value;
        }
        return "\"" + value.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r") + "\"";
    }

    private static String unquote(final String value) {
        // Text shorter than two characters or not wrapped in quotes comes back unchanged, so
        // values written without quotes read as written.
        if (value.length() < 2 || !value.startsWith("\"") || !value.endsWith("\"")) {
            return value;
        }
        final StringBuilder sb = new StringBuilder();
        for (int i = 1; i < value.length() - 1; i++) {
            char c = value.charAt(i);
            // A backslash directly before the closing quote is kept; otherwise the backslash takes
            // the next character, with n and r becoming line breaks and any other character, such
            // as a second backslash, standing for itself, so `"a\\b"` yields a\b.
            if (c == '\\' && i < value.length() - 2) {
                c = value.charAt(++i);
                c = c == 'n' ? '\n' : c == 'r' ? '\r' : c;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Each level is two spaces, so indent(3) gives six spaces.
     */
    private static String indent(final int indent) {
        String indentation = "";
        for (int i = 0; i < indent; i++) {
            indentation += "  ";
        }
        return indentation;
    }

    static Collection<Field> collectFields(final Object object) {
        // The LinkedHashSet keeps superclass fields ahead of subclass ones; fields of the same
        // name in a class and its superclass are separate Field objects, so a name lookup in the
        // reader matches both.
        final Collection<Field> fields = new LinkedHashSet<Field>();
        final Class<?> klass = object.getClass();
        collectFields(klass, fields);
        return fields;
    }

    private static void collectFields(final Class<?> klasse, final Collection<Field> fields) {
        final Class<?> superClass = klasse.getSuperclass();
        if (superClass != null) {
            collectFields(superClass, fields);
        }

        fields.addAll(Arrays.asList(klasse.getDeclaredFields()));
    }

    private static Constructor<?> getConstructor(final Class<?> klasse)
            throws SecurityException, NoSuchMethodException {
        final Constructor<?> ret;
        // getDeclaredConstructor returns the class's own no-argument constructor of any visibility
        // and throws NoSuchMethodException when there is none.
        ret = klasse.getDeclaredConstructor();
        if (ret == null) {
            final Class<?> superClass = klasse.getSuperclass();
            if (superClass != null) {
                return getConstructor(superClass);
            }
            throw new NoSuchMethodException("Constructor not found for " + klasse.getName());
        }
        return ret;
    }

    static Collection<Method> collectMethods(final Object object) {
        // A HashSet holds the declared methods of the class and of every superclass in no fixed
        // order; a method overridden in a subclass appears once for each declaring class.
        final Collection<Method> methods = new HashSet<Method>();
        final Class<?> klass = object.getClass();
        collectMethods(klass, methods);
        return methods;
    }

    private static void collectMethods(final Class<?> klasse, final Collection<Method> methods) {
        final Class<?> superClass = klasse.getSuperclass();
        if (superClass != null) {
            collectMethods(superClass, methods);
        }

        methods.addAll(Arrays.asList(klasse.getDeclaredMethods()));
    }

    private static void warn(final String error) {
        // Missing or transient fields are reported on standard error, and reading goes on.
        System.err.println(error);
    }

    /**
     * @return the (new) file in the settings directory, which is {@code .branero} in the home
     * directory unless the {@code configurationDirectory} system property is set. */
    public static File createFileInSettingsDirectory(final String fileName) throws IOException {
        final String homePath = System.getProperty("user.home");
        final File home = new File(homePath);

        final File settingsDirectory;
        // The configurationDirectory property replaces the default; each "~" in it is replaced by
        // the home path, so ~/conf becomes the home path followed by /conf.
        String configurationDirectory = System.getProperty("configurationDirectory");
        if (configurationDirectory != null) {
            configurationDirectory = configurationDirectory.replaceAll("~", homePath);
            settingsDirectory = new File(configurationDirectory);
        } else {
            settingsDirectory = new File(home, ".branero");
        }

        if (!settingsDirectory.exists()) {
            // mkdir creates only the last directory, so a configured directory whose parent is
            // missing makes this throw IOException.
            if (!settingsDirectory.mkdir()) {
                throw new IOException("Cannot create the settings directory '"
                        + settingsDirectory.getAbsolutePath() + "'.");
            }
        }

        final File file = new File(settingsDirectory, fileName);

        // If the file is absent but `.branero-` plus the file name exists directly in the home
        // directory, it is moved into the settings directory; the returned File is not created
        // here and may still not exist.
        if (!file.exists()) {
            // Migrate old filenames--------------------------------------------------------------

            final File oldFile = new File(home, ".branero-" + fileName);
            if (oldFile.exists()) {
                if (!oldFile.renameTo(file)) {
                    throw new IOException("The settings file '"
                            + oldFile.getAbsolutePath() + "' cannot be moved to '"
                            + file.getAbsoluteFile() + "'.");
                }
            }
            // end migration ------------------------------------------------------------
        }

        return file;
    }

    public static void storeInSettingsDirectory(final Object object, final String fileName) throws IOException {
        // The PrintWriter replaces any earlier content of the file and encodes with the platform
        // default charset.
        final PrintWriter pw = new PrintWriter(createFileInSettingsDirectory(fileName));
        writeObject(object, pw);
        pw.close();
    }

    public static Object read(final String fileName) throws IOException,
            IllegalAccessException, ClassNotFoundException, InstantiationException,
            NoSuchMethodException, InvocationTargetException {
        final File file = createFileInSettingsDirectory(fileName);
        // A missing file gives null instead of an exception; otherwise the reader is closed
        // whether readObject returns or throws.
        if (!file.exists()) {
            return null;
        }
        final BufferedReader br = new BufferedReader(new FileReader(file));
        try {
            return readObject(br);
        } finally {
            br.close();
        }
    }

    public static boolean hasAnyWritableParentDirectory(final File path) {
        // Walks up through paths that do not exist yet and answers for the first one that does:
        // true only if it is a writable directory. For /data/new/file.txt with only /data existing
        // and writable, file.txt and new are missing, so the answer comes from /data and is true;
        // an existing file, a read-only directory or running out of parents gives false.
        if (path == null) {
            return false;
        }
        if (path.isDirectory() && path.canWrite()) {
            return true;
        }
        if (!path.exists()) {
            return hasAnyWritableParentDirectory(path.getParentFile());
        } else {
            return false;
        }
    }

    public static void readExact(final InputStream is, final OutputStream os, long length,
        final ReadUpdateCallback updateCallback) throws IOException {
        // A zero or negative length copies nothing. For a total of 10000, onePercentOfTotal is
        // 100, so the callback fires after any read that takes the count at least 100 bytes past
        // the last report; for totals under 100 it is 0 and every read reports.
        if (length <= 0) {
            return;
        }
        final long total = length;
        final long onePercentOfTotal = total / 100;
        long lastUpdateReadBytes = 0;
        do {
            // Each buffer holds at most 4096 bytes and never more than remain, so nothing beyond
            // length is taken from is; read may fill less, and the loop goes on until length
            // reaches zero.
            final int chunkSize = (int) Math.min(4096, length);
            final byte[] buf = new byte[chunkSize];
            final int read = is.read(buf);
            assert read >= 0 : "Should read more than zero bytes. Total length is "
                    + total + ", remaining bytes are " + length;
            length -= read;
            os.write(buf, 0, read);
            // Report progress for each single percent---------------------
            if (updateCallback != null) {
                final long updateReadBytes = total - length;
                if (updateReadBytes >= lastUpdateReadBytes + onePercentOfTotal) {
                    updateCallback.readUpdate(updateReadBytes, total);
                    lastUpdateReadBytes = updateReadBytes;
                }
            }
        } while (length > 0);
    }

    /**
     * Serializes the given object and encodes the resulting bytes
     * as a hex string.
     */
    public static String toHex(final Object o) throws IOException {
        // The text form is written into memory in the platform charset and those bytes are
        // hex-encoded; fromHex undoes both steps.
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        writeObject(o, baos);
        baos.close();

        final byte[] byteArray = baos.toByteArray();

        return toHex(byteArray);
    }

    public static String toHex(final byte[] byteArray) {
        final StringBuilder sb = new StringBuilder(2 * byteArray.length);
        for (final byte b : byteArray) {
            // Each byte gives two digits, high nibble first; for 0xFF (-1), (b & 0xF0) >> 4 is 15
            // and b & 0x0F is 15, giving FF, and masking before the shift keeps the sign of a
            // negative byte out.
            sb.append(HEX_VALUES.charAt((b & 0xF0) >> 4));
            sb.append(HEX_VALUES.charAt(b & 0x0F));
        }
        return sb.toString();
    }


    public static Object fromHex(final String str) throws IOException,
            ClassNotFoundException, IllegalAccessException,
            InstantiationException, NoSuchMethodException, InvocationTargetException {
        // The decoded bytes are parsed with the platform charset, so the result is the root
        // object, or null for an empty string.
        final byte[] byteArray = bytesFromHex(str);
        final ByteArrayInputStream bais = new ByteArrayInputStream(byteArray);
        final Object o = readObject(bais);
        bais.close();
        return o;
    }

    public static byte[] bytesFromHex(final String str) {
        final char[] charArray = str.toCharArray();
        // Every byte needs two digits, so an odd count is rejected before any conversion.
        if (charArray.length % 2 != 0) {
            throw new IllegalArgumentException("The given chars must have an even count.");
        }
        final int len = charArray.length / 2;
        final byte[] byteArray = new byte[len];
        for (int i = 0; i < len; i++) {
            final char c1 = charArray[2 * i];
            final char c2 = charArray[2 * i + 1];
            // For FF, indexOf('F') is 15, which is shifted to 240 and cast to the byte -16; adding
            // 15 gives -1, the byte 0xFF. Digits must be uppercase, as in HEX_VALUES.
            final byte b1 = (byte) (HEX_VALUES.indexOf(c1) << 4);
            final byte b2 = (byte) HEX_VALUES.indexOf(c2);
            final byte b =(byte) (b1 + b2);
            byteArray[i] = b;
        }
        return byteArray;
    }

}
