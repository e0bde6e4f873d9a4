;; Loads one analysis's per-file Code Health history from its scores CSV, resolved through the
;; caller's path fn; a missing file gives an empty vector instead of an error.
(ns ixravan.recommendations.code-health-trends
  (:require [clojure.java.io :as io]
            [ixravan.analysis.paths :as paths]
            [ixravan.util.csv :as csv]))

(defn read-files-with-code-health-from
  "The full scan's files with their Code Health a year ago, a month ago and now (:name :last-year
  :last-month :now), from the code health scores CSV; none when it is missing."
  [{:keys [analysis-path-fn]}]
  (let [file-name (analysis-path-fn paths/code-health-scores-csv)]
    (if (.isFile (io/file file-name))
      ;; Only the three score columns become doubles, while :name and any other column stay
      ;; strings; vec realizes the lazy casting.
      (vec (csv/cast-with {:last-year csv/->double :last-month csv/->double :now csv/->double}
                          (csv/slurp-csv file-name)))
      [])))
