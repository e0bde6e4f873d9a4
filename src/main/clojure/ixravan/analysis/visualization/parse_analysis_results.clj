;; Turns social-analysis CSVs into maps keyed by entity, so callers can look up one file or
;; component directly.
(ns ixravan.analysis.visualization.parse-analysis-results
  "Lookups by entity (file path or component) from the social analysis results."
  (:require [ixravan.util.csv :as csv]))

(defn knowledge
  "The main team of each entity, from a CSV with entity, owner and ownership (0-1) columns."
  [file-name]
  ;; Ownership is parsed to a double; owner stays a string. If an entity appears twice, its last
  ;; row wins, because into overwrites earlier keys.
  (into {} (map (fn [{:keys [entity owner ownership]}]
                  [entity {:owner owner :ownership (csv/->double ownership)}]))
        (csv/slurp-csv file-name)))

(defn knowledge-loss
  "The share of each entity's code written by former contributors, from a CSV with entity, loss
  (0-1) and inconclusive (true/false) columns."
  [file-name]
  ;; Loss stays the raw CSV string. Inconclusive is true only for the exact text "true", so "TRUE"
  ;; or an empty cell reads as false.
  (into {} (map (fn [{:keys [entity loss inconclusive]}]
                  [entity {:loss loss :inconclusive (= "true" inconclusive)}]))
        (csv/slurp-csv file-name)))
