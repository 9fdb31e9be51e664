/*
 * Stand-in for the maker's utility library, which cannot be had: written from its callers in this project.
 */
package com.telmerex.util;

import java.lang.reflect.Constructor;

/**
 * Creates instances of classes named in the configuration.
 */
public final class ReflectionUtil {

    private ReflectionUtil() {
    }

    /**
     * @param className    the class to instantiate, which must be an expectedType
     * @param expectedType the type the instance must have
     * @param args         the arguments of the public constructor to call
     * @return the new instance
     * @throws TelmerexReflectionException when the class cannot be found, is of another type, has no
     *                                     such constructor or the constructor fails
     */
    public static Object loadClassInstance(String className, Class<?> expectedType, Object[] args) throws TelmerexReflectionException {
        try {
            Class<?> cls = Class.forName(className).asSubclass(expectedType);
            for (Constructor<?> constructor : cls.getConstructors()) {
                if (accepts(constructor.getParameterTypes(), args)) {
                    return constructor.newInstance(args);
                }
            }
            throw new NoSuchMethodException("No public constructor of " + className + " takes " + args.length + " given arguments");
        } catch (Exception e) {
            throw new TelmerexReflectionException("Unable to create an instance of " + className, e);
        }
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null && !types[i].isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
