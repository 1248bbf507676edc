// Stand-in for Kawa's gnu.mapping.SimpleSymbol: a symbol, one per name once resolved. No registry
// serves the Kawa version that schemefile.java was compiled against.
package gnu.mapping;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class SimpleSymbol {

    private static final ConcurrentMap<String, SimpleSymbol> symbols = new ConcurrentHashMap<>();

    private final String name;

    public SimpleSymbol(String name) {
        this.name = name;
    }

    /** The one symbol of this name. */
    public Object readResolve() {
        return symbols.computeIfAbsent(name, n -> this);
    }

    @Override
    public String toString() {
        return name;
    }
}
