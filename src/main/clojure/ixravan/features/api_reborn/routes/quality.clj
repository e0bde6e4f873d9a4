;; Serves read-only quality endpoints built from the files of a project's latest successful
;; analysis. Most handlers resolve that analysis's result directory once per request. They then
;; read a packaged public result from it and either return it, often paged, sorted or
;; time-filtered, or throw not-found when the reader yields nil. The code health summary also joins
;; team and component entries with unit ids and lines-of-code values from the analytics database.
;; `sub-routes` mounts the project-independent engineering outcomes route and the project-scoped
;; routes, each with its own authorization and camel-case response middleware.
(ns ixravan.features.api-reborn.routes.quality
  (:require [clojure.string :as string]
            [ixravan.analysis.analyses.analyse-create-public-hotspot-recommendations :as hotspot-recommendations]
            [ixravan.analysis.paths :as paths]
            [ixravan.features.analytics.analysis-queries.analytics-db :as analytics-db]
            [ixravan.features.analytics.analysis-queries.core :as analytics-core]
            [ixravan.features.analytics.analysis-queries.read :as analytics-read]
            [ixravan.features.api.auth :as api-auth]
            [ixravan.features.api.core :as api-core]
            [ixravan.features.api-reborn.middleware :as m]
            [ixravan.features.api-reborn.schemas.quality :as s]
            [ixravan.features.api-reborn.routes.utils :refer [ok page path-param query-params sorted-page time-series-page]]
            [ixravan.features.util.api :refer [throw-bad-request throw-not-found] :as api-util]
            [ixravan.features.components.analysis :as analysis]
            [ixravan.features.components.auth :as auth]
            [ixravan.features.dashboard.core :as dashboard]
            [ixravan.code-health.engineering-outcomes :as engineering-outcomes]
            [ixravan.public-results.alerts :as alerts]
            [ixravan.public-results.code-health :as code-health]
            [ixravan.public-results.code-health-review :as code-health-review]
            [ixravan.public-results.commit-activity :as commit-activity]
            [ixravan.public-results.component-inventory :as component-inventory]
            [ixravan.features.api-reborn.routes.pagination :as pagination]
            [ixravan.features.api-reborn.routes.sorting :as sorting]
            [ixravan.features.api-reborn.routes.time-filter :as time-filter]
            [ixravan.util.json :as json]
            [ixravan.features.api-reborn.schemas.query-params :as qp])
  (:import [java.time Instant]))

;; Returns a function from a result file name to its path inside the latest successful analysis of
;; the `:project-id` path parameter. The analysis lookup runs once here, so handlers call this once
;; and reuse the returned function for every file they read.
(defn- latest-analysis-path-fn-from
  [{:keys [system] :as request}]
  (let [project-id (path-param :project-id request)
        api-analyses (api-core/api-analyses system)
        {:keys [id]} (analysis/latest-successful-analysis api-analyses project-id)]
    (analysis/local-analysis-result-path api-analyses project-id id)))

;; Generic handler for endpoints that return a packaged file unchanged; routes partially apply it
;; with a `paths` constant, and the response comes from `api-util/file-when-exists`.
(defn api-result-from
  [file request]
  (api-util/file-when-exists ((latest-analysis-path-fn-from request) file)))

(defn- repo-scoped-file-path-from
  [request]
  ;; Reads the coerced query parameter, so it only sees a value on routes whose `:parameters`
  ;; declare `:path`; both routes that call it do.
  (get-in request [:parameters :query :path]))

(defn- invalid-repo-scoped-file-path-message
  []
  "Path must be a repo-scoped relative file path.")

;; Truthy when the path must be rejected: not a string, blank, absolute, containing a backslash, or
;; having a whole `..` segment after splitting on runs of slashes. For example, "src/../x.clj"
;; splits to ["src" ".." "x.clj"] and is rejected. "src//x.clj" splits to ["src" "x.clj"] and
;; passes, as does "a..b/c", because only an exact `..` segment matches.
(defn- unsafe-repo-scoped-file-path?
  [path]
  ;; `some->` keeps a nil path away from `split`; nil is then rejected by the `string?` check.
  (let [segments (some-> path (string/split #"/+"))]
    (or (not (string? path))
        (string/blank? path)
        (string/starts-with? path "/")
        (string/includes? path "\\")
        (some #{".."} segments))))

;; Validates the path before it is joined with any analysis directory, answering 400 for rejected
;; paths instead of reading files.
(defn- hotspot-recommendations-result
  [request]
  (let [hotspot-path (repo-scoped-file-path-from request)]
    (if (unsafe-repo-scoped-file-path? hotspot-path)
      (throw-bad-request (invalid-repo-scoped-file-path-message))
      (ok (hotspot-recommendations/recommendations-for-file {:analysis-path-fn (latest-analysis-path-fn-from request)}
                                                            hotspot-path)))))

(defn- code-health-review-result
  [request]
  (let [file-path (repo-scoped-file-path-from request)]
    (if (unsafe-repo-scoped-file-path? file-path)
      (throw-bad-request (invalid-repo-scoped-file-path-message))
      ;; A nil review means the analysis has no packaged review for that file, which becomes a 404
      ;; rather than an empty 200.
      (if-let [review (code-health-review/code-health-review-for-file {:analysis-path-fn (latest-analysis-path-fn-from request)}
                                                                      file-path)]
        (ok review)
        (throw-not-found "no data found")))))

;; The statistics map is paged over its `:series` entries, which are ordered and filtered by their
;; `:date` key using the request's time-series query parameters.
(defn- commit-activity-statistics-result
  [request]
  (if-let [statistics (commit-activity/read-commit-activity-statistics {:analysis-path-fn (latest-analysis-path-fn-from request)})]
    (time-series-page statistics :series :date request)
    (throw-not-found "no data found")))

;; Looks the unit up under the caller's account first and, if that finds nothing, repeats the
;; lookup with `:account-id` nil. Returns the unit's id, or nil when neither lookup matches.
(defn- analytical-unit-id
  [lookup-context unit-type unit-name]
  (let [unit (or (analytics-db/get-analytical-unit-by-name-and-type lookup-context unit-type unit-name)
                 (analytics-db/get-analytical-unit-by-name-and-type (assoc lookup-context :account-id nil) unit-type unit-name))]
    (:id unit)))

;; Builds a map from `[unit-type unit-name]` to unit id for every team and component entry in the
;; summary. `keep` drops names with no unit, and duplicate names collapse to one key. For example,
;; teams [{:name "Core"}] with unit id 7 give {[:team "Core"] 7}.
(defn- resolved-analytical-units
  [summary lookup-context]
  (into {}
        (mapcat (fn [[summary-key unit-type]]
                  (keep (fn [unit]
                          (let [unit-name (:name unit)]
                            (when-let [id (analytical-unit-id lookup-context unit-type unit-name)]
                              [[unit-type unit-name] id])))
                        (summary-key summary)))
                [[:teams :team]
                 [:components :component]])))

;; Keeps only `:lines-of-code` observations within the query window ending now and maps each unit
;; id to the value as a long. If a unit has several such observations, `into {}` keeps the last one
;; in the returned sequence.
(defn- lines-of-code-by-unit-id
  [db-spec unit-ids]
  (into {}
        (map (fn [{:keys [analytical-unit-id value]}]
               [analytical-unit-id (long value)])
             (filter #(= :lines-of-code (:metric %))
                     (analytics-read/get-observations-for-analytical-units db-spec
                                                                           unit-ids
                                                                           (analytics-core/query-time-window (Instant/now)))))))

;; Adds `:analyticalUnitId` to each team and component entry whose name resolved, and
;; `:linesOfCode` only when an observation exists for that id. Unresolved entries pass through
;; unchanged. Because `mapv` runs even over a missing key, a summary without `:teams` or
;; `:components` gets an empty vector there.
(defn- assoc-analytical-unit-data
  [summary lookup-context]
  (let [unit-ids (resolved-analytical-units summary lookup-context)
        lines-of-code-by-id (lines-of-code-by-unit-id (:db-spec lookup-context) (vals unit-ids))]
    (reduce (fn [summary [summary-key unit-type]]
              (update summary summary-key
                      (fn [entries]
                        (mapv (fn [entry]
                                (let [unit-name (:name entry)]
                                  (if-let [id (get unit-ids [unit-type unit-name])]
                                    (cond-> (assoc entry :analyticalUnitId id)
                                      (contains? lines-of-code-by-id id)
                                      (assoc :linesOfCode (get lines-of-code-by-id id)))
                                    entry)))
                              entries))))
            summary
            [[:teams :team]
             [:components :component]])))

;; Returns 404 when no summary can be read; otherwise it adds per-language figures and the
;; analytics unit data before responding. The database lookups run only after a summary exists.
(defn- code-health-summary-result
  [{:keys [system] :as request}]
  (let [analysis-path-fn (latest-analysis-path-fn-from request)]
    (if-let [summary (code-health/read-code-health-summary {:analysis-path-fn analysis-path-fn
                                                            :time-now        (org.joda.time.DateTime/now)})]
      ;; Calling the path function with "" yields the result directory itself. Only languages
      ;; flagged `:supported` are kept, renamed to the response's `:name`, `:fileCount` and
      ;; `:linesOfCode` keys.
      (let [languages (->> (dashboard/file-summary-per-language (analysis-path-fn ""))
                           (filter :supported)
                           (mapv (fn [{:keys [language files code]}]
                                   {:name         language
                                    :fileCount    files
                                    :linesOfCode  code})))
            {:keys [account-id]} (auth/user (api-core/api-auth system) request)
            lookup-context {:db-spec    ((api-core/api-analytics-db-source system))
                            :account-id account-id
                            :project-id (path-param :project-id request)}]
        (ok (assoc-analytical-unit-data (assoc summary :languages languages)
                                        lookup-context)))
      (throw-not-found "no data found"))))

;; Each route is a path plus a method map holding the OpenAPI summary, tag, handler and a response
;; schema reference by name.
(def code-health-summary
  ["/code-health"
   {:get {:summary "Returns the current Code Health state, comparison metrics, projection summaries, and Quality Gate impact."
          :tags ["quality"]
          :handler code-health-summary-result
          :responses {200 {:body [:ref "CodeHealthSummary"]}}}}])

;; Served straight from the packaged benchmarks file through `api-result-from`, with no reshaping.
(def code-health-benchmarks
  ["/code-health/benchmarks"
   {:get {:summary "Returns backend-managed thresholds and benchmark values used for interpretation and visualization of Code Health metrics."
          :tags ["quality"]
          :handler (partial api-result-from paths/public-code-health-benchmarks-json)
          :responses {200 {:body [:ref "CodeHealthBenchmarks"]}}}}])

;; Each alert handler below follows the same shape: one `alerts` reader against the latest
;; analysis, with a nil result turned into a 404.
(defn- code-health-alerts-result
  [request]
  (if-let [result (alerts/read-code-health-alerts {:analysis-path-fn (latest-analysis-path-fn-from request)})]
    (ok result)
    (throw-not-found "no data found")))

(def code-health-alerts
  ["/code-health/alerts"
   {:get {:summary "Returns packaged code-health alerts for the latest successful analysis."
          :tags ["quality"]
          :handler code-health-alerts-result
          :responses {200 {:body [:ref "QualityAlerts"]}}}}])

(defn- code-health-decline-alert-details-result
  [request]
  (if-let [result (alerts/read-code-health-decline-alert-details {:analysis-path-fn (latest-analysis-path-fn-from request)})]
    (ok result)
    (throw-not-found "no data found")))

(def code-health-decline-alert-details
  ["/code-health/alerts/code-health-decline"
   {:get {:summary "Returns detailed markers for the Code Health Decline alert."
          :tags ["quality"]
          :handler code-health-decline-alert-details-result
          :responses {200 {:body [:ref "CodeHealthDeclineAlertDetails"]}}}}])

(defn- code-health-predicted-decline-alert-details-result
  [request]
  (if-let [result (alerts/read-code-health-predicted-decline-alert-details {:analysis-path-fn (latest-analysis-path-fn-from request)})]
    (ok result)
    (throw-not-found "no data found")))

(def code-health-predicted-decline-alert-details
  ["/code-health/alerts/code-health-predicted-decline"
   {:get {:summary "Returns files that are predicted to degrade in code health unless acted upon."
          :tags ["quality"]
          :handler code-health-predicted-decline-alert-details-result
          :responses {200 {:body [:ref "CodeHealthPredictedDeclineAlertDetails"]}}}}])

(defn- rising-hotspots-code-health-alert-details-result
  [request]
  (if-let [result (alerts/read-rising-hotspots-code-health-alert-details {:analysis-path-fn (latest-analysis-path-fn-from request)})]
    (ok result)
    (throw-not-found "no data found")))

(def rising-hotspots-code-health-alert-details
  ["/code-health/alerts/rising-hotspots-code-health-issues"
   {:get {:summary "Returns rising hotspot files whose increased commit frequency coincides with unhealthy code."
          :tags ["quality"]
          :handler rising-hotspots-code-health-alert-details-result
          :responses {200 {:body [:ref "RisingHotspotsCodeHealthAlertDetails"]}}}}])

;; Picks the first entry in `:teams` when the type is `:team`, otherwise in `:components`, matching
;; on `:teamName` or `:componentName`. The result keeps the project-level `:projectId`, `:period`
;; and `:metrics` and takes `:series`, `:context` and `:aiReadinessContext` from that entry. An
;; unknown name is a 400 listing the valid names.
(defn- trend-filtered-by
  [trend type name]
  (let [entries (if (= type :team) (:teams trend) (:components trend))
        name-key (if (= type :team) :teamName :componentName)
        entry (first (filter #(= (get % name-key) name) entries))
        available-names (mapv name-key entries)]
    (if entry
      (assoc (select-keys trend [:projectId :period :metrics])
             :series (:series entry)
             :context (:context entry)
             :aiReadinessContext (:aiReadinessContext entry))
      (throw-bad-request
       ;; `clojure.core/name` is spelled out because the `name` parameter shadows the core
       ;; function. For example, type :team, name "X" and teams A and B give "No team found with
       ;; name: X" and "Available teams: A, B".
       (format "No %s found with name: %s" (clojure.core/name type) name)
       (format "Available %ss: %s" (clojure.core/name type) (string/join ", " available-names))))))

;; The order of these steps matters: filtering by time before sorting and paginating makes page
;; sizes and offsets count only series points that remain after the time filter.
(defn- filter-sort-and-paginate-trend
  [trend-map date-key qp]
  (-> trend-map
      (time-filter/filter-by-time :series date-key qp)
      (sorting/sort-by-param :series qp)
      (pagination/paginate :series qp)))

;; The `cond` order decides precedence. A type without a name is a 400 even when no trend file
;; exists, and a missing file is a 404. A name without a type falls to the last branch, which
;; ignores the name and returns the project-wide trend with the team and component breakdowns
;; removed.
(defn- code-health-trend-result
  [request]
  (let [{:keys [type name] :as qp} (query-params request)
        file-path ((latest-analysis-path-fn-from request) paths/public-code-health-trend-json)
        trend (json/read-when-exists file-path)]
    (cond
      (and type (not name))
      (throw-bad-request "name is required when type is specified")
      (not trend)
      (throw-not-found "no data found")
      (and type name)
      (ok (filter-sort-and-paginate-trend (trend-filtered-by trend type name) :date qp))
      :else
      (ok (filter-sort-and-paginate-trend (dissoc trend :teams :components) :date qp)))))

(def code-health-trend
  ["/code-health/trend"
   {:get {:summary "Returns historical Code Health metrics over time."
          :tags ["quality"]
          :parameters {:query s/trend-query-params}
          :handler code-health-trend-result
          :responses {200 {:body [:ref "CodeHealthTrend"]}}}}])

;; Needs no analysis data; it maps the camel-case query parameters to the kebab-case inputs of
;; `engineering-outcomes/estimate`. `:initial-unplanned-work-pct` is only present when the caller
;; sent it.
(defn- engineering-outcomes-result
  [request]
  (let [{:keys [baseline target initialUnplannedWorkPct]} (query-params request)
        inputs (cond-> {:baseline-code-health baseline
                        :target-code-health target}
                 initialUnplannedWorkPct
                 (assoc :initial-unplanned-work-pct initialUnplannedWorkPct))]
    (ok (engineering-outcomes/estimate inputs))))

(def engineering-outcomes-endpoint
  ["/engineering-outcomes"
   {:get {:summary "Returns estimated engineering outcome intervals for a Code Health change."
          :tags ["quality"]
          :parameters {:query s/engineering-outcomes-query-params}
          :handler engineering-outcomes-result
          :responses {200 {:body [:ref "EngineeringOutcomes"]}}}}])

;; `:optional false` makes `path` required, so requests without it fail parameter validation before
;; the handler runs.
(def code-health-review-endpoint
  ["/files/code-health-review"
   {:get {:summary "Returns the packaged Code Health review for a repo-scoped file path."
          :tags ["quality"]
          :parameters {:query [:map
                               [:path {:optional false
                                       :description "Repo-scoped relative file path to retrieve the Code Health review for."}
                                :string]]}
          :handler code-health-review-result
          :responses {200 {:body [:ref "CodeHealthReview"]}}}}])

;; Reads the packaged inventory and returns its `:files` sorted and paged from the request's page
;; parameters; a missing file is a 404.
(defn- file-inventory-result
  [request]
  (let [file-path ((latest-analysis-path-fn-from request) paths/public-hotspot-file-inventory-json)]
    (if-let [inventory (json/read-when-exists file-path)]
      (sorted-page inventory :files request)
      (throw-not-found "no data found"))))

(def file-inventory
  ["/files/inventory"
   {:get {:summary "Returns per-file change frequency, code health, hotspot flag, and uplift target classification."
          :tags ["quality"]
          :parameters {:query qp/query-page-params}
          :handler file-inventory-result
          :responses {200 {:body [:ref "HotspotFileInventory"]}}}}])

;; Paged with sorting like the file inventory, but over the `:components` entries from the
;; component inventory reader.
(defn- component-inventory-result
  [request]
  (if-let [inventory (component-inventory/read-component-inventory {:analysis-path-fn (latest-analysis-path-fn-from request)})]
    (sorted-page inventory :components request)
    (throw-not-found "no data found")))

(def component-inventory
  ["/components/inventory"
   {:get {:summary "Returns per-component change frequency, code health, knowledge, and counts of hotspots, uplift targets, and off-boarding risks, plus a summary of files that match no component."
          :tags ["quality"]
          :parameters {:query qp/query-page-params}
          :handler component-inventory-result
          :responses {200 {:body [:ref "ComponentInventory"]}}}}])

;; Uses `page` without sorting, and its route accepts only pagination parameters, so folders keep
;; the order stored in the file.
(defn- folder-inventory-result
  [request]
  (let [file-path ((latest-analysis-path-fn-from request) paths/public-folder-inventory-json)]
    (if-let [inventory (json/read-when-exists file-path)]
      (page inventory :folders request)
      (throw-not-found "no data found"))))

(def folder-inventory
  ["/folders/inventory"
   {:get {:summary "Returns all folder nodes in breadth-first order, each with path and optional parentPath."
          :tags ["quality"]
          :parameters {:query qp/query-pagination-params}
          :handler folder-inventory-result
          :responses {200 {:body [:ref "FolderInventory"]}}}}])

(def commit-activity-statistics
  ["/commit-activity"
   {:get {:summary "Returns commit activity and lines-affected time series, with metric interpretations broken down by team and component."
          :tags ["quality"]
          :parameters {:query qp/query-time-series-params}
          :handler commit-activity-statistics-result
          :responses {200 {:body [:ref "CommitActivityStatistics"]}}}}])

;; Takes `path` as a plain string; the handler's path check, not the schema, rejects unsafe values.
(def hotspot-recommendations
  ["/hotspots/recommendations"
   {:get {:summary "Returns packaged hotspot recommendations for a repo-scoped file path."
          :tags ["quality"]
          :parameters {:query [:map [:path :string]]}
          :handler hotspot-recommendations-result
          :responses {200 {:body [:ref "HotspotRecommendationsResult"]}}}}])

;; The `/quality` route requires the read permission in some form, with no project involved. The
;; project routes authorize against the `{project-id}` path parameter, coerced to an int, and the
;; inner group adds `wrap-validate-project-has-analysis` to every quality endpoint that reads
;; analysis files.
(def sub-routes
  [["/quality" {:middleware [(api-auth/->wrap-authorize-some "api.analysis.results.read")
                             m/wrap-camel-response]}
    engineering-outcomes-endpoint]
   ["/projects/{project-id}"
    {:middleware [(m/->wrap-authorize-project "api.analysis.results.read")
                  m/wrap-camel-response]
     :parameters {:path {:project-id :int}}}
    ["/quality"
     ["" {:middleware [m/wrap-validate-project-has-analysis]}
      code-health-alerts
      code-health-decline-alert-details
      code-health-predicted-decline-alert-details
      rising-hotspots-code-health-alert-details
      code-health-benchmarks
      code-health-summary
      code-health-trend
      code-health-review-endpoint
      file-inventory
      component-inventory
      folder-inventory
      hotspot-recommendations
      commit-activity-statistics]]]])
