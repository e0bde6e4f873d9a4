;; Malli query schemas of the safeguards routes, built from shared private entries. The date,
;; paging, period and sort entries combine into per-route :map schemas, and the project users query
;; adds a cohort filter.
(ns ixravan.features.api-reborn.schemas.safeguards
  "Query params of the safeguards routes.")

(def ^:private from [:from {:optional true :description "First date, YYYY-MM-DD; a month before to by default."} :string])
(def ^:private to [:to {:optional true :description "Last date, YYYY-MM-DD; today by default."} :string])
(def ^:private page [:page {:optional true :description "1-based page, 1 by default."} :int])
(def ^:private page-size [:pageSize {:optional true :description "Items per page, 100 by default."} :int])
;; Only the two strings in the enum pass, so any other period value fails coercion.
(def ^:private period [:period {:optional true :description "Adds the dashboard of weekly or monthly periods."} [:enum "weekly" "monthly"]])
(def ^:private through [:through {:optional true :description "Last date of the periods, YYYY-MM-DD; today by default."} :string])
;; A vector of two entries rather than a schema, so it can be spliced after the paging entries with
;; into.
(def ^:private sort-entries
  [[:sortBy {:optional true} [:enum "name" "commits" "numberOfSafeguardChecks" "numberOfDegradationsPrevented"
                              "latestMcpVersion" "team" "adoptionStatus" "numberOfUplifts" "lastEventDate"]]
   [:sortOrder {:optional true} [:enum "asc" "desc"]]])

(def date-query [:map from to])

(def page-query [:map page page-size])

(def pr-outcomes-query [:map from to page page-size])

(def mcp-insights-query [:map period through])

;; Paging, period and through, followed by sortBy and sortOrder.
(def mcp-users-query (into [:map page page-size period through] sort-entries))

(def mcp-project-users-query
  ;; conj adds the single cohort entry to the end of the users query.
  (conj mcp-users-query [:cohort {:optional true} [:enum "adopted" "not-adopted"]]))
