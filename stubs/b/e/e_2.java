// Stand-in for an obfuscated library class (a map keyed by long, like LongSparseArray) that the code
// names b.e.e_2; only the members it calls: c = put, b = get (null when absent), d = size.
package b.e;

import java.util.TreeMap;

public class e_2<E> {
    private final TreeMap<Long, E> map = new TreeMap<>();

    public void c(long key, E value) {
        map.put(key, value);
    }

    public E b(long key) {
        return map.get(key);
    }

    public int d() {
        return map.size();
    }
}
