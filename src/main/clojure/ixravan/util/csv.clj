;; Reads a whole CSV file into keyword-keyed maps and converts chosen columns.
(ns ixravan.util.csv
  "CSV result files as maps keyed by their header's names."
  (:require [clojure.data.csv :as data-csv]
            [clojure.java.io :as io]))

(defn slurp-csv [file-name]
  (with-open [reader (io/reader file-name)]
    ;; doall reads every row before with-open closes the reader, and an empty file gives []. A row
    ;; shorter than the header lacks the trailing keys, because zipmap stops at the shorter list.
    (let [[header & rows] (doall (data-csv/read-csv reader))]
      (mapv #(zipmap (map keyword header) %) rows))))

(defn cast-with
  "The rows with the value of each key of casts turned by its fn, where the row holds it."
  [casts rows]
  (map (fn [row]
         (reduce-kv (fn [row k cast] (if (contains? row k) (update row k cast) row)) row casts))
       rows))

;; Text that does not parse gives nil, and long truncates, so "3.7" gives 3.
(defn ->int [x] (if (string? x) (some-> (parse-double x) long) x))

(defn ->double [x] (if (string? x) (parse-double x) x))
