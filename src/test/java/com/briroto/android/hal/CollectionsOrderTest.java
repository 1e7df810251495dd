package com.briroto.android.hal;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

public class CollectionsOrderTest {

    private static List<Object> drain(Enumeration e) {
        return Collections.list(e);
    }

    private static List<Object> drain(Iterable it) {
        List<Object> out = new ArrayList<>();
        for (Object o : it) {
            out.add(o);
        }
        return out;
    }

    @Test
    public void linkedListWalksForwardAndBackward() {
        HalLinkedList list = new HalLinkedList();
        list.add("a");
        list.add("b");
        list.addFirst("z");
        assertEquals(List.of("z", "a", "b"), drain(list.elements()));
        assertEquals(List.of("b", "a", "z"), drain(list.reverseElements()));
        assertEquals(List.of("z", "a", "b"), drain(list));
        assertEquals("z", list.getFirst());
        assertEquals("b", list.getLast());
    }

    @Test
    public void iteratorsNeverRemoveAndCopiesAreIndependent() {
        HalVector vector = new HalVector();
        vector.addElement("a");
        vector.addElement("b");
        vector.insertElementAt("c", 1);
        Iterator it = vector.iterator();
        it.next();
        it.remove();
        assertEquals(List.of("a", "c", "b"), drain(vector));
        HalVector copy = (HalVector) vector.clone();
        copy.removeElementAt(0);
        assertEquals(3, vector.length());

        HalLinkedList list = new HalLinkedList();
        list.add("x");
        Iterator li = list.iterator();
        li.next();
        li.remove();
        HalLinkedList listCopy = (HalLinkedList) list.copy();
        listCopy.add("y");
        assertEquals(List.of("x"), drain(list));
    }
}
