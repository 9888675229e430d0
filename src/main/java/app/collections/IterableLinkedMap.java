/*
 * Keeps key/value entries in a doubly linked list in insertion order, finds keys by a linear scan,
 * and can be walked forward, backward or from the live head. Every iterator handed out is
 * registered in a weak registry. remove() notifies each registered iterator that is still
 * reachable before it unlinks the node, so each iterator can move its cursor off that node while
 * the node's prev and next links are still intact. Entries cannot be changed: a value is replaced
 * only by removing the key and adding it again.
 */
package app.collections;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A map-like collection that keeps its entries in a doubly-linked list in
 * insertion order and gives direct access to the eldest and the newest entry.
 * Open iterators are notified when an entry is removed.
 */
public class IterableLinkedMap<K, V> implements Iterable<Map.Entry<K, V>>
{
    /**
     * Callback through which remove() tells an open iterator which node is about to be unlinked;
     * the node's prev and next still point at its neighbours during the call.
     */
    interface RemovalListener<K, V>
    {
        void onNodeRemoved(Node<K, V> node);
    }

    /**
     * Walks a fixed, inclusive range from nextNode to lastNode, and the subclass picks the
     * direction through successor() and boundNeighbor(). Because lastNode is captured at creation,
     * entries appended later fall outside the range.
     */
    private abstract static class BaseIterator<K, V> implements Iterator<Map.Entry<K, V>>, RemovalListener<K, V>
    {

        BaseIterator(Node<K, V> nextNode, Node<K, V> lastNode)
        {
            this.lastNode = lastNode;
            this.nextNode = nextNode;
        }

        /**
         * Returns the node that follows nextNode, or null once lastNode is reached.
         */
        private Node<K, V> advance()
        {
            // Stops after handing out the bound; a null bound means removals emptied the range.
            if (nextNode == lastNode || lastNode == null)
            {
                return null;
            }
            return successor(nextNode);
        }

        @Override
        public void onNodeRemoved(Node<K, V> node)
        {
            // The removed node is the only one left in the range, so the iterator becomes
            // exhausted.
            if (lastNode == node && node == nextNode)
            {
                nextNode = null;
                lastNode = null;
            }
            // The bound is pulled back before advancing below so advance() compares against the
            // new bound; e.g. ascending over A,B,C with nextNode B, removing C makes lastNode B,
            // and after next() returns B the walk ends.
            if (lastNode == node)
            {
                lastNode = boundNeighbor(lastNode);
            }
            // Moves off the removed node through its successor, which is still linked at this
            // point; e.g. ascending over A,B,C with nextNode B, removing B makes nextNode C.
            if (nextNode == node)
            {
                nextNode = advance();
            }
        }

        @Override
        public boolean hasNext()
        {
            return nextNode != null;
        }

        @Override
        public Map.Entry<K, V> next()
        {
            // Once the range is exhausted this returns null instead of throwing, so callers check
            // hasNext() first.
            Map.Entry<K, V> result = nextNode;
            nextNode = advance();
            return result;
        }

        /**
         * Last node of the iteration (inclusive).
         */
        Node<K, V> lastNode;

        /**
         * Next entry that will be returned by next().
         */
        Node<K, V> nextNode;

        abstract Node<K, V> boundNeighbor(Node<K, V> node);

        abstract Node<K, V> successor(Node<K, V> node);
    }

    static class Node<K, V> implements Map.Entry<K, V>
    {
        final K key;
        final V value;
        Node<K, V> prev;
        Node<K, V> next;

        Node(K key, V value)
        {
            this.key = key;
            this.value = value;
        }

        /**
         * Equality and hash use only key and value, never the links, and only another Node can be
         * equal.
         */
        @Override
        public boolean equals(Object obj)
        {
            if (obj == this)
            {
                return true;
            }
            if (!(obj instanceof Node))
            {
                return false;
            }
            final Node<K, V> node = (Node<K, V>) obj;
            return key.equals(node.key) && value.equals(node.value);
        }

        @Override
        public K getKey()
        {
            return key;
        }

        @Override
        public V getValue()
        {
            return value;
        }

        @Override
        public int hashCode()
        {
            return key.hashCode() ^ value.hashCode();
        }

        /**
         * Values cannot be replaced in place; remove the key and add it again.
         */
        @Override
        public V setValue(V object)
        {
            throw new UnsupportedOperationException("An entry modification is not supported");
        }

        @Override
        public String toString()
        {
            return key + "=" + value;
        }
    }

    /**
     * Walks the live list rather than a snapshot and reads head only on the first next(), so
     * entries appended after creation are visited. cursor is the node last returned, and atHead
     * stays true until that first call.
     */
    private class HeadIterator implements Iterator<Map.Entry<K, V>>, RemovalListener<K, V>
    {

        private Node<K, V> cursor;
        private boolean atHead = true;

        @Override
        public void onNodeRemoved(Node<K, V> node)
        {
            // When the last returned node goes away, the cursor steps back to its predecessor, so
            // the next call reads predecessor.next, which by then skips the removed node; with no
            // predecessor the walk restarts at the new head.
            if (node == cursor)
            {
                cursor = cursor.prev;
                atHead = cursor == null;
            }
        }

        @Override
        public Map.Entry<K, V> next()
        {
            if (atHead)
            {
                atHead = false;
                cursor = head;
            } else
            {
                cursor = cursor != null ? cursor.next : null;
            }
            return cursor;
        }

        @Override
        public boolean hasNext()
        {
            if (atHead)
            {
                return head != null;
            }
            // cursor.next is read at call time, so a node appended after cursor became the tail
            // still counts.
            return cursor != null && cursor.next != null;
        }
    }

    static class AscendingIterator<K, V> extends BaseIterator<K, V>
    {
        AscendingIterator(Node<K, V> nextNode, Node<K, V> lastNode)
        {
            super(nextNode, lastNode);
        }

        Node<K, V> boundNeighbor(Node<K, V> node)
        {
            return node.prev;
        }

        Node<K, V> successor(Node<K, V> node)
        {
            return node.next;
        }
    }

    private static class DescendingIterator<K, V> extends BaseIterator<K, V>
    {
        DescendingIterator(Node<K, V> nextNode, Node<K, V> lastNode)
        {
            super(nextNode, lastNode);
        }

        Node<K, V> boundNeighbor(Node<K, V> node)
        {
            return node.next;
        }

        Node<K, V> successor(Node<K, V> node)
        {
            return node.prev;
        }
    }

    /**
     * Used as a weak set with unused Boolean values: an iterator the caller drops is collected and
     * stops receiving callbacks, so nothing ever unregisters.
     */
    private WeakHashMap<RemovalListener<K, V>, Boolean> iterators = new WeakHashMap<>();
    private int count = 0;
    Node<K, V> head;
    private Node<K, V> tail;

    public Iterator<Map.Entry<K, V>> descendingIterator()
    {
        DescendingIterator descendingIterator = new DescendingIterator<>(tail, head);
        iterators.put(descendingIterator, false);
        return descendingIterator;
    }

    public Map.Entry<K, V> eldest()
    {
        return head;
    }

    /**
     * Equality depends on order: both maps must hold equal entries in the same sequence, and only
     * another IterableLinkedMap can match. Each call registers an iterator with each of the two
     * maps.
     */
    public boolean equals(Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        if (!(obj instanceof IterableLinkedMap))
        {
            return false;
        }
        final IterableLinkedMap<K, V> map = (IterableLinkedMap<K, V>) obj;
        if (size() != map.size())
        {
            return false;
        }
        final Iterator<Map.Entry<K, V>> iter1 = iterator();
        final Iterator<Map.Entry<K, V>> iter2 = map.iterator();
        while (iter1.hasNext() && iter2.hasNext())
        {
            final Map.Entry<K, V> e1 = iter1.next();
            final Object e2 = iter2.next();
            if ((e1 == null && e2 != null) || (e1 != null && !e1.equals(e2)))
            {
                return false;
            }
        }
        return !(iter1.hasNext() || iter2.hasNext());
    }

    /**
     * Scans from head using the key's equals and returns the first match or null, costing O(n) per
     * lookup.
     */
    protected Node<K, V> findEntry(K k)
    {
        Node<K, V> node = head;
        while (node != null && !node.key.equals(k))
        {
            node = node.next;
        }
        return node;
    }

    public IterableLinkedMap<K, V>.HeadIterator headIterator()
    {
        HeadIterator headIterator = new HeadIterator();
        iterators.put(headIterator, false);
        return headIterator;
    }

    public Map.Entry<K, V> newest()
    {
        return tail;
    }

    /**
     * The sum of entry hashes does not depend on order, so maps that equals() accepts also share a
     * hash.
     */
    public int hashCode()
    {
        int hash = 0;
        final Iterator<Map.Entry<K, V>> iter = this.iterator();
        while (iter.hasNext())
        {
            hash += iter.next().hashCode();
        }
        return hash;
    }

    /**
     * Appends without checking for the key; putIfAbsent() looks it up first. A null tail marks the
     * empty list.
     */
    protected Node<K, V> append(K k, V v)
    {
        Node<K, V> entry = new Node<K, V>(k, v);
        count++;
        if (tail == null)
        {
            head = entry;
            tail = entry;
            return entry;
        }
        tail.next = entry;
        entry.prev = tail;
        tail = entry;
        return entry;
    }

    /**
     * Returns an iterator over the map in insertion order. Entries appended
     * after the iterator was created are not visited.
     */
    @Override
    public Iterator<Map.Entry<K, V>> iterator()
    {
        AscendingIterator ascendingIterator = new AscendingIterator<>(head, tail);
        iterators.put(ascendingIterator, false);
        return ascendingIterator;
    }

    /**
     * An existing entry is left untouched and its value returned; otherwise the pair goes to the
     * tail and null is returned.
     */
    public V putIfAbsent(K key, V value)
    {
        Node<K, V> entry = findEntry(key);
        if( entry != null )
        {
            return entry.value;
        }else
        {
            append(key, value);
            return null;
        }
    }
    
    public V remove(K key)
    {
        Node<K, V> entry = findEntry(key);
        if (entry == null)
        {
            return null;
        }
        count--;
        // Listeners run before the unlinking below because they reposition using entry.prev and
        // entry.next.
        if (!iterators.isEmpty())
        {
            for (RemovalListener listener : iterators.keySet())
            {
                listener.onNodeRemoved(entry);
            }
        }
        final Node<K, V> prev = entry.prev;
        if (prev != null)
        {
            prev.next = entry.next;
        } else
        {
            head = entry.next;
        }
        final Node<K, V> next = entry.next;
        if (next != null)
        {
            next.prev = entry.prev;
        } else
        {
            // No successor means the entry was tail; removing the only entry leaves head and tail
            // null.
            tail = entry.prev;
        }
        entry.next = null;
        entry.prev = null;
        return entry.value;
    }

    public int size()
    {
        return count;
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder();
        sb.append("[");

        final Iterator<Map.Entry<K, V>> iter = this.iterator();
        while (iter.hasNext())
        {
            final Map.Entry<K, V> e = iter.next();
            sb.append(e.toString());
            if (iter.hasNext())
            {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }
}
