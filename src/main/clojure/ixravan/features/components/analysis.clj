;; Reads analysis rows from the main database and locates an analysis's result files on disk. Both
;; fns take the component map and use only its :db-source or :results-dir.
(ns ixravan.features.components.analysis
  "The analyses component: the analyses table of the main database, and the result files of each
  analysis under <:results-dir>/<project-id>/<analysis-id>/."
  (:require [clojure.java.io :as io]
            [clojure.java.jdbc :as jdbc]))

;; db-source is called on every query for a fresh connection spec.
(defn latest-successful-analysis
  "The newest analysis of the project that finished successfully, or nil."
  [{:keys [db-source]} project-id]
  ;; id DESC breaks ties between analyses created at the same instant. LIMIT 1 together with first
  ;; yields nil when there is no success.
  (first (jdbc/query (db-source)
                     ["SELECT id, project_id, status, created_at FROM analyses
                       WHERE project_id = ? AND status = 'success' ORDER BY created_at DESC, id DESC LIMIT 1"
                      project-id]
                     {:identifiers #(.replace ^String % \_ \-)})))

(defn local-analysis-result-path
  "A fn from a result file name to its path in the analysis's result directory."
  [{:keys [results-dir]} project-id analysis-id]
  (fn [file-name]
    ;; Builds the path string without checking that the file exists. The ids are stringified to
    ;; form the directory names.
    (.getPath (io/file results-dir (str project-id) (str analysis-id) file-name))))
