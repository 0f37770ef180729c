/*
 * Collects JasperPrint objects under integer positions in a TreeMap and exposes them as one flat,
 * read-only-by-index list in ascending position order. Prints that share a position keep their
 * insertion order. A separate size counter is kept because one map entry can hold several prints.
 */
package com.melrinia.ibank.print.util;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.sf.jasperreports.engine.JasperPrint;

/**
 * Список печатных форм, упорядоченный по запрошенной позиции. add(index, print) принимает
 * позиции в любом порядке и с пропусками: формы идут в порядке возрастания позиций.
 */
public class SortedPrintList extends AbstractList<JasperPrint> {
    private final TreeMap<Integer, List<JasperPrint>> prints = new TreeMap<>();
    private int size;

    @Override
    public void add(int index, JasperPrint print) {
        prints.computeIfAbsent(index, k -> new ArrayList<>()).add(print);
        size++;
        // Incrementing modCount lets iterators inherited from AbstractList detect changes made
        // during iteration.
        modCount++;
    }

    @Override
    public boolean add(JasperPrint print) {
        // The print goes one past the highest position used so far, so it comes last even after
        // add(5, p). On an empty list it goes to position 0.
        add(prints.isEmpty() ? 0 : prints.lastKey() + 1, print);
        return true;
    }

    @Override
    public JasperPrint get(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
        }
        // The loop walks the positions in order and subtracts each bucket's size. With buckets
        // {0:[a], 3:[b,c]}, index 2 skips a, leaving rest 1, and returns c.
        int rest = index;
        for (Map.Entry<Integer, List<JasperPrint>> entry : prints.entrySet()) {
            if (rest < entry.getValue().size()) {
                return entry.getValue().get(rest);
            }
            rest -= entry.getValue().size();
        }
        throw new IndexOutOfBoundsException("Index: " + index);
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public void clear() {
        prints.clear();
        size = 0;
        modCount++;
    }
}
