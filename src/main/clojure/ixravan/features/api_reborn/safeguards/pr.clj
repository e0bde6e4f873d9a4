;; Serves project-scoped PR safeguard data read from a project's latest successful analysis,
;; through two endpoints and a CSV export. `insights` reads the monthly delta-trend JSON, keeps the
;; months that overlap the requested range, sums their summaries and classifies the totals and each
;; month. `outcomes` reads the per-PR statistics JSON, drops PRs without authors, keeps PRs whose
;; analysis date falls in the range, and reshapes each one into a paginated list. Both endpoints
;; default to the month ending now. The CSV export reads the same per-PR file with no date filter,
;; and every path derives fixed findings as detected minus ignored minus suppressed.
(ns ^{:doc "Project-scoped PR safeguards insights and outcomes."} ixravan.features.api-reborn.safeguards.pr
  (:require [clojure.string :as str]
            [ixravan.features.api.core :as api-core]
            [ixravan.features.components.analysis :as analysis]
            [ixravan.util.date :as date-utils]
            [ixravan.analysis.paths :as paths]
            [ixravan.util.json :as json]
            [ixravan.delta.statistics.trends :as trends]
            [clj-time.core :as t]
            [evolutionary-metrics.trends.dates :as dates]))

;; ============================================================================
;; Insights
;; ============================================================================

(defn- trend-in-date-range?
  "Returns true when the monthly trend bucket overlaps the [from-date, to-date] range.
   Trends are stored at month granularity (e.g. '2026-2'), so we include a month
   if any part of it falls within the requested range."
  [{:keys [date]} from-date to-date]
  ;; A trend with no `:date`, or one whose month can't be parsed, yields nil, so the filter in
  ;; `insights-from-analysis` drops it.
  (when date
    (when-let [trend-month-start (trends/yy-mm->date date)]
      (let [trend-month-end (t/last-day-of-the-month trend-month-start)]
        ;; Both bounds are non-strict, so a month is kept when its last day equals from-date or its
        ;; first day equals to-date.
        (and (not (t/after? trend-month-start to-date))
             (not (t/before? trend-month-end from-date)))))))

;; Missing counts default to 0. A trend with no negative findings is `:no-issues` even if it has
;; ignored findings. Otherwise it is `:stable` when nothing was ignored and `:degrading` when
;; something was. For example, 5 negative and 2 ignored gives `:degrading` with net-change 2.
(defn- interpret-trend
  [{:keys [total-negative-findings total-ignored-findings]
    :or {total-negative-findings 0
         total-ignored-findings 0}}]
  (let [status (cond
                 (zero? total-negative-findings) :no-issues
                 (zero? total-ignored-findings)  :stable
                 :else                           :degrading)]
    {:net-change total-ignored-findings
     :status status}))

(defn- summarize-trends
  [trends]
  ;; Each field is summed over the months' `:summary` maps, and a missing field counts as 0. An
  ;; empty trend list therefore sums to all zeros, which `interpret-trend` reads as `:no-issues`.
  (let [summaries (map :summary trends)
        sum-field (fn [field] (reduce + 0 (map #(get % field 0) summaries)))]
    {:total-delta-analyses (sum-field :total-delta-analyses)
     :total-detected-violations (sum-field :total-detected-violations)
     :total-detected-violations-fixed (sum-field :total-detected-violations-fixed)
     :total-violations-ignored (sum-field :total-violations-ignored)
     :total-negative-findings (sum-field :total-negative-findings)
     :total-ignored-findings (sum-field :total-ignored-findings)
     :total-suppressed-findings (sum-field :total-suppressed-findings)}))

(defn- pr-trends->insights
  [trends meta-info]
  ;; The overall interpretation is computed from the summed totals, not from the monthly statuses.
  ;; For example, 10 detected, 3 ignored and 2 suppressed gives 5 fixed.
  (let [summary (summarize-trends trends)
        interpretation (interpret-trend summary)
        detected (:total-negative-findings summary)
        ignored (:total-ignored-findings summary)
        suppressed (:total-suppressed-findings summary)
        ;; findings-fixed = detected findings that were neither ignored nor suppressed
        fixed (- detected ignored suppressed)]
    {:meta meta-info
     :summary {:total-pr-analyses (:total-delta-analyses summary)
               :findings-detected detected
               :findings-fixed fixed
               :findings-ignored ignored
               :findings-suppressed suppressed}
     :interpretation interpretation
     :monthly-trends (mapv (fn [{:keys [date summary]}]
                             {:month date
                              :statistics summary
                              :interpretation (interpret-trend summary)})
                           trends)}))

;; ============================================================================
;; Outcomes
;; ============================================================================

(defn- pr-stat-to-outcome
  [pr-stat]
  ;; Same fixed-findings arithmetic as the insights summary, but applied to one PR's own counts.
  (let [{:keys [external-review-id last-pr-analysis-date repo authors]
         detected :total-negative-findings
         ignored :ignored-findings
         suppressed :suppressed-findings} pr-stat
        ;; findings-fixed = detected findings that were neither ignored nor suppressed
        fixed (- detected ignored suppressed)]
    {:pr-id external-review-id
     :analysis-date last-pr-analysis-date
     :repository repo
     :authors authors
     :statistics {:findings-detected detected
                  :findings-fixed fixed
                  :findings-ignored ignored
                  :findings-suppressed suppressed}
     :interpretation {:net-change ignored
                      :status (cond
                                ;; Per PR, the middle and last statuses are `:resolved` and
                                ;; `:unresolved`, where trends use `:stable` and `:degrading`. For
                                ;; example, 4 detected and 0 ignored gives `:resolved`.
                                (zero? detected) :no-issues
                                (zero? ignored)  :resolved
                                :else            :unresolved)}}))

(defn- pr-in-date-range?
  [{:keys [last-pr-analysis-date]} from-str to-str]
  ;; A PR without an analysis date yields nil and is excluded.
  (when last-pr-analysis-date
    (try
      ;; Compare just the date part
      (let [pr-date-str (subs last-pr-analysis-date 0 10)]
        ;; The first ten characters are compared as strings against the range strings, with both
        ;; ends inclusive. This matches chronological order when they are yyyy-MM-dd dates.
        (and (>= (compare pr-date-str from-str) 0)
             (<= (compare pr-date-str to-str) 0)))
      ;; A date shorter than ten characters makes `subs` throw, and the catch turns that into
      ;; false, excluding the PR.
      (catch Exception _e false))))

;; Has the same keys as the output of `pr-trends->insights`, so callers see one shape whether or
;; not an analysis exists.
(defn- empty-insights-response
  [meta-info]
  {:meta meta-info
   :summary {:total-pr-analyses 0
             :findings-detected 0
             :findings-fixed 0
             :findings-ignored 0
             :findings-suppressed 0}
   :interpretation {:net-change 0
                    :status :no-issues}
   :monthly-trends []})

(defn- insights-from-analysis
  [{:keys [analysis-component project-id analysis-id from-date to-date meta-info]}]
  ;; `path-fn` resolves a file name inside this analysis's result directory. `(seq data)` turns an
  ;; absent or empty file into an empty vector.
  (let [path-fn (analysis/local-analysis-result-path analysis-component project-id analysis-id)
        trends-file (path-fn paths/delta-trend-results-json)
        data (json/read-when-exists trends-file)
        trends (if (seq data) data [])
        filtered-trends (filter #(trend-in-date-range? % from-date to-date) trends)]
    (pr-trends->insights filtered-trends meta-info)))

(defn insights
  [{:keys [ok]} system {:keys [project-id from to]}]
  ;; `generated-at` is read once, so the default range and the reported timestamp agree. The range
  ;; is kept as strings for `meta` and parsed into dates for the overlap test.
  (let [generated-at (t/now)
        from-date-str (date-utils/get-date-string from (t/minus generated-at (t/months 1)))
        to-date-str (date-utils/get-date-string to generated-at)
        from-date (dates/string->date from-date-str)
        to-date (dates/string->date to-date-str)
        analysis-component (api-core/api-analyses system)
        latest-analysis (analysis/latest-successful-analysis analysis-component project-id)
        meta-info {:project-id project-id
                   :from from-date-str
                   :to to-date-str
                   :generated-at generated-at}]
    ;; The `ok` handler taken from the first argument wraps the result. Without a successful
    ;; analysis, a zero-filled response is returned.
    (ok (if latest-analysis
          (insights-from-analysis
           {:analysis-component analysis-component
            :project-id project-id
            :analysis-id (:id latest-analysis)
            :from-date from-date
            :to-date to-date
            :meta-info (assoc meta-info :analysis-id (:id latest-analysis))})
          (empty-insights-response meta-info)))))

;; ============================================================================
;; Outcomes
;; ============================================================================

(defn- get-pr-stats
  [analysis-component project-id analysis-id]
  ;; Shared by `outcomes` and the CSV export. Entries whose `:authors` is nil or empty are removed
  ;; before any other processing.
  (let [path-fn (analysis/local-analysis-result-path analysis-component project-id analysis-id)
        pr-stats-file (path-fn paths/delta-detailed-pr-statistics-result-json)
        data (json/read-when-exists pr-stats-file)
        pr-stats (if (seq data) data [])]
    ;; Filter out entries with no authors
    (filter #(not-empty (:authors %)) pr-stats)))

(defn- outcomes-from-analysis
  [{:keys [analysis-component project-id analysis-id from-date-str to-date-str]}]
  (let [pr-stats (get-pr-stats analysis-component project-id analysis-id)
        filtered-prs (filter #(pr-in-date-range? % from-date-str to-date-str) pr-stats)]
    (mapv pr-stat-to-outcome filtered-prs)))

(defn outcomes
  [{:keys [paginated-list-result]} system {:keys [project-id from to page page-size]}]
  ;; Unlike `insights`, the range stays as strings, because `pr-in-date-range?` compares strings
  ;; directly.
  (let [from-date-str (date-utils/get-date-string from (t/minus (t/now) (t/months 1)))
        to-date-str   (date-utils/get-date-string to (t/now))
        analysis-component (api-core/api-analyses system)
        latest-analysis (analysis/latest-successful-analysis analysis-component project-id)
        results (if latest-analysis
                  (outcomes-from-analysis
                   {:analysis-component analysis-component
                    :project-id project-id
                    :analysis-id (:id latest-analysis)
                    :from-date-str from-date-str
                    :to-date-str to-date-str})
                  [])]
    ;; The full filtered vector is handed over for paging. `processing-fn` is `identity` because
    ;; each entry is already in outcome shape.
    (paginated-list-result results {:page page
                                    :page-limit page-size
                                    :list-kw :outcomes
                                    :processing-fn identity})))

;; ============================================================================
;; CSV Export
;; ============================================================================

(defn outcome-pr->csv
  [system project-id analysis-id]
  ;; The header order must match the order of the row vectors built below.
  (let [header ["Pull Request"
                "Date"
                "Detected"
                "Fixed"
                "Ignored"
                "Suppressed"
                "Authors"]
        analysis-component (api-core/api-analyses system)
        pr-stats (get-pr-stats analysis-component project-id analysis-id)]
    ;; Returns a lazy sequence of rows with the header first. It covers every PR that has authors,
    ;; with no date range applied.
    (concat [header]
            (map (fn [{:keys [external-review-id last-pr-analysis-date
                              total-negative-findings ignored-findings
                              suppressed-findings authors]}]
                   ;; Same fixed formula as `pr-stat-to-outcome`, applied to the raw fields.
                   (let [fixed (- total-negative-findings ignored-findings suppressed-findings)]
                     [external-review-id
                      last-pr-analysis-date
                      total-negative-findings
                      fixed
                      ignored-findings
                      suppressed-findings
                      ;; Authors are joined with semicolons so the whole list fits in one cell.
                      (str/join ";" authors)]))
                 pr-stats))))
