// Stand-in for the JScheme library's jscheme.JScheme, which no registry serves: evaluates Scheme
// code by handing it on to Kawa, with an environment of its own for each instance.
package jscheme;

public class JScheme {

    private final kawa.standard.Scheme kawa = new kawa.standard.Scheme();

    /** Evaluates the code and returns its value, a list as a SchemePair. */
    public Object eval(String code) {
        try {
            return SchemePair.wrap(kawa.eval(code));
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }
}
