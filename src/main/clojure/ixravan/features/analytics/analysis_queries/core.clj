;; Derives the default time window for queries: a fixed span of days that ends at a given instant.
(ns ixravan.features.analytics.analysis-queries.core
  "The time window of analytics queries."
  (:import (java.time Duration Instant)))

(def default-window-days 90)

;; from is the same instant 90 days earlier. The readers filter with >= from and < to, so the span
;; is half-open.
(defn query-time-window
  "The window of default-window-days that ends at the instant `to`: {:from Instant :to Instant}."
  [^Instant to]
  {:from (.minus to (Duration/ofDays default-window-days)) :to to})
