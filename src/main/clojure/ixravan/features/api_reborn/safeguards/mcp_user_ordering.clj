;; Sorts MCP user records by a field named in the options and returns one page of them. The sort
;; name picks a value extractor and a comparator. Missing values always sort last, and "desc"
;; reverses only the order of present values. Equal values are then ordered by identity and user
;; id.
(ns ixravan.features.api-reborn.safeguards.mcp-user-ordering
  (:require [clojure.string :as str]
            [semver.core :as semver]))

(defn summary-sort? [sort-by]
  (contains? #{"numberOfSafeguardChecks"
               "numberOfUplifts"
               "numberOfDegradationsPrevented"} sort-by))

(defn- sortable-version [version-fn user]
  (let [version (version-fn user)]
    (when (and version (semver/valid? version))
      version)))

;; Nils go last in both directions, because the "desc" negation applies only when both values are
;; present.
(defn- compare-known-values [compare-fn sort-order left right]
  (cond
    (and (nil? left) (nil? right)) 0
    (nil? left) 1
    (nil? right) -1
    :else (let [comparison (compare-fn left right)]
            (if (= "desc" sort-order)
              (- comparison)
              comparison))))

;; Lowercasing makes name, team and status ordering case-insensitive; a missing field stays nil and
;; sorts last.
(defn- sortable-string [field user]
  (some-> (get user field)
          str
          str/lower-case))

;; Prefers the selected period's summary over the top-level one. A missing metric counts as 0
;; rather than nil, so it does not sort last.
(defn- metric-value [field user]
  (let [summary (or (get-in user [:selected-period :summary])
                    (:summary user))]
    (get summary field 0)))

(defn- compare-users
  [{:keys [version-fn sort-by sort-order]} left right]
  ;; An unrecognised sort-by makes case throw IllegalArgumentException.
  (let [[value-fn compare-fn]
        (case sort-by
          "name" [(partial sortable-string :name) compare]
          "commits" [:commits compare]
          "numberOfSafeguardChecks" [(partial metric-value :number-of-safeguard-checks) compare]
          "numberOfDegradationsPrevented" [(partial metric-value :number-of-degradations-prevented) compare]
          "latestMcpVersion" [(partial sortable-version version-fn) semver/compare-strings]
          "team" [(partial sortable-string :team) compare]
          "adoptionStatus" [(partial sortable-string :adoption-status) compare]
          "numberOfUplifts" [(partial metric-value :number-of-uplifts) compare]
          "lastEventDate" [:last-event-date compare])
        comparison (compare-known-values compare-fn sort-order (value-fn left) (value-fn right))]
    (if (zero? comparison)
      ;; Tie-break on identity, then user id, for a stable ordering
      (compare [(or (:identity left) "")
                ;; A missing user id becomes Long/MAX_VALUE, placing it after any real id.
                (or (:user-id left) Long/MAX_VALUE)]
               [(or (:identity right) "")
                (or (:user-id right) Long/MAX_VALUE)])
      comparison)))

(defn order-and-page
  [users {:keys [page page-size sort-by] :as options} version-fn]
  ;; Without sort-by, users come back unsorted and unpaged.
  (if sort-by
    (let [sort-options (assoc options :version-fn version-fn)]
      (->> users
           (sort #(compare-users sort-options %1 %2))
           ;; Pages are 1-based: page 3 with size 10 drops 20 and takes 10.
           (drop (* (dec page) page-size))
           (take page-size)
           vec))
    users))
