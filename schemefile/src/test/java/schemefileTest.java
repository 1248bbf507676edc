/*
 * Checks the compiled schemefile module: f doubles exact integers to an exact IntNum and other
 * numbers to a double; a call through its procedure gives the same value, and a non-number or an
 * unknown selector is refused.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import gnu.expr.ModuleMethod;
import gnu.math.IntNum;
import org.junit.Test;

public class schemefileTest {

    @Test
    public void fDoublesExactAndInexactNumbers() {
        assertEquals(IntNum.make(42), schemefile.f(21));
        assertEquals(5.0, schemefile.f(2.5));
    }

    @Test
    public void procedureCallGoesThroughTheModuleToF() {
        assertEquals(schemefile.f(IntNum.make(21)), schemefile.f.apply1(IntNum.make(21)));
    }

    @Test
    public void nonNumberIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> schemefile.f.apply1("21"));
    }

    @Test
    public void unknownSelectorIsRefused() {
        // 4097 is 1 << 12 | 1, one argument at most and at least; selector 2 is not one of the
        // module's.
        ModuleMethod g = new ModuleMethod(schemefile.$instance, 2, "g", 4097);
        assertThrows(IllegalArgumentException.class, () -> g.apply1(21));
    }
}
