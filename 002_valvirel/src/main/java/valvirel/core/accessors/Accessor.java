package valvirel.core.accessors;

import valvirel.core.utils.MegamorphicMethod;

/**
 * Base of the servlet API accessors: methods are named with '$' for the API package (javax/servlet or jakarta/servlet).
 */
abstract class Accessor {
    final String api;

    Accessor(String api) {
        this.api = api;
    }

    final <V> MegamorphicMethod<V> method(String symbol) {
        return new MegamorphicMethod<V>(symbol.replace("$", api));
    }

    final boolean isInstance(Object object, String type) {
        return object != null && implementsType(object.getClass(), type.replace("$", api).replace('/', '.'));
    }

    private static boolean implementsType(Class<?> clazz, String typeName) {
        for (Class<?> next = clazz; next != null; next = next.getSuperclass()) {
            if (next.getName().equals(typeName)) {
                return true;
            }
            for (Class<?> face : next.getInterfaces()) {
                if (implementsType(face, typeName)) {
                    return true;
                }
            }
        }
        return false;
    }
}
