;; Turns analysis artifacts into public code-health alerts, and reads back the file lists behind
;; each alert. Building alerts reads the trend-recommendations JSON and the rising-hotspots JSON
;; through `analysis-path-fn`. It then runs three builders that each return one alert or nil, and
;; keeps the non-nil results in a vector. The detail readers re-read those artifacts and join the
;; triggering items by `:name` against score history and hotspot deltas, keeping the items' order.
;; Every reader returns nil rather than an empty collection when its inputs are missing or yield
;; nothing.
(ns ixravan.public-results.alerts
  (:require [ixravan.analysis.analysis-warning-types :as warning-types]
            [ixravan.analysis.paths :as paths]
            [ixravan.code-health.queries :as health-queries]
            [ixravan.recommendations.code-health-trends :as code-health-trends]
            [ixravan.util.csv :as csv]
            [ixravan.util.json :as json]
            [ixravan.util.string :as u.str]))

(defn- public-alert
  "Removes internal warning metadata and reshapes the alert for the public-results format."
  [{:keys [details-ref prio] :as alert}]
  (-> alert
      ;; Strips the internal keys, including `:details-ref`, and re-adds that value as camelCase
      ;; `:detailsRef` for the public format. The priority stays as metadata for sorting.
      (dissoc :prio :linkable-name :rank :category :details-ref)
      (assoc :detailsRef details-ref)
      (with-meta {:prio prio})))

(defn- count-based-code-health-alert
  "Builds a public alert when `items` is non-empty.

  Several code-health alerts differ only by the warning type, details URL,
  and how the description is phrased. This helper keeps that shape consistent
  while the caller supplies the alert-specific wording."
  [items warning-type details-ref description-fn]
  (let [item-count (count items)]
    ;; An empty or nil collection counts as zero, so no alert is produced rather than one saying "0
    ;; files".
    (when (pos? item-count)
      (public-alert
       ;; The per-call map is merged last, so its description, domain and details-ref override any
       ;; same-named keys in the warning type.
       (merge warning-type
              {:description (description-fn item-count)
               :domain "code-health"
               :details-ref details-ref})))))

(defn- read-code-health-alert-inputs
  "Reads the analysis artifacts that can produce public code-health alerts."
  [analysis-path-fn]
  ;; `some->` yields nil as soon as the path or the read result is nil, so a missing artifact
  ;; leaves both inputs nil instead of throwing.
  (let [trends (some-> (analysis-path-fn paths/code-health-trend-recommendations-json)
                       json/read-when-exists)
        recommendations (:code-health-degradations trends)
        rising-spots (some-> (analysis-path-fn paths/rising-hotspots-code-health-issues-json)
                             json/read-when-exists
                             :markers)]
    {:recommendations recommendations
     :rising-spots rising-spots}))

(defn- code-health-degradation-alert-from
  [{:keys [monthly yearly]}]
  (count-based-code-health-alert
   ;; `concat` does not deduplicate, so a file listed under both monthly and yearly is counted
   ;; twice.
   (concat monthly yearly)
   warning-types/code-health-decline-warning
   "code-health-decline"
   #(str (u.str/pluralize % "file")
         ;; The verb agrees with the count: a count of 1 appends " declines", and any other count
         ;; appends " decline".
         (if (= % 1) " declines" " decline")
         " in Code Health")))

(defn- predict-code-health-degradation-alert-from
  [{:keys [predictions]}]
  ;; The warning type is built inline here rather than taken from `warning-types`.
  (count-based-code-health-alert
   predictions
   {:name "Prediction: Future Code Health Decline"
    :prio 2
    :category "warning"
    :explanation "These files are likely to degrade in code health unless acted upon."}
   "code-health-predicted-decline"
   #(str "Prediction: "
         (u.str/pluralize % "file")
         (if (= % 1) " is" " are")
         " likely to decline in Code Health")))

(defn- rising-code-health-issues-alert-from
  [rising-spots]
  (let [n-degrading (count rising-spots)]
    ;; Both the nil check and the wording depend on this count, e.g. 3 markers produce "3 files are
    ;; climbing on the hotspot ranking, ...".
    (when (pos? n-degrading)
      (public-alert
       (merge {:name "Code Health issues in Rising Hotspots"
               :prio 2
               :category "warning"
               :explanation "These files are seeing a sharp increase in change frequency and already have unhealthy code. That combination often signals a growing hotspot that will become harder and more expensive to change unless it is supervised early."}
              {:description (str (if (== n-degrading 1)
                                   "1 file climbs on the hotspot ranking, and that file is an unhealthy hotspot."
                                   (str n-degrading " files are climbing on the hotspot ranking, and are unhealthy hotspots."))
                                 " Investigate and Supervise to ensure it isn't a growing concern.")
               :domain "code-health"
               :details-ref "rising-hotspots-code-health-issues"})))))

(defn- unordered-code-health-alerts
  "Builds all alert candidates from the available inputs.

  Each builder returns either one alert or nil when that warning type does not
  apply to the current analysis result."
  [{:keys [recommendations rising-spots]}]
  [(some-> recommendations
           code-health-degradation-alert-from)
   ;; Both the actual-decline and the predicted-decline builders read the same recommendations map,
   ;; so one nil input suppresses both alerts.
   (some-> recommendations
           predict-code-health-degradation-alert-from)
   (some-> rising-spots
           rising-code-health-issues-alert-from)])

(defn- code-health-alerts-from
  "Reads relevant analysis results and converts them into sorted public alerts."
  [analysis-path-fn]
  (->> (read-code-health-alert-inputs analysis-path-fn)
       unordered-code-health-alerts
       ;; Drops the builders' nil results, so the vector holds only the alerts that apply.
       (keep identity)
       (sort-by (comp :prio meta))
       vec))

(defn build-alerts
  "Packages public code-health alerts during analysis result generation."
  [{:keys [analysis-path-fn]}]
  (let [alerts (code-health-alerts-from analysis-path-fn)]
    ;; Returns nil when there are no alerts, so callers can skip writing an empty alert payload.
    (when (seq alerts)
      {:alerts alerts})))

(defn read-code-health-alerts
  "Reads the packaged public code-health alerts from disk, if present."
  [{:keys [analysis-path-fn]}]
  (json/read-when-exists (analysis-path-fn paths/public-code-health-alerts-json)))

(defn- alert-details-from
  "Builds ordered alert details from recommendation items and score history.

  `item->details` can attach alert-specific fields such as decline strength."
  [items scored-files item->details]
  ;; Indexes score history by `:name` for the lookups below; if a name appears more than once, the
  ;; last entry wins.
  (let [scored-files-by-name (into {}
                                   (map (juxt :name identity)
                                        scored-files))]
    (mapv (fn [{:keys [name] :as item}]
            ;; A file missing from the score history gets nil for year, month and now, but it still
            ;; keeps its place in the output.
            (let [{:keys [last-year last-month now]} (get scored-files-by-name name)]
              (merge {:name name
                      :year last-year
                      :month last-month
                      :now now}
                     ;; The item-specific map is merged last, so it can add fields and can also
                     ;; override the base keys.
                     (item->details item))))
          items)))

(defn predicted-code-health-alert-details-from
  "Builds predicted-decline alert details from ordered prediction items and score history."
  [prediction-items scored-files]
  ;; Predictions add no extra fields, so only name and the score history are returned.
  (alert-details-from prediction-items scored-files (constantly {})))

(defn- parse-hotspot-delta
  [delta]
  (-> delta
      ;; CSV cells are read as strings, so these numeric columns are converted to integers before
      ;; use.
      (update :revision csv/->int)
      (update :oldrank csv/->int)
      (update :newrank csv/->int)
      (update :rank csv/->int)))

(defn code-health-decline-alert-details-from
  "Builds decline alert details from parsed recommendations and full-scan results.

  The result preserves the order of the degrading files that triggered the warning
  and exposes only the fields needed by the API contract."
  [recommendations full-scan-results]
  (let [degrading-files (concat (:monthly recommendations)
                                (:yearly recommendations))]
    (alert-details-from degrading-files
                        full-scan-results
                        ;; Exposes the item's `:strength` under the public `:delta` key.
                        (fn [{:keys [strength]}]
                          {:delta strength}))))

(defn read-code-health-decline-alert-details
  "Reads the degrading files behind the code-health-decline alert, if present."
  [{:keys [analysis-path-fn]}]
  (let [trends (some-> (analysis-path-fn paths/code-health-trend-recommendations-json)
                       json/read-when-exists)]
    ;; If the trends file or its degradations key is absent, the function returns nil without
    ;; reading the full scan.
    (when-let [recommendations (:code-health-degradations trends)]
      (let [full-scan-results (code-health-trends/read-files-with-code-health-from
                               {:analysis-path-fn analysis-path-fn})
            details (code-health-decline-alert-details-from recommendations full-scan-results)]
        ;; Returns nil instead of an empty vector when there were no degrading items.
        (when (seq details)
          details)))))

(defn read-code-health-predicted-decline-alert-details
  "Reads the predicted future declines behind the code-health-predicted-decline alert, if present."
  [{:keys [analysis-path-fn]}]
  (let [degradations (some-> (analysis-path-fn paths/code-health-trend-recommendations-json)
                             json/read-when-exists
                             :code-health-degradations)]
    ;; `seq` turns an empty predictions collection into nil, so the hotspot file is read only when
    ;; there is something to report.
    (when-let [predictions (some-> degradations :predictions seq)]
      (let [prediction-hotspots (some-> (analysis-path-fn paths/code-health-predictions-hotspots-json)
                                        health-queries/parse-with-detailed-markers
                                        seq)]
        ;; Details require both the predictions and the parsed prediction hotspots; if either is
        ;; missing, the result is nil.
        (when prediction-hotspots
          (let [details (predicted-code-health-alert-details-from predictions prediction-hotspots)]
            (when (seq details)
              details)))))))

(defn rising-hotspots-code-health-alert-details-from
  "Builds rising-hotspot alert details from parsed marker, hotspot-delta, and full-scan data.

  The result preserves the order of the warning markers and enriches each file with its
  code health trend plus the increase in commit frequency that pushed it up the hotspot ranking."
  [markers hotspot-deltas full-scan-results]
  (let [delta-by-name (into {}
                            (map (juxt :name identity)
                                 hotspot-deltas))
        full-scan-by-name (into {}
                                (map (juxt :name identity)
                                     full-scan-results))]
    (mapv (fn [{:keys [name]}]
            ;; The hotspot delta's `:revision` becomes the commit-frequency increase; a file
            ;; missing from the CSV gets nil.
            (let [{:keys [revision]} (get delta-by-name name)
                  {:keys [last-year last-month now]} (get full-scan-by-name name)]
              {:name name
               :year last-year
               :month last-month
               :now now
               :commit-frequency-increase revision}))
          markers)))

(defn read-rising-hotspots-code-health-alert-details
  "Reads the dedicated rising-hotspots warning payload behind the alert, if present."
  [{:keys [analysis-path-fn]}]
  (let [rising (some-> (analysis-path-fn paths/rising-hotspots-code-health-issues-json)
                       json/read-when-exists)]
    (when-let [markers (:markers rising)]
      (let [hotspot-deltas (some-> (analysis-path-fn paths/warning-hotspots-csv)
                                   csv/slurp-csv
                                   ;; `->>` inside `->` passes the parsed rows as the last argument
                                   ;; to `mapv`, so each row's rank and revision columns become
                                   ;; integers.
                                   (->> (mapv parse-hotspot-delta)))
            full-scan-results (code-health-trends/read-files-with-code-health-from
                               {:analysis-path-fn analysis-path-fn})
            details (rising-hotspots-code-health-alert-details-from markers hotspot-deltas full-scan-results)]
        ;; Returns nil rather than an empty vector when the markers list is empty.
        (when (seq details)
          details)))))
