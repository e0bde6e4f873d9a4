;; Looks up one file's hotspot recommendations in an analysis's packaged recommendations JSON,
;; which is keyed by file path, and returns them with that path.
(ns ixravan.analysis.analyses.analyse-create-public-hotspot-recommendations
  (:require [ixravan.analysis.paths :as paths]
            [ixravan.util.json :as json]))

(defn recommendations-for-file
  "The packaged hotspot recommendations of the repo-scoped file; none when the file has none."
  [{:keys [analysis-path-fn]} file-path]
  {:path file-path
   :recommendations (or (get (json/read-when-exists (analysis-path-fn paths/public-hotspot-recommendations-json))
                             ;; The JSON object's keys are read as keywords, so the path is turned
                             ;; into one; a missing JSON file or a missing entry gives an empty
                             ;; vector.
                             (keyword file-path))
                        [])})
