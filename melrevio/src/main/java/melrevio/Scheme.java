package melrevio;

import jscheme.JScheme;

/**
 * The program's Scheme interpreter, shared by the rule panels. It knows set-minus, which
 * RulePanel.getAsetminusB calls to find what a rule adds.
 */
public class Scheme {

    private final JScheme js = new JScheme();

    public Scheme() {
        // (set-minus A B): the elements of A that are not in B (equal?), in A's order.
        js.eval("(define (set-minus a b)"
                + " (cond ((null? a) '())"
                + " ((member (car a) b) (set-minus (cdr a) b))"
                + " (else (cons (car a) (set-minus (cdr a) b)))))");
    }

    /**
     * Every call goes to the same JScheme, so definitions such as set-minus stay visible to later
     * calls.
     */
    public Object eval(String code) {
        return js.eval(code);
    }
}
