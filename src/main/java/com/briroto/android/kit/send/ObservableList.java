/*
 * Wraps a List and informs Observable observers after each mutating call that changed the wrapped
 * list. Reads and the iterator, listIterator and subList views go straight to the wrapped list, so
 * edits made through those views change it without notifying anyone. Observers receive a null
 * argument, because notifyObservers is called with none.
 */
package com.briroto.android.kit.send;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Observable;

public class ObservableList extends Observable implements List
{
    /**
     * The backing list is stored as passed, not copied, so any other holder of it can change it
     * without a notification.
     */
    private List list;

    public ObservableList(List list)
    {
        super();
        this.list = list;
    }

    @Override
    public boolean add(Object object)
    {
        boolean modified = list.add(object);
        if (modified)
        {
            // setChanged must come before notifyObservers; without it Observable skips the
            // notification.
            setChanged();
            notifyObservers();
        }
        return modified;
    }

    @Override
    public boolean addAll(Collection collection)
    {
        // Notifies once for the whole collection, not once per element.
        boolean modified = list.addAll(collection);
        if (modified)
        {
            setChanged();
            notifyObservers();
        }
        return modified;
    }

    @Override
    public void clear()
    {
        // An already empty list is left untouched and sends no notification.
        if (!isEmpty())
        {
            list.clear();
            setChanged();
            notifyObservers();
        }
    }

    @Override
    public boolean contains(Object object)
    {
        return list.contains(object);
    }

    @Override
    public boolean containsAll(Collection collection)
    {
        return list.containsAll(collection);
    }

    @Override
    public boolean isEmpty()
    {
        return list.isEmpty();
    }

    @Override
    public Iterator iterator()
    {
        return list.iterator();
    }

    @Override
    public boolean remove(Object object)
    {
        boolean modified = list.remove(object);
        if (modified)
        {
            setChanged();
            notifyObservers();
        }
        return modified;
    }

    @Override
    public boolean removeAll(Collection collection)
    {
        // removeAll and retainAll notify only when the wrapped list reports that it lost at least
        // one element.
        boolean modified = list.removeAll(collection);
        if (modified)
        {
            setChanged();
            notifyObservers();
        }
        return modified;
    }

    @Override
    public boolean retainAll(Collection collection)
    {
        boolean modified = list.retainAll(collection);
        if (modified)
        {
            setChanged();
            notifyObservers();
        }
        return modified;
    }

    @Override
    public int size()
    {
        return list.size();
    }

    @Override
    public Object[] toArray()
    {
        return list.toArray();
    }

    @Override
    public Object[] toArray(Object[] array)
    {
        return list.toArray(array);
    }

    @Override
    public void add(int index, Object object)
    {
        int prevLength = list.size();
        list.add(index, object);
        // A change is detected by growth in size, because this add variant returns nothing.
        if (list.size() > prevLength)
        {
            setChanged();
            notifyObservers();
        }
    }

    @Override
    public boolean addAll(int index, Collection collection)
    {
        boolean modified = list.addAll(index, collection);
        if (modified)
        {
            setChanged();
            notifyObservers();
        }
        return modified;
    }

    @Override
    public Object get(int index)
    {
        return list.get(index);
    }

    @Override
    public int indexOf(Object object)
    {
        return list.indexOf(object);
    }

    @Override
    public int lastIndexOf(Object object)
    {
        return list.lastIndexOf(object);
    }

    @Override
    public ListIterator listIterator()
    {
        return list.listIterator();
    }

    @Override
    public ListIterator listIterator(int index)
    {
        return list.listIterator(index);
    }

    @Override
    public Object remove(int index)
    {
        Object object = list.remove(index);
        // Removing by index always changes the list, whatever the element's value.
        setChanged();
        notifyObservers();
        return object;
    }

    @Override
    public Object set(int index, Object object)
    {
        // Any non-null old or new value triggers a notification, even when an element is replaced
        // by an equal one; for example, set(0, "a") on ["a"] still notifies.
        Object originalObject = list.set(index, object);
        // Replacing a null element with null does not notify.
        if (null != originalObject || null != object)
        {
            setChanged();
            notifyObservers();
        }
        return originalObject;
    }

    @Override
    public List subList(int fromIndex, int toIndex)
    {
        return list.subList(fromIndex, toIndex);
    }
}
