// Stand-in for Kawa's gnu.kawa.functions.MultiplyOp, the generic * procedure: exact integers give
// an exact IntNum, other numbers a double. No registry serves the Kawa version that
// schemefile.java was compiled against.
package gnu.kawa.functions;

import gnu.mapping.Procedure;
import gnu.math.IntNum;
import java.math.BigInteger;

public class MultiplyOp extends Procedure {

    public static final MultiplyOp $St = new MultiplyOp();

    private MultiplyOp() {
        super("*");
    }

    @Override
    public Object apply2(Object x, Object y) {
        if (!(x instanceof Number)) {
            throw new IllegalArgumentException("*: not a number: " + x);
        }
        if (!(y instanceof Number)) {
            throw new IllegalArgumentException("*: not a number: " + y);
        }
        if (isExact(x) && isExact(y)) {
            return new IntNum(toBigInteger(x).multiply(toBigInteger(y)));
        }
        return ((Number) x).doubleValue() * ((Number) y).doubleValue();
    }

    private static boolean isExact(Object n) {
        // Short and Byte count as inexact here and give a double, while Kawa treats them as exact
        // integers.
        return n instanceof Integer || n instanceof Long || n instanceof BigInteger || n instanceof IntNum;
    }

    private static BigInteger toBigInteger(Object n) {
        if (n instanceof BigInteger) {
            return (BigInteger) n;
        }
        if (n instanceof IntNum) {
            return ((IntNum) n).asBigInteger();
        }
        return BigInteger.valueOf(((Number) n).longValue());
    }
}
