;; Narrows the collection under one key of a response map to entries whose date lies within
;; optional inclusive from/to query bounds, and rejects a from later than to as a bad request.
(ns ixravan.features.api-reborn.routes.time-filter
  (:require [ixravan.features.util.api :refer [throw-bad-request]]))

(defn- validate-range! [{:keys [from to]}]
  (when (and from to (pos? (compare from to)))
    (throw-bad-request "from must not be after to")))

(defn- in-range? [d from to]
  ;; A nil bound leaves that side open; an entry lacking date-key yields nil, which compare orders
  ;; before any string, so it fails a from bound but passes a to-only one.
  (and (or (nil? from) (>= (compare d from) 0))
       (or (nil? to) (<= (compare d to) 0))))

(defn filter-by-time
  "Filters the collection at k in response-map to entries whose date-key value
   falls within [from to] (both inclusive, YYYY-MM-DD strings).
   No-ops when neither from nor to is present."
  [response-map k date-key {:keys [from to] :as qp}]
  (validate-range! qp)
  (if (and (nil? from) (nil? to))
    response-map
    ;; filterv returns a vector regardless of the original collection type.
    (update response-map k
            (fn [entries]
              (filterv (fn [entry]
                         (in-range? (get entry date-key) from to))
                       entries)))))
