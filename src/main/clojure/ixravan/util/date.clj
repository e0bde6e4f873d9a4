;; Validates an optional request date, falling back to a formatted default.
(ns ixravan.util.date
  (:require [evolutionary-metrics.trends.dates :as dates]
            [ixravan.features.util.api :as api-util]))

(defn get-date-string
  "The date string yyyy-MM-dd when given (a bad request when it does not parse), else the date of
  default-date-time."
  [date-string default-date-time]
  (if date-string
    ;; The parse only validates, and the caller's string is returned unchanged.
    (do (try (dates/string->date date-string)
             (catch Exception _ (api-util/throw-bad-request "Invalid date, expected YYYY-MM-DD:" date-string)))
        date-string)
    (dates/date->string default-date-time)))
