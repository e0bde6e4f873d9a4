;; Reads the packaged commit activity statistics.
(ns ixravan.public-results.commit-activity
  (:require [ixravan.analysis.paths :as paths]
            [ixravan.util.json :as json]))

(defn read-commit-activity-statistics
  "The packaged commit activity statistics, with their dated :series, if present."
  [{:keys [analysis-path-fn]}]
  ;; Delegates to json/read-when-exists at the path analysis-path-fn gives.
  (json/read-when-exists (analysis-path-fn paths/public-commit-activity-json)))
