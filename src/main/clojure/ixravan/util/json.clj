;; Reads an optional JSON result file. A nil name or a missing file gives nil rather than an error.
(ns ixravan.util.json
  (:require [cheshire.core :as json]
            [clojure.java.io :as io]))

(defn read-when-exists
  "The JSON file's content with keyword keys, or nil when there is no such file."
  [file-name]
  (when (and file-name (.isFile (io/file file-name)))
    (json/parse-string (slurp file-name) true)))
