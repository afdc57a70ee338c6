/*
 * Adds helpers to Spring's ReflectionUtils for several jobs. It reads and writes fields whatever
 * their access modifiers, and finds getters and setters by property name. It maps members back to
 * property names and types, and collects fields, methods, classes and constants by annotation or
 * by type across class hierarchies. It also creates instances by matching constructor parameter
 * types against the argument values. The recursive field walks stop at Object or at a null
 * superclass. A failed getter or setter lookup surfaces as NoSuchMethodException, with
 * IllegalArgumentException carrying the failure from findMethod to the finders.
 */
package ru.torrario.util.spring.util;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.ResolvableType;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.StringUtils;

public abstract class ReflectionUtil extends ReflectionUtils {

    public static final String SETTER_PREFIX = "set";
    public static final String GETTER_PREFIX = "get";
    public static final String IS_PREFIX = "is";

    /**
     * Turns access checks off only while writing and restores them afterwards, even if setField
     * throws. Holding the Field's monitor keeps two callers that use the same Field instance from
     * resetting the flag while the other is still writing.
     */
    public static void set(Field field, Object entity, Object value) throws IllegalAccessException {
        synchronized (field) {
            if (!field.isAccessible()) {
                field.setAccessible(true);
                try {
                    setField(field, entity, value);
                } finally {
                    field.setAccessible(false);
                }
            } else setField(field, entity, value);
        }
    }

    /**
     * Same pattern as set; the finally block runs after the value has been read, so the returned
     * value is unaffected.
     */
    public static Object get(Field field, Object entity) throws IllegalAccessException {
        synchronized (field) {
            if (!field.isAccessible()) {
                field.setAccessible(true);
                try {
                    return getField(field, entity);
                } finally {
                    field.setAccessible(false);
                }
            } else return getField(field, entity);
        }
    }

    /**
     * Tries the get prefix first and the is prefix only if that fails: for fieldName 'active' it
     * looks for getActive, then isActive. If both fail, the second lookup's message is reported
     * with a 'Getter ' prefix.
     */
    public static Method findGetter(Class<?> clazz, String fieldName, Class<?>... paramTypes) throws NoSuchMethodException {
        try {
            try {
                return findMethod(clazz, GETTER_PREFIX, fieldName, paramTypes);
            } catch (IllegalArgumentException ex) {
                return findMethod(clazz, IS_PREFIX, fieldName, paramTypes);
            }
        } catch (IllegalArgumentException ex) {
            throw new NoSuchMethodException("Getter " + ex.getMessage());
        }
    }

    /**
     * Passing the property type in paramTypes picks among overloads; without it, the first method
     * with that name is taken.
     */
    public static Method findSetter(Class<?> clazz, String fieldName, Class<?>... paramTypes) throws NoSuchMethodException {
        try {
            return findMethod(clazz, SETTER_PREFIX, fieldName, paramTypes);
        } catch (IllegalArgumentException ex) {
            throw new NoSuchMethodException("Setter " + ex.getMessage());
        }
    }

    public static Method findMethod(Class<?> clazz, String prefix, String postfix, Class<?>... paramTypes) throws NoSuchMethodException {
        String methodName = prefix + StringUtils.capitalize(postfix);
        // An empty or null paramTypes becomes a null array, which Spring's findMethod treats as
        // any signature, so the method is matched by name alone. The search also covers
        // superclasses.
        Method method = (paramTypes != null && paramTypes.length > 0) ? findMethod(clazz, methodName, paramTypes) : findMethod(clazz, methodName, (Class<?>[]) null);
        if (method != null) return method;
        else throw new IllegalArgumentException(String.format("метод в классе '%s' для поля '%s' не найден", clazz.getName(), postfix));
    }

    /**
     * Strips the prefix and lowercases the first letter: 'getUserName' with 'get' gives
     * 'userName'.
     */
    private static String doExtractFieldName(String methodName, String prefix) {
        return StringUtils.uncapitalize(methodName.substring(prefix.length(), methodName.length()));
    }

    /**
     * Fields give their own name; methods lose a set, get or is prefix, checked in that order. The
     * equality checks stop a method named just 'set', 'get' or 'is' from yielding an empty name,
     * so such a method keeps its name. Other members, such as constructors, give null.
     */
    public static String extractFieldName(Member member) {
        if (member instanceof Field) {
            return member.getName();
        } else if (member instanceof Method) {
            String methodName = member.getName();
            if (methodName.startsWith(SETTER_PREFIX) && !methodName.equals(SETTER_PREFIX)) {
                return doExtractFieldName(methodName, SETTER_PREFIX);
            } else if (methodName.startsWith(GETTER_PREFIX) && !methodName.equals(GETTER_PREFIX)) {
                return doExtractFieldName(methodName, GETTER_PREFIX);
            } else if (methodName.startsWith(IS_PREFIX) && !methodName.equals(IS_PREFIX)) {
                return doExtractFieldName(methodName, IS_PREFIX);
            } else return methodName;
        } else return null;
    }

    /**
     * For a method this is the return type, whatever the prefix; other member kinds give
     * Object.class.
     */
    public static Class<?> extractFieldType(Member member) {
        if (member instanceof Field) {
            return ((Field) member).getType();
        } else if (member instanceof Method) {
            return ((Method) member).getReturnType();
        } else return Object.class;
    }

    /**
     * Views the field or return type as a Collection and resolves its first generic, so a
     * List<String> field gives String. Spring returns null when this cannot be resolved, for
     * example for a raw type.
     */
    public static Class<?> extractCollectionFieldType(Member member) {
        if (member instanceof Field) {
            return ResolvableType.forField((Field) member).asCollection().resolveGeneric();
        } else if (member instanceof Method) {
            return ResolvableType.forMethodReturnType((Method) member).asCollection().resolveGeneric();
        } else return Object.class;
    }

    /**
     * Only annotations present on the member itself are returned; constructors and other members
     * give null.
     */
    public static <A extends Annotation> A extractAnnotation(Member member, Class<A> annotationClass) {
        if (member instanceof Field) {
            return ((Field) member).getAnnotation(annotationClass);
        } else if (member instanceof Method) {
            return ((Method) member).getAnnotation(annotationClass);
        } else return null;
    }

    public static <A extends Annotation> Field[] getAnnotatedFields(Class sourceClass, final Class<A> annotationClass) {
        List<Field> list = getAnnotatedFieldsList(sourceClass, annotationClass, false);
        return list.toArray(new Field[list.size()]);
    }

    public static <A extends Annotation> List<Field> getAnnotatedFieldsList(Class sourceClass, final Class<A> annotationClass, boolean recursive) {
        List<Field> list = new ArrayList<Field>();
        // Stops at a null, primitive or Object class, which also ends the superclass recursion.
        if (sourceClass != null && !sourceClass.isPrimitive() && sourceClass != Object.class) {
            for (Field f : sourceClass.getDeclaredFields()) {
                // A null annotationClass selects every declared field.
                if (annotationClass != null) {
                    if (f.isAnnotationPresent(annotationClass)) {
                        list.add(f);
                    }
                } else list.add(f);
            }
            if (recursive) {
                // Superclass fields are appended after the subclass's own fields.
                list.addAll(getAnnotatedFieldsList(sourceClass.getSuperclass(), annotationClass, recursive));
            }
        }
        return list;
    }

    public static <A extends Annotation> Collection<Method> getAnnotatedMethodsList(Class sourceClass, final Class<A> annotationClass) {
        final List<Method> list = new ArrayList<Method>();
        // doWithMethods visits the methods of the class and its superclasses, so an overridden
        // method can appear once for each declaring class. A null annotationClass accepts every
        // method.
        doWithMethods(sourceClass, new MethodCallback() {
            @Override
            public void doWith(Method method) {
                list.add(method);
            }
        }, new MethodFilter() {
            @Override
            public boolean matches(Method method) {
                return (annotationClass == null) || method.isAnnotationPresent(annotationClass);
            }
        });
        return list;
    }

    public static <A extends Annotation> Collection<Class<?>> getAnnotatedClasses(String packageToScan, Class<A> classAnnotation) {
        // false turns off the default component filters, so only classes carrying classAnnotation
        // are found.
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(classAnnotation));

        Collection<Class<?>> result = new ArrayList<Class<?>>();
        for (BeanDefinition bd : scanner.findCandidateComponents(packageToScan)) {
            try {
                result.add(Class.forName(bd.getBeanClassName()));
            } catch (ClassNotFoundException e) {
                // classes that cannot be loaded are skipped
            }
        }
        return result;
    }

    /**
     * Matches on the declared field type: with assignableFromClass Number, fields of type Integer
     * and Number are included but Object is not. A null assignableFromClass gives an empty list.
     */
    public static List<Field> getAssignableFromFieldsList(Class<?> sourceClass, Class<?> assignableFromClass, boolean recursive) {
        List<Field> list = new ArrayList<Field>();
        if (sourceClass != null && !sourceClass.isPrimitive() && sourceClass != Object.class && assignableFromClass != null) {
            for (Field f : sourceClass.getDeclaredFields()) {
                if (assignableFromClass.isAssignableFrom(f.getType())) {
                    list.add(f);
                }
            }
            if (recursive) {
                list.addAll(getAssignableFromFieldsList(sourceClass.getSuperclass(), assignableFromClass, recursive));
            }
        }
        return list;
    }

    public static Field[] getAllDeclaredFields(Class<?> sourceClass) {
        List<Field> fields = new ArrayList<Field>(16);
        // doWithFields also visits fields of superclasses.
        doWithFields(sourceClass, new FieldCallback() {
            public void doWith(Field field) {
                fields.add(field);
            }
        });
        return fields.toArray(new Field[fields.size()]);
    }

    public static <T> List<T> getDeclaredConstants(Class<?> sourceClass, Class<T> constantClass) {
        List<T> constantValues = new ArrayList<T>();
        for (Field field : getAllDeclaredFields(sourceClass)) {
            int mod = field.getModifiers();
            // Only public static final fields are taken, and a null constantClass accepts any
            // type. Superclass constants are included because getAllDeclaredFields walks them.
            if (Modifier.isStatic(mod) && Modifier.isPublic(mod) && Modifier.isFinal(mod) && (constantClass == null || constantClass.isAssignableFrom(field.getType()))) try {
                constantValues.add((T) field.get(null));
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return constantValues;
    }

    /**
     * A field qualifies if its type is assignable to fieldClass, if it is a Collection with such a
     * class among its type arguments, or if it is an array of one. With fieldClass Foo, fields
     * Foo, List<Foo> and Foo[] all match. Superclasses are always searched.
     */
    public static <K> List<Field> getDeclaredGenericFields(Class sourceClass, Class<K> fieldClass) {
        if (sourceClass != null && !sourceClass.isPrimitive() && sourceClass != Object.class) {
            List<Field> list = new ArrayList<Field>();
            for (Field f : sourceClass.getDeclaredFields()) {
                Class cl = f.getType();
                if (fieldClass.isAssignableFrom(cl)) {
                    list.add(f);
                } else if (Collection.class.isAssignableFrom(cl)) {
                    Type fieldType = f.getGenericType();
                    if (fieldType instanceof ParameterizedType) {
                        ParameterizedType type = (ParameterizedType) fieldType;
                        Type[] typeArguments = type.getActualTypeArguments();
                        for (Type typeArgument : typeArguments) {
                            // Wildcards and type variables, as in List<? extends Foo> or List<T>,
                            // are not Class instances and are skipped.
                            if (!(typeArgument instanceof Class)) continue;
                            Class typeArgClass = (Class) typeArgument;
                            if (fieldClass.isAssignableFrom(typeArgClass)) {
                                list.add(f);
                                // Stops after the first matching argument so the field is added
                                // only once.
                                break;
                            }
                        }
                    }
                } else if (cl.isArray()) {
                    if (fieldClass.isAssignableFrom(cl.getComponentType())) {
                        list.add(f);
                    }
                }
            }
            list.addAll(getDeclaredGenericFields(sourceClass.getSuperclass(), fieldClass));
            return list;
        } else return Collections.emptyList();
    }

    /**
     * Same matching as getDeclaredGenericFields, but collects the matched classes: the field's own
     * type, the collection's type argument or the array's component type. The set removes
     * duplicates across fields and superclasses.
     */
    public static <K> Set<Class<K>> getDeclaredGenericClasses(Class sourceClass, Class<K> fieldClass) {
        if (sourceClass != null && !sourceClass.isPrimitive() && sourceClass != Object.class) {
            Set<Class<K>> list = new HashSet<Class<K>>();
            for (Field f : sourceClass.getDeclaredFields()) {
                Class cl = f.getType();
                if (fieldClass.isAssignableFrom(cl)) {
                    list.add(cl);
                } else if (Collection.class.isAssignableFrom(cl)) {
                    Type fieldType = f.getGenericType();
                    if (fieldType instanceof ParameterizedType) {
                        ParameterizedType type = (ParameterizedType) fieldType;
                        Type[] typeArguments = type.getActualTypeArguments();
                        for (Type typeArgument : typeArguments) {
                            if (!(typeArgument instanceof Class)) continue;
                            Class typeArgClass = (Class) typeArgument;
                            if (fieldClass.isAssignableFrom(typeArgClass)) {
                                list.add(typeArgClass);
                                break;
                            }
                        }
                    }
                } else if (cl.isArray()) {
                    if (fieldClass.isAssignableFrom(cl.getComponentType())) {
                        list.add(cl.getComponentType());
                    }
                }
            }
            list.addAll(getDeclaredGenericClasses(sourceClass.getSuperclass(), fieldClass));
            return list;
        } else return Collections.emptySet();
    }

    public static <T> T createNewInstance(Class<T> clazz, Object... constructorArguments) throws InstantiationException, InvocationTargetException, IllegalAccessException, NoSuchMethodException {
        if (constructorArguments.length != 0) {
            List<Class<?>> parameterTypes = new ArrayList<Class<?>>(constructorArguments.length);
            for (Object arg : constructorArguments) {
                // A null argument has no class, so Void.class marks it and getConstructorToUse
                // accepts any parameter type at that position.
                parameterTypes.add((arg != null) ? arg.getClass() : Void.class);
            }
            // Example: arguments (5, "a") give types [Integer, String], which match a constructor
            // (int, String) because ClassUtils.isAssignable accepts a wrapper for its primitive.
            return getConstructorToUse(clazz, parameterTypes.toArray(new Class<?>[parameterTypes.size()])).newInstance(constructorArguments);
        } else return clazz.newInstance();
    }

    /**
     * Returns the first declared constructor, including non-public ones, whose parameter count
     * matches and whose every parameter accepts the given type. Declared constructors come in no
     * fixed order, so when several match, which one is chosen is not defined.
     */
    public static <T> Constructor<T> getConstructorToUse(Class<T> clazz, Class<?>... parameterTypes) throws NoSuchMethodException {
        for (Constructor<?> constructor : clazz.getDeclaredConstructors()) {
            Class<?>[] constructorTypes = constructor.getParameterTypes();
            if (constructorTypes.length == parameterTypes.length) {
                boolean match = true;
                for (int i = 0; match && i < constructorTypes.length; i++) {
                    match = (parameterTypes[i] == Void.class) || ClassUtils.isAssignable(constructorTypes[i], parameterTypes[i]);
                }
                if (match) //noinspection unchecked
                    return (Constructor<T>) constructor;
            }
        }
        throw new NoSuchMethodException(String.format("Constructor with parameters types '%s' in class '%s' not found", StringUtils.arrayToDelimitedString(parameterTypes, ","), clazz.getName()));
    }

}
