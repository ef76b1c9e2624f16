package com.melvivik.testnav;

/**
 * Names a class for the native lock libraries (their setSecurityEnabled takes it as classId), in JNI form.
 */
final class ClassIdentifier {

    private ClassIdentifier() {
    }

    static String identify(Class<?> cls) {
        return cls.getName().replace('.', '/');
    }
}
