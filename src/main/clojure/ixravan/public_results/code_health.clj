;; Reads the packaged Code Health summary and computes a metric's direction over a series.
(ns ixravan.public-results.code-health
  (:require [ixravan.analysis.paths :as paths]
            [ixravan.util.json :as json]))

(defn read-code-health-summary
  "The packaged Code Health summary of the analysis, if present."
  [{:keys [analysis-path-fn]}]
  ;; analysis-path-fn turns a result file name into its path.
  (json/read-when-exists (analysis-path-fn paths/public-code-health-summary-json)))

;; Changes within plus or minus 0.05 count as stable.
(def ^:private steady-band 0.05)

(defn metric-trend
  "How the metric moved from the first point of the series that has it to the last one:
  {:direction \"improving\"|\"declining\"|\"stable\" :change}, or nil with fewer than two points."
  [series metric]
  ;; Non-numeric and missing values are skipped, so the first and last numeric points are compared.
  (let [values (filter number? (map metric series))]
    (when (< 1 (count values))
      ;; Rounded to two decimals. For example, 7.20 to 7.31 gives 0.11, which is improving, and
      ;; 7.20 to 7.24 gives 0.04, which is stable.
      (let [change (/ (Math/round (* 100.0 (- (last values) (first values)))) 100.0)]
        {:direction (cond (< steady-band change) "improving"
                          (< change (- steady-band)) "declining"
                          :else "stable")
         :change change}))))
