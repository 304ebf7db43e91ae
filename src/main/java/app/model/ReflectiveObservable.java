package app.model;

import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Observable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An observable which is able to have bindings through reflection
 */
public abstract class ReflectiveObservable extends Observable implements ConditionValueSource {

    /**
     * @param path       - path inside the data model leading to a collection, map or array
     * @param targetType name of the attribute read from every element, or "count" for the number of elements
     * @return values represented as string representations. An empty array in case of errors
     */
    public String[] getStackedValue(String path, String targetType) {
        // Reads every element of the container, the same as an index of -1.
        return resolveStackedValue(path, targetType, this.getClass(), this);
    }

    /**
     * @param path - path inside the data model
     * @return value represented as a string representation. An empty string in case of errors or a unset value. This can't be
     *         distinguished anymore
     */
    public String getValue(String path) {
        // Starts at the runtime class so fields declared by subclasses are found.
        return this.getValue(path, this.getClass(), this);
    }

    /**
     *
     * @param path - path inside the data model leading to a collection or an observable
     * @param index - the index on this throughput path, negative for all elements
     * @param targetType name of the attribute read from the element(s), or "count" for the number of elements
     * @return values represented as string representations. An empty array in case of errors
     */
    public String[] getStackedValue(String path, int index, String targetType) {
        return resolveStackedValues(path, index, targetType, this.getClass(), this);
    }

    /**
     * @param path
     *            path inside the data model
     * @param targetType
     *            The class declaring the targeted attribute; its superclasses are searched as well
     * @param model
     *            The model instance holding the targeted attribute
     * @return value represented as a string representation. An empty string in case of errors or a unset value. This can't be
     *         distinguished anymore
     */
    public String getValue(final String path, final Class<?> targetType, final Object model) {
        // Every "$" is removed, so "$name" and "name" address the same field. Dots are not
        // followed; the path is a single field name.
        final String rPath = path.replace("$", "");
        if (targetType != null) {
            Field f;
            try {
                // getDeclaredField sees only this class, private fields included, so a miss moves
                // on to the superclass.
                f = targetType.getDeclaredField(rPath);
                f.setAccessible(true);
            } catch (final NoSuchFieldException e) {
                final Class<?> clazz = targetType.getSuperclass();
                // Past the top of the hierarchy without a match, the result is the empty string.
                if (clazz == null) {
                    return "";
                } else {
                    return getValue(rPath, clazz, model);
                }
            }
            try {
                final Object value = f.get(model);
                // A null field value and a failed read both give "".
                return value != null ? value.toString() : "";
            } catch (final Exception e) {
                return "";
            }
        }
        return "";
    }

    /**
     *
     * @param path
     *            chain of attribute names inside the data model
     * @param index
     *            index for every element of the chain, negative for all elements
     * @param targetType
     *            name of the attribute read at the end of the chain
     * @return multiple value represented as a string representation. An empty array in case of errors
     */
    public String[] getStackedValue(final String[] path, final Integer[] index, final String targetType) {
        return resolveStackedValueChain(path, index, targetType, this.getClass(), this);
    }

    /**
     *
     * @param path           The name of the collection, map or array attribute
     * @param index          The element index, negative for all elements
     * @param targetType     Name of the attribute read from the element(s), or "count"
     * @param targetClass    The class declaring the attribute; superclasses are searched as well
     * @param targetInstance The model instance holding the targeted attribute
     * @return multiple value represented as a string representation. An empty array in case of errors
     */
    private String[] resolveStackedValues(final String path, final int index, final String targetType, final Class<?> targetClass,
            final Object targetInstance) {
        final String rPath = path.replace("$", "").replaceAll("\\[(.*)]", "");
        final String[] multiValue = {};
        if (targetClass != null) {
            try {
                final Field f = targetClass.getDeclaredField(rPath);
                f.setAccessible(true);
                try {
                    // A collection is indexed in iteration order through toArray.
                    if (Collection.class.isAssignableFrom(f.getType())) {
                        final Collection col = (Collection) f.get(targetInstance);
                        if (index >= 0) {
                            // An index beyond the size ends in the catch below and an empty array.
                            final Object singleElement = col.toArray()[index];
                            // An element that is not an observable gives no value, and the method
                            // falls through to the empty result.
                            if (singleElement instanceof ReflectiveObservable) {
                                return new String[] {((ReflectiveObservable) singleElement).getValue(targetType)};
                            }
                        } else {
                            // Exact, case-sensitive match. With an index of zero or more, "count"
                            // is read as an attribute name instead.
                            if (targetType.equals("count")) {
                                return new String[] {"" + col.size()};
                            } else {
                                final String[] values = new String[col.size()];
                                int counter = 0;
                                for (final Object o : col) {
                                    if (o instanceof ReflectiveObservable) {
                                        values[counter] = ((ReflectiveObservable) o).getValue(targetType);
                                        counter++;
                                    }
                                }
                                return Arrays.copyOf(values, counter);
                            }
                        }
                    } else if (Map.class.isAssignableFrom(f.getType())) {
                        // Maps ignore the index and read their values in the map's iteration
                        // order.
                        final java.util.Map map = (java.util.Map) f.get(targetInstance);
                        if (targetType.equals("count")) {
                            return new String[] {"" + map.size()};
                        } else {
                            final String[] values = new String[map.size()];
                            int counter = 0;
                            for (final Object o : map.values()) {
                                if (o instanceof ReflectiveObservable) {
                                    values[counter] = ((ReflectiveObservable) o).getValue(targetType);
                                    counter++;
                                }
                            }
                            return Arrays.copyOf(values, counter);
                        }
                    } else if (f.getType().isArray() && f.getType().getComponentType() != null
                                    && ReflectiveObservable.class.isAssignableFrom(f.getType().getComponentType())) {
                        // A null array or a null element ends in the catch and an empty array.
                        final ReflectiveObservable[] arrayValues = (ReflectiveObservable[]) f.get(targetInstance);
                        if (index >= 0) {
                            return new String[] {arrayValues[index].getValue(targetType)};
                        } else {
                            if (targetType.equals("count")) {
                                return new String[] {"" + arrayValues.length};
                            } else {
                                final String[] values = new String[arrayValues.length];
                                for (int i = 0; i < arrayValues.length; i++) {
                                    values[i] = arrayValues[i].getValue(targetType);
                                }
                                return values;
                            }
                        }
                    }
                    // Fields of any other type give an empty array.
                    return multiValue;
                } catch (final Exception e) {
                    // Any failure here, such as a null container, a bad index or a failed cast,
                    // ends in an empty array.
                    if (e instanceof ArrayIndexOutOfBoundsException) {
                        final Throwable t = new Throwable("Wrong index of reference " + rPath + ": " + e.getMessage());
                    } else {
                        Log.e("StackedValueError", e.getMessage());
                    }
                    return multiValue;
                }
            } catch (final NoSuchFieldException e) {
                // The field is declared higher up, so the superclass is searched against the same
                // instance.
                final Class<?> clazz = targetClass.getSuperclass();
                if (clazz == null) {
                    return multiValue;
                } else {
                    return resolveStackedValues(rPath, index, targetType, clazz, targetInstance);
                }
            }
        }
        return multiValue;
    }

    /**
     *
     * @param path           The name of the collection, map or array attribute
     * @param targetType     Name of the attribute read from the elements, or "count"
     * @param targetClass    The class declaring the attribute
     * @param targetInstance The model instance holding the targeted attribute
     * @return multiple value represented as a string representation. An empty array in case of errors
     */
    private String[] resolveStackedValue(final String path, final String targetType, final Class<?> targetClass, final Object targetInstance) {
        return resolveStackedValues(path, -1, targetType, targetClass, targetInstance);
    }

    /**
     * Looks up a declared field in the given class or its superclasses.
     */
    private static Field findField(final Class<?> clazz, final String name) throws NoSuchFieldException {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (final NoSuchFieldException e) {
                // continue with the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     *
     * @param path
     *            chain of attribute names inside the data model
     * @param index
     *            index for every element of the chain, negative for all elements
     * @param targetType
     *            name of the attribute read at the end of the chain
     * @param clazz
     *            The class declaring the first attribute of the chain
     * @param model
     *            The model instance holding the first attribute of the chain
     * @return multiple value represented as a string representation. An empty array in case of errors
     */
    private String[] resolveStackedValueChain(final String[] path, final Integer[] index, final String targetType, final Class clazz, final Object model) {
        // Collects the values of every branch of the chain, in order.
        final ArrayList<String> returnValues = new ArrayList<>();
        if (clazz != null) {
            for (int i = 0; i < path.length; i++) {
                final String elementPath = path[i];
                // index needs an entry for every path element; a null entry throws a
                // NullPointerException on unboxing, outside the catch.
                final int idx = index[i];
                final String rPath = elementPath.replace("$", "").replaceAll("\\[(.*)]", "");
                if (i + 1 < path.length) {
                    //more path elements to resolve
                    final String[] subPaths = new String[path.length - 1];
                    System.arraycopy(path, 1, subPaths, 0, subPaths.length);
                    final Integer[] subIndices = new Integer[index.length - 1];
                    System.arraycopy(index, 1, subIndices, 0, subIndices.length);
                    try {
                        final Field f = findField(clazz, rPath);
                        f.setAccessible(true);
                        // Only observable elements are followed; others are skipped.
                        if (Collection.class.isAssignableFrom(f.getType())) {
                            final Collection col = (Collection) f.get(model);
                            if (idx >= 0) {
                                final Object singleElement = col.toArray()[idx];
                                if (singleElement instanceof ReflectiveObservable) {
                                    returnValues.addAll(Arrays.asList(
                                                    ((ReflectiveObservable) singleElement).resolveStackedValueChain(subPaths, subIndices, targetType,
                                                                    singleElement.getClass(), singleElement)));
                                }
                            } else {
                                for (final Object o : col) {
                                    if (o instanceof ReflectiveObservable) {
                                        returnValues.addAll(Arrays.asList(
                                                        ((ReflectiveObservable) o).resolveStackedValueChain(subPaths, subIndices, targetType, o.getClass(),
                                                                        o)));
                                    }
                                }
                            }
                            // The results of all followed elements are flattened into one array.
                            final String[] result = new String[returnValues.size()];
                            returnValues.toArray(result);
                            return result;
                        } else if (f.getType().isArray()) {
                            // Arrays whose component type is not an observable add nothing.
                            if (f.getType().getComponentType() != null
                                            && ReflectiveObservable.class.isAssignableFrom(f.getType().getComponentType())) {
                                final ReflectiveObservable[] arrayValues = (ReflectiveObservable[]) f.get(model);
                                if (idx >= 0) {
                                    final ReflectiveObservable value = arrayValues[idx];
                                    returnValues.addAll(
                                                    Arrays.asList(value.resolveStackedValueChain(subPaths, subIndices, targetType, value.getClass(), value)));
                                } else {
                                    for (final ReflectiveObservable value : arrayValues) {
                                        returnValues.addAll(Arrays.asList(
                                                        value.resolveStackedValueChain(subPaths, subIndices, targetType, value.getClass(), value)));
                                    }
                                }
                            }
                            final String[] result = new String[returnValues.size()];
                            returnValues.toArray(result);
                            return result;
                        }
                    } catch (final Exception e) {
                        // A failure keeps the values collected before it.
                        if (e instanceof java.lang.ArrayIndexOutOfBoundsException) {
                            final Throwable t = new Throwable("Wrong index of reference " + rPath + ": " + e.getMessage());
                        } else {
                            Log.e("StackedValueError", e.getMessage());
                        }
                        final String[] result = new String[returnValues.size()];
                        returnValues.toArray(result);
                        return result;
                    }
                } else {
                    //end of path reached
                    resolveStackedValues(path[i], idx, targetType, clazz, model);
                    // Last chain element: read targetType, or "count", from this model's attribute
                    // with the element's own index.
                    return resolveStackedValues(path[i], idx, targetType, clazz, model);
                }
            }
        }
        return returnValues.toArray(new String[0]);
    }

    @Override
    public String getConditionValue(final String path) {
        // Conditions use the single-value lookup.
        return getValue(path);
    }

    /**
     * Are there cascading field declarations in this model path?
     * @param eid The path
     * @return Matcher
     */
    public Matcher getHasIterationInSchachtelungMatcher(final String eid) {
        // find() locates two nested indexed segments: "$a[0].$b[1].c" gives the groups "a", "0",
        // "b" and "1". The pattern is compiled on every call.
        return Pattern.compile("\\$([^.]*)\\[([^.]*)]\\.\\$([^.]*)\\[([^.]*)]\\.").matcher(eid);
    }

    /**
     * Are there cascading field declarations in this model path?
     * @param eid The path
     * @return Matcher
     */
    public Matcher getHasSchachtelungMatcher(final String eid) {
        // On "list[2].name" the groups are "list", "2" and "name"; the remainder must not start
        // with "$".
        return Pattern.compile("([^.]*)\\[([^.]*)]\\.([^$].*$)").matcher(eid);
    }

    /**
     * Copies reflectively the values of all fields declared by this class from {@code other} into {@code this}
     * @param other The set of data to copy
     * @throws IllegalAccessException in case of broken field access methods
     */
    public void replaceAllDataFromOtherObject(final ReflectiveObservable other) throws IllegalAccessException {
        // Only fields declared by the runtime class are copied, not inherited ones. other must be
        // an instance of that class, otherwise Field.get throws IllegalArgumentException. Values
        // are copied by reference, and observers are not notified. Static fields (constants) are
        // not instance data and cannot be set.
        final Class clazz = this.getClass();
        for (final Field f : clazz.getDeclaredFields()) {
            if (java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
            f.setAccessible(true);
            final Object value = f.get(other);
            f.set(this, value);
        }
    }

    /**
     * Allow set attribute on reflective observable
     * @param key attribute key (field name)
     * @param value attribute value (field value)
     * @return if field could be set
     */
    public boolean setAttribute(final String key, final Object value) {
        // Walks up the hierarchy. The first class declaring key wins, so a subclass field hides a
        // field of the same name above it.
        Class targetType = this.getClass();
        while (targetType != null) {
            Field f;
            try {
                f = targetType.getDeclaredField(key);
                f.setAccessible(true);
                f.set(this, value);
                // notifyObservers does nothing unless the object is marked as changed first.
                this.setChanged();
                this.notifyObservers();
                return true;
            } catch (final NoSuchFieldException e) {
                targetType = targetType.getSuperclass();
            } catch (final Exception e) {
                // A value of the wrong type or any other access failure surfaces as an unchecked
                // exception.
                throw new IllegalStateException(e);
            }
        }
        // No class in the hierarchy declares key.
        return false;
    }

}
