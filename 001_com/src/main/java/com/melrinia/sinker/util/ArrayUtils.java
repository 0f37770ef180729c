/*
 * Returns copies of arrays with one element removed, keeping the array's runtime type.
 */
package com.melrinia.sinker.util;

import java.lang.reflect.Array;

/**
 * Операции над массивами.
 */
public final class ArrayUtils {

    private ArrayUtils() {
    }

    /**
     * @return новый массив того же типа без элемента с индексом index
     * @throws IndexOutOfBoundsException если индекса нет в массиве
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] remove(T[] array, int index) {
        if (index < 0 || index >= array.length) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Length: " + array.length);
        }
        // Building the array from the input's component type keeps a String[] a String[], which a
        // plain Object[] would not.
        T[] result = (T[]) Array.newInstance(array.getClass().getComponentType(), array.length - 1);
        System.arraycopy(array, 0, result, 0, index);
        // For [a,b,c] without index 1: the first copy takes a, and the second copies 3-1-1=1
        // element (c) from index 2 to index 1.
        System.arraycopy(array, index + 1, result, index, array.length - index - 1);
        return result;
    }
}
