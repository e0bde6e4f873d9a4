;; Formats a count with a word, adding "s" for 0 and negative counts too.
(ns ixravan.util.string)

(defn pluralize
  "The count with the word, plural unless the count is 1: (pluralize 2 \"file\") is \"2 files\"."
  [n word]
  (str n " " word (when-not (= 1 n) "s")))
