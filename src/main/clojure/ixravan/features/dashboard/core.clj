;; Reads the file summary CSV of an analysis's result directory and tags each language row with
;; whether Code Health covers it.
(ns ixravan.features.dashboard.core
  (:require [clojure.java.io :as io]
            [ixravan.analysis.paths :as paths]
            [ixravan.util.csv :as csv]))

;; The language column must match one of these exactly, including its case.
(def ^:private supported-languages
  #{"Clojure" "Java" "JavaScript" "TypeScript" "Python" "Go" "C" "C++" "C#" "Kotlin" "Ruby" "Scala" "Swift" "PHP" "Rust"})

(defn file-summary-per-language
  "Files and lines of code per language in the result directory's file summary (language, files,
  code columns), each marked :supported when Code Health covers the language."
  [result-dir]
  (let [file (io/file result-dir paths/file-summary-csv)]
    ;; Gives nil when the summary file is missing, rather than an empty vector.
    (when (.isFile file)
      (mapv (fn [{:keys [language] :as row}] (assoc row :supported (contains? supported-languages language)))
            ;; Only files and code are cast to ints, and every other column stays as read.
            (csv/cast-with {:files csv/->int :code csv/->int} (csv/slurp-csv file))))))
