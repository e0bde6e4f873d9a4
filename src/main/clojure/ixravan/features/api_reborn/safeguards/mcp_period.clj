;; Computes safeguard usage statistics over fixed-length day windows that end on an inclusive
;; "through" date, with weekly meaning 7 days and monthly meaning 30. A shared context is built
;; once: events are bucketed by period offset (0 is the most recent), and each user's earliest
;; event date is taken from all events. Each period result merges the caller's summary-fn output
;; with active and new user counts. Snapshots add per-developer check statistics filtered by
;; safeguard-event?, and trends list twelve periods oldest first. Dependencies supply summary-fn,
;; safeguard-event? and an optional developer-details-fn.
(ns ixravan.features.api-reborn.safeguards.mcp-period
  "Period snapshots and trends for MCP safeguard insights."
  (:require [clojure.string :as str])
  (:import [java.time Instant LocalDate ZoneOffset]
           java.util.Date))

(def ^:private period-days
  {:weekly 7
   :monthly 30})

;; The last bucket has no :upper, so it is open-ended. Counts below 1 never occur, because each
;; developer entry counts at least one event.
(def ^:private checks-distribution-buckets
  [{:label "1-10" :lower 1 :upper 10}
   {:label "11-50" :lower 11 :upper 50}
   {:label "51-150" :lower 51 :upper 150}
   {:label "151-400" :lower 151 :upper 400}
   {:label "400+" :lower 401}])

;; Dates are taken in UTC. Any other value is stringified and its first 10 characters are parsed as
;; an ISO date; shorter strings make subs throw, which is caught and gives nil.
(defn created-at->local-date ^LocalDate [created-at]
  (cond
    (nil? created-at) nil
    (instance? LocalDate created-at) created-at
    (instance? Instant created-at) (.toLocalDate (.atZone ^Instant created-at ZoneOffset/UTC))
    (instance? Date created-at) (.toLocalDate (.atZone (.toInstant ^Date created-at) ZoneOffset/UTC))
    :else (try
            (LocalDate/parse (subs (str created-at) 0 10))
            (catch Exception _
              nil))))

;; A user_id takes precedence over user_identity. Events with neither return nil and are left out
;; of developer and active-user counts.
(defn- event-user-key [{:keys [user_id user_identity]}]
  (cond
    user_id [:user-id user_id]
    user_identity [:identity user_identity]))

(defn- event-user-label [{:keys [user_id user_identity]}]
  (or user_identity
      (when-not (nil? user_id)
        (str user_id))))

;; The window is half-open: from is included and to is excluded. Events whose date cannot be read
;; give nil and are excluded.
(defn- event-in-window? [from to event]
  (when-let [event-date (created-at->local-date (:created_at event))]
    (and (not (.isBefore ^LocalDate event-date from))
         (.isBefore ^LocalDate event-date to))))

(defn events-in-window [events from to]
  (filterv #(event-in-window? from to %) events))

;; An odd count returns the middle element unchanged. An even count averages the two middle values
;; as a double, e.g. [1 3 5 9] gives (3+5)/2.0 = 4.0. Empty input gives nil.
(defn- median [values]
  (when (seq values)
    (let [sorted-values (vec (sort values))
          midpoint (quot (count sorted-values) 2)]
      (if (odd? (count sorted-values))
        (nth sorted-values midpoint)
        (/ (+ (nth sorted-values (dec midpoint))
              (nth sorted-values midpoint))
           2.0)))))

(defn- in-distribution-bucket? [check-count {:keys [lower upper]}]
  (and (<= lower check-count)
       (or (nil? upper)
           (<= check-count upper))))

;; The display label is passed as :identity, and :user-id is added only when the group was keyed by
;; user_id.
(defn- developer-reference [[key-type value] identity]
  (cond-> {:identity identity}
    (= :user-id key-type) (assoc :user-id value)))

;; The label comes from the event with the greatest :created_at value, compared as stored rather
;; than as parsed dates.
(defn- latest-event-label [events]
  (event-user-label (last (sort-by :created_at events))))

(defn- events->developer-checks [developer-details-fn [user-key events]]
  (when user-key
    (let [label (latest-event-label events)
          developer {:id (str (second user-key))
                     :label label
                     :count (count events)}]
      ;; Details are merged last, so developer-details-fn can override :id, :label or :count.
      (merge developer
             (when developer-details-fn
               (developer-details-fn (developer-reference user-key label)))))))

;; Events without a user key form a nil group, which events->developer-checks drops. Sorting is by
;; count descending, then label ascending, and only the first 9 are kept. With no developers,
;; median, min and max are all 0.
(defn- checks-per-developer [{:keys [safeguard-event? developer-details-fn]} events]
  (let [developers (->> events
                        (filter safeguard-event?)
                        (group-by event-user-key)
                        (keep #(events->developer-checks developer-details-fn %)))
        counts (map :count developers)
        sorted-developers (sort-by (juxt (comp - :count) :label) developers)]
    {:median (or (median counts) 0)
     :range {:min (if (seq counts) (apply min counts) 0)
             :max (if (seq counts) (apply max counts) 0)}
     :distribution (mapv (fn [bucket]
                           {:label (:label bucket)
                            :developers (count (filter #(in-distribution-bucket? % bucket) counts))})
                         checks-distribution-buckets)
     :top-developers (vec (take 9 sorted-developers))}))

;; Spans all events and not just the period's, so a user counts as new only in the period holding
;; their first event ever.
(defn- first-event-date-by-user [events]
  (reduce (fn [first-dates event]
            (if-let [user-key (event-user-key event)]
              (if-let [event-date (created-at->local-date (:created_at event))]
                (update first-dates user-key
                        (fn [first-date]
                          (if (or (nil? first-date)
                                  (.isBefore ^LocalDate event-date first-date))
                            event-date
                            first-date)))
                first-dates)
              first-dates))
          {}
          events))

(defn- number-of-new-users [first-dates from to]
  (->> (vals first-dates)
       (filter (fn [^LocalDate d]
                 (and (not (.isBefore d from))
                      (.isBefore d to))))
       count))

;; Active users count distinct keys among all period events, not only safeguard events. The two
;; counts are merged after summary-fn output and replace any keys of the same name.
(defn- period-summary [{:keys [summary-fn first-dates]} period-events from to]
  (merge (summary-fn period-events)
         {:number-of-active-users (->> period-events
                                       (keep event-user-key)
                                       (into #{})
                                       count)
          :number-of-new-users (number-of-new-users first-dates from to)}))

(defn- period-snapshot [context result period-events]
  (assoc result :checks-per-developer (checks-per-developer context period-events)))

;; For weekly and offset 0, to is through plus one day and from is seven days earlier, so the
;; window covers through and the six days before it. Each offset shifts both ends back by one
;; period.
(defn- period-window [period ^LocalDate through offset]
  (let [days (get period-days period)
        to (.minusDays (.plusDays through 1) (* offset days))]
    [(.minusDays to days) to]))

;; A nil or blank through means the current UTC date; any other value must parse as an ISO date.
(defn selected-period-window [period through]
  (let [period (keyword period)
        through (if (and through (not (str/blank? (str through))))
                  (LocalDate/parse (str through))
                  (LocalDate/now ZoneOffset/UTC))]
    (period-window period through 0)))

(defn selected-period-start [period through]
  (first (selected-period-window period through)))

;; Index of the period (0 = most recent) that the event falls into, or nil
;; when it lies outside the covered range.
(defn- event-period-offset [^LocalDate through days period-count event]
  ;; Age is counted back from through, so it matches period-window: weekly ages 0 to 6 give offset
  ;; 0 and ages 7 to 13 give offset 1. Events after through have a negative age and are dropped.
  (when-let [^LocalDate event-date (created-at->local-date (:created_at event))]
    (let [to-epoch-day (.toEpochDay through)
          age (- to-epoch-day (.toEpochDay event-date))]
      (when (and (<= 0 age)
                 (< age (* days period-count)))
        (quot age days)))))

(defn- period-event-buckets [events period through period-count]
  (let [days (get period-days period)
        empty-buckets (vec (repeatedly period-count
                                       #(transient [])))
        buckets (reduce (fn [buckets event]
                          (if-let [offset (event-period-offset through days period-count event)]
                            ;; The conj! result is stored back with assoc!, because a transient may
                            ;; return a new object that must replace the old one.
                            (assoc! buckets offset (conj! (nth buckets offset) event))
                            buckets))
                        (transient empty-buckets)
                        events)]
    (->> buckets
         persistent!
         (mapv persistent!))))

;; period-count sets the number of buckets; period-result and the snapshots may only use offsets
;; below it. Here through must already be a LocalDate.
(defn- context [events {:keys [period through period-count]} dependencies]
  (assoc dependencies
         :period-events (period-event-buckets events period through period-count)
         :first-dates (first-event-date-by-user events)))

;; :to is reported as the last included day, one day before the exclusive window end.
(defn- period-result [context period through offset]
  (let [[from to] (period-window period through offset)
        period-events (nth (:period-events context) offset)]
    {:from (str from)
     :to (str (.minusDays ^LocalDate to 1))
     :summary (period-summary context period-events from to)}))

;; Buckets only two periods: offset 0 is selected and offset 1 is previous.
(defn insights [events period through dependencies]
  (let [context (context events {:period period
                                 :through through
                                 :period-count 2}
                         dependencies)]
    {:selected-period (period-snapshot context
                                       (period-result context period through 0)
                                       (nth (:period-events context) 0))
     :previous-period (period-snapshot context
                                       (period-result context period through 1)
                                       (nth (:period-events context) 1))}))

;; Uplift and degradation counts are expected in the summary-fn output; they are nil if it lacks
;; them.
(defn- trend-point [{:keys [summary] :as result}]
  (merge (select-keys result [:from :to])
         {:number-of-active-users (:number-of-active-users summary)
          :number-of-uplifts (:number-of-uplifts summary)
          :number-of-degradations-prevented (:number-of-degradations-prevented summary)}))

(defn- period-trends [results]
  (let [points (mapv trend-point results)]
    {:adoption (mapv #(select-keys % [:from :to :number-of-active-users]) points)
     :impact (mapv #(select-keys % [:from :to :number-of-uplifts :number-of-degradations-prevented]) points)}))

(defn trends [events period through dependencies]
  (let [context (context events {:period period
                                 :through through
                                 :period-count 12}
                         dependencies)]
    ;; The range runs from 11 down to 0, so trend points are ordered oldest first.
    (period-trends (mapv #(period-result context period through %)
                         (range 11 -1 -1)))))

;; Results are ordered newest first, so rseq reverses them for oldest-first trends. The first two
;; results are reused for the snapshots.
(defn- dashboard [events period through dependencies]
  (let [context (context events {:period period
                                 :through through
                                 :period-count 12}
                         dependencies)
        results (mapv #(period-result context period through %) (range 12))]
    {:selected-period (period-snapshot context (results 0) (nth (:period-events context) 0))
     :previous-period (period-snapshot context (results 1) (nth (:period-events context) 1))
     :trends (period-trends (rseq results))}))

(defn add-dashboard
  [insights events {:keys [period through] :as options} dependencies]
  ;; A nil or blank period returns insights unchanged. The period must be a keyword or string,
  ;; because name is called on it.
  (if-let [period (when (and period (not (str/blank? (name period))))
                    (keyword period))]
    (let [through (if (and through (not (str/blank? (str through))))
                    (LocalDate/parse (str through))
                    (LocalDate/now ZoneOffset/UTC))
          dependencies (merge dependencies
                              (select-keys options [:developer-details-fn]))]
      ;; :meta records the resolved period name and the through date, including the defaulted
      ;; current UTC date.
      (merge (update insights :meta assoc :period (name period) :through (str through))
             (dashboard events period through dependencies)))
    insights))
