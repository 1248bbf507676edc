/*
 * Defines a Kawa module whose single procedure f doubles its argument with Kawa's generic
 * multiply, exposed as a ModuleMethod with selector 1. The constructor registers the module, and
 * apply1 and match1 route selector 1 to f.
 */
import gnu.expr.ModuleBody;
import gnu.expr.ModuleInfo;
import gnu.expr.ModuleMethod;
import gnu.kawa.functions.MultiplyOp;
import gnu.mapping.CallContext;
import gnu.mapping.SimpleSymbol;
import gnu.math.IntNum;

public class schemefile extends ModuleBody implements Runnable
{

    public schemefile()
    {
        ModuleInfo.register(this);
    }

    public static Object f(Object obj)
    {
        // Example: f(3) yields 6.
        return MultiplyOp.$St.apply2(obj, TWO);
    }

    public final void run(CallContext callcontext)
    {
    }

    public int match1(ModuleMethod modulemethod, Object obj, CallContext callcontext)
    {
        switch(modulemethod.selector)
        {
        case 1: // selector of f
            // Storing the argument, procedure and pc of 1 readies the call to f; returning 0
            // reports a match.
            callcontext.value1 = obj;
            callcontext.proc = modulemethod;
            callcontext.pc = 1;
            return 0;
        }
        // Other selectors are left to ModuleBody.
        return super.match1(modulemethod, obj, callcontext);
    }

    public Object apply1(ModuleMethod modulemethod, Object obj)
    {
        switch(modulemethod.selector)
        {
        case 1: // selector of f
            return f(obj);
        }
        return super.apply1(modulemethod, obj);
    }

    public static final schemefile $instance;
    static final SimpleSymbol f_symbol = (SimpleSymbol)(new SimpleSymbol("f")).readResolve();
    public static final ModuleMethod f;
    static final IntNum TWO = IntNum.make(2);

    static 
    {
        $instance = new schemefile();
        // Needs $instance already built, so the order of these two lines matters.
        f = new ModuleMethod($instance, 1, f_symbol, 4097);
    }
}
