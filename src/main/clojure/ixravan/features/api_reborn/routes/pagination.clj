;; Slices one collection of a response map by offset and size, with the offset carried as a string
;; token.
(ns ixravan.features.api-reborn.routes.pagination
  "Pages the collection under one key of a response map by the pageSize and pageToken query
  params. The token is the offset of the next page, answered as :nextPageToken while more remain."
  (:require [ixravan.features.util.api :refer [throw-bad-request]]))

(def default-page-size 100)

(defn paginate [m k {:keys [pageSize pageToken]}]
  (let [offset (if pageToken
                 ;; The token must be all digits. Anything else, including a minus sign, answers
                 ;; 400.
                 (or (some-> (re-matches #"\d+" pageToken) parse-long)
                     (throw-bad-request "Invalid pageToken"))
                 0)
        size (or pageSize default-page-size)
        items (get m k)]
    (when-not (pos? size) (throw-bad-request "pageSize must be positive"))
    (cond-> (assoc m k (vec (take size (drop offset items))))
      ;; Worked: 250 items with size 100 and token "200" give items 200-249 and no next token,
      ;; since 300 isn't below 250. Token "100" would give a next token of "200".
      (< (+ offset size) (count items)) (assoc :nextPageToken (str (+ offset size))))))
