;; Stand-in for the analysis engine's date helpers, which are not part of this tree: ISO dates and
;; date-times to and from strings, through clj-time.
(ns evolutionary-metrics.trends.dates
  (:require [clj-time.format :as tf]))

(def ^:private date-format (tf/formatters :year-month-day))

(defn date->string [date] (tf/unparse date-format date))

(defn date-time->string [date-time] (tf/unparse (tf/formatters :date-time-no-ms) date-time))

(defn string->date [s] (tf/parse date-format s))
