// Stand-in for Kawa's gnu.mapping.Procedure: a named procedure that refuses the calls it does not
// define. No registry serves the Kawa version that schemefile.java was compiled against.
package gnu.mapping;

public abstract class Procedure {

    private final Object name;

    protected Procedure(Object name) {
        this.name = name;
    }

    public Object apply1(Object arg) {
        throw new IllegalArgumentException(this + " does not take one argument");
    }

    public Object apply2(Object arg1, Object arg2) {
        throw new IllegalArgumentException(this + " does not take two arguments");
    }

    @Override
    public String toString() {
        return "#<procedure " + name + ">";
    }
}
