;; Gives each caller a fresh temporary results tree and a path fn into its analysis directory.
(ns ixravan.analysis-results
  "An analysis result directory made by hand (src/test/resources/analysis) as the latest successful
  analysis of project 1, under a results directory of its own."
  (:require [clojure.java.io :as io]
            [ixravan.test-system :refer [insert!]]))

(defn results-dir!
  "A new results directory holding the hand-made files as analysis 1 of project 1; the analysis is
  put into the database."
  []
  ;; The files are copied by name into <dir>/1/1, the layout that path-fn resolves.
  (let [dir (.toFile (java.nio.file.Files/createTempDirectory "analyses" (make-array java.nio.file.attribute.FileAttribute 0)))
        analysis-dir (io/file dir "1" "1")]
    (.mkdirs analysis-dir)
    (doseq [file (.listFiles (io/file "src/test/resources/analysis"))]
      (io/copy file (io/file analysis-dir (.getName file))))
    ;; The ids 1 and 2 assume the emptied database the fixtures provide. Project 2's failed
    ;; analysis leaves it without successful results.
    (insert! :projects {:account_id 1 :name "shop"} {:account_id 1 :name "billing"})
    (insert! :analyses {:project_id 1 :status "success"} {:project_id 2 :status "failed"})
    (str dir)))

(defn path-fn [results-dir] #(str (io/file results-dir "1" "1" %)))
