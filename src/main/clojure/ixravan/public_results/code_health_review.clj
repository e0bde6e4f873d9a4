;; Gets one file's packaged Code Health review.
(ns ixravan.public-results.code-health-review
  (:require [ixravan.analysis.paths :as paths]
            [ixravan.util.json :as json]))

(defn code-health-review-for-file
  "The packaged Code Health review of the repo-scoped file, or nil."
  [{:keys [analysis-path-fn]} file-path]
  ;; The whole reviews file is read, and the entry is looked up by the path as a keyword.
  (get (json/read-when-exists (analysis-path-fn paths/public-code-health-reviews-json)) (keyword file-path)))
