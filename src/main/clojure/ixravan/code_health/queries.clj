;; Validates, classifies and reads Code Health scores. valid-score? guards callers such as the
;; outcome estimate before they compute.
(ns ixravan.code-health.queries
  "Code Health scores: from 1 (unhealthy) to 10 (healthy)."
  (:require [ixravan.util.json :as json]))

(defn valid-score? [score]
  ;; number? is checked first, so nil or a string answers false instead of throwing in the
  ;; comparison.
  (and (number? score) (<= 1.0 score 10.0)))

(defn classification-for [score]
  ;; Lower bounds are inclusive: 9.0 is healthy, while 8.99 and 4.0 are problematic and 3.99 is
  ;; unhealthy.
  (cond (>= score 9.0) "healthy"
        (>= score 4.0) "problematic"
        :else "unhealthy"))

(defn parse-with-detailed-markers
  "The files of a hotspot result JSON, each with its :name, its scores :last-year, :last-month and
  :now, and its :markers."
  [file-name]
  (let [content (json/read-when-exists file-name)]
    ;; Accepts both shapes of the JSON: an object whose :files holds the list, or the bare list.
    ;; Any other content passes through unchanged.
    (if (map? content) (:files content) content)))
