;; Parses the year-month keys of the trend buckets into clj-time dates.
(ns ixravan.delta.statistics.trends
  "Monthly delta trend buckets, keyed by a year-month such as \"2026-2\"."
  (:require [clj-time.core :as t]))

(defn yy-mm->date
  "The first day of the year-month \"yyyy-M\", or nil when it does not parse."
  [yy-mm]
  ;; str lets non-string keys reach the regex. A month of 13 matches the pattern, but date-time
  ;; rejects it, and the catch turns that into nil.
  (when-let [[_ year month] (re-matches #"(\d{4})-(\d{1,2})" (str yy-mm))]
    (try (t/date-time (parse-long year) (parse-long month) 1)
         (catch Exception _ nil))))
