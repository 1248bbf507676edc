; A small rules file for the rule editor.
(define limit 3)

(primitiverule (condition ((node x) (edge x y)))
  (suchthat (< 1 limit))
  (merge x y)
  (let ((z (+ 1 2))))
  (add ((marked y) (edge y x))))

(primitiverule (condition ((node x)))
  (add-nondeterminist ((red x)) ((blue x))))

(primitiverule (condition ((red x) (blue x)))
  (add ((halt))))
