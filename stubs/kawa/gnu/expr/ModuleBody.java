// Stand-in for Kawa's gnu.expr.ModuleBody, the base class of compiled Scheme modules: only what
// schemefile.java and the calls through its ModuleMethod use. No registry serves the Kawa version
// that schemefile.java was compiled against.
package gnu.expr;

import gnu.mapping.CallContext;

public abstract class ModuleBody implements Runnable {

    public void run() {
        run(new CallContext());
    }

    public void run(CallContext ctx) {
    }

    public int match1(ModuleMethod proc, Object arg, CallContext ctx) {
        // Non-zero: this module has no procedure with that selector.
        return -1;
    }

    public Object apply1(ModuleMethod method, Object arg) {
        throw new IllegalArgumentException("no procedure with selector " + method.selector + " in " + getClass().getName());
    }
}
