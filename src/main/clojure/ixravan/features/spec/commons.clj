;; Shared specs: ids conform as a natural int or a positive-integer string, while names and refs
;; are plain strings.
(ns ixravan.features.spec.commons
  (:require [clojure.spec.alpha :as s]))

;; Rejects "0" and leading zeros such as "007", though integer 0 still passes through nat-int?.
(def INT_PATTERN #"^[1-9]\d*$")

;; Accepts a natural int or a non-empty string holding a positive integer.
(def int-or-string
  (s/or :as-not-empty-string (s/and string? #(not (empty? %)) #(re-matches INT_PATTERN %))
        :as-int nat-int?))

(s/def ::id int-or-string)
(s/def ::name string?)
(s/def ::ref string?)
