// Stand-in for Kawa's gnu.expr.ModuleMethod: a procedure of a compiled module, reached through the
// module's match1 and apply1 by its selector. No registry serves the Kawa version that
// schemefile.java was compiled against.
package gnu.expr;

import gnu.mapping.CallContext;
import gnu.mapping.Procedure;

public class ModuleMethod extends Procedure {

    public final ModuleBody module;
    public final int selector;

    /** numArgs encodes the arity as Kawa does (maximum << 12 | minimum); calls check it through match1. */
    public ModuleMethod(ModuleBody module, int selector, Object name, int numArgs) {
        super(name);
        // This stub drops numArgs; Kawa's ModuleMethod keeps it.
        this.module = module;
        this.selector = selector;
    }

    @Override
    public Object apply1(Object arg) {
        CallContext ctx = new CallContext();
        if (module.match1(this, arg, ctx) != 0) {
            throw new IllegalArgumentException("call to " + this + ": no match for " + arg);
        }
        return module.apply1(this, ctx.value1);
    }
}
