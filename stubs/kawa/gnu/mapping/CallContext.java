// Stand-in for Kawa's gnu.mapping.CallContext: the state of one call, filled by a module's match1
// and read by its apply1. No registry serves the Kawa version that schemefile.java was compiled
// against.
package gnu.mapping;

public class CallContext {

    public Object value1;
    public Procedure proc;
    public int pc;
}
