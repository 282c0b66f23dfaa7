/*
 * Static wrappers around three Android calls: one creates a SharedMemory named "motor" of the
 * given size and can throw ErrnoException, one builds a DelegateLastClassLoader over a path with a
 * parent loader, and one does nothing.
 */
package com.zaldetec.nativa.motor;

import android.os.SharedMemory;
import android.system.ErrnoException;

import dalvik.system.DelegateLastClassLoader;

public abstract class MotorNativo$$ExternalSyntheticApiModelOutline0 {
    public static SharedMemory m(int size) throws ErrnoException {
        return SharedMemory.create("motor", size);
    }

    public static DelegateLastClassLoader m(String path, ClassLoader classLoader) {
        return new DelegateLastClassLoader(path, classLoader);
    }

    public static void m() {
    }
}
