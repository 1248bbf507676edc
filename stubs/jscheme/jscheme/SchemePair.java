// Stand-in for the JScheme library's jscheme.SchemePair, which no registry serves: a Scheme list
// as Kawa holds it, with its elements that are lists given as SchemePairs in turn.
package jscheme;

import gnu.kawa.functions.DisplayFormat;
import gnu.lists.LList;
import gnu.lists.Pair;

public class SchemePair {

    private final LList list;

    private SchemePair(LList list) {
        this.list = list;
    }

    static Object wrap(Object value) {
        return value instanceof LList ? new SchemePair((LList) value) : value;
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }

    public int length() {
        return list.size();
    }

    public Object first() {
        return nth(0);
    }

    public Object second() {
        return nth(1);
    }

    public Object third() {
        return nth(2);
    }

    public Object nth(int i) {
        return wrap(list.get(i));
    }

    /** The list after its first element; the empty list at the end. */
    public SchemePair getRest() {
        return new SchemePair((LList) ((Pair) list).getCdr());
    }

    /** The list written as Scheme that reads back the same. */
    @Override
    public String toString() {
        return DisplayFormat.schemeWriteFormat.format(list);
    }
}
