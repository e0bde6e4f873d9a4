;; Turns MCP event rows from events-db into safeguard insight summaries and paginated outcome lists
;; for a single user, an account (organization) or a project. Each public handler resolves a
;; database spec and, where it scopes by principal, the authenticated user. It then fetches events
;; through run-query and hands them to mcp-events->insights, which filters the five safeguard event
;; types and folds them into uplift, degradation, usage and optional installation counts. Outcome
;; handlers instead page in the database and map each row through mcp-event->outcome before
;; paginated-result shapes the response. Every "now" and thirty-day cutoff here reads the dynamic
;; *clock*, so binding it fixes all dates computed in these functions.
(ns ^{:doc "MCP safeguards insights and outcomes."} ixravan.features.api-reborn.safeguards.mcp
  (:require [clojure.string :as str]
            [ixravan.features.api.core :as api-core]
            [ixravan.features.api-reborn.safeguards.mcp-period :as mcp-period]
            [ixravan.features.api-reborn.safeguards.mcp-user-cohorts :as user-cohorts]
            [ixravan.features.components.auth :as auth]
            [ixravan.features.components.seat-info :as seat-info]
            [ixravan.features.event-tracking.events-db :as events-db])
  (:import [java.time Clock Instant LocalDate ZoneOffset]
           [java.time.chrono ChronoLocalDate]))

;; Event types in events-db are stored with an "mcp-" prefix
(def ^:private mcp-event-prefix "mcp-")

;; Default clock for deterministic time-based calculations
(def ^:dynamic *clock* (Clock/systemUTC))

;; These query functions are used when the system map has no override under the ::queries key. A
;; replacement must accept the same arguments as the events-db function it stands in for, because
;; run-query applies it unchanged.
(def ^:private default-queries
  {:safeguard-events-paged events-db/get-safeguard-events-paged
   :user-refs-paged events-db/get-user-refs-paged-by-type-prefix
   :events events-db/get-events-by-type-prefix
   :user-page-metadata events-db/get-user-page-metadata
   :count-active-users events-db/count-active-distinct-users-by-type-prefix
   :events-for-users events-db/get-events-by-type-prefix-for-users
   :count-users events-db/count-distinct-users-by-type-prefix
   :events-by-user events-db/get-events-by-type-prefix-and-user
   :events-by-project events-db/get-events-by-type-prefix-and-project
   :events-by-account events-db/get-events-by-type-prefix-and-account})

;; Dispatches a named query and prefers the function at [::queries query-key] in the system map
;; over default-queries. A key absent from both leaves nil to apply, which throws.
(defn- run-query [system query-key & args]
  (apply (get-in system [::queries query-key] (get default-queries query-key)) args))

;; These are the full stored event types, prefix included. The set is also passed as :event-types
;; to the paged outcome queries, so the database filter and the in-memory filter agree.
(def ^:private safeguard-event-types
  #{"mcp-pre-commit-code-health-safeguard"
    "mcp-code-health-score"
    "mcp-code-health-review"
    "mcp-code-health-auto-refactor"
    "mcp-analyze-change-set"})

(defn- safeguard-event?
  [{event-type :event_type}]
  ;; The event type is compared exactly as stored, so a type without the "mcp-" prefix never
  ;; matches.
  (contains? safeguard-event-types event-type))

;; Safeguard events that contain file-level review scores.
(defn- review-event?
  [{event-data :event_data :as event}]
  ;; Both a score and a file hash are required, because the uplift and degradation stats group
  ;; review history by file-hash and compare scores over time.
  (and (safeguard-event? event)
       (some? (:score event-data))
       (some? (:file-hash event-data))))

(defn- ->double
  [x]
  ;; Strings go through parse-double, which yields nil for unparseable text, so the keep calls that
  ;; use this drop bad scores. Any other type also becomes nil.
  (cond
    (number? x) (double x)
    (string? x) (parse-double x)
    :else nil))

;; Computes uplift stats for a single file's review history.
(defn- file-uplift-stat
  [events]
  ;; Scores are ordered oldest first, and unparseable scores are skipped. Example: scores 6, 4, 7,
  ;; 8 give min 4, last 8, uplift 8 - 4 = 4, and two uplift transitions, (4,7) and (7,8).
  (let [scores (->> events
                    (sort-by :created_at)
                    (keep (comp ->double :score :event_data)))]
    {:min-score (when (seq scores) (apply min scores))
     :last-score (last scores)
     :uplift (when (seq scores)
               ;; Uplift is the last score minus the minimum over the whole history. It is
               ;; therefore never negative, and it is 0 when the last score is the lowest.
               (- (last scores) (apply min scores)))
     :uplift-transitions (->> (partition 2 1 scores)
                              ;; Counts each consecutive pair where the later score is strictly
                              ;; higher; equal scores and drops do not count.
                              (filter (fn [[prev next]]
                                        (< prev next)))
                              count)}))

(defn- average
  [xs]
  ;; Returns nil for an empty collection instead of dividing by zero. The 0.0 seed makes the result
  ;; a double even for integer inputs.
  (when (seq xs)
    (/ (reduce + 0.0 xs) (count xs))))

(defn- uplift-percents
  [uplifted-stats]
  ;; Files whose minimum score is zero or missing are skipped to avoid dividing by zero. Example:
  ;; min 4 with uplift 4 gives 100.0 percent.
  (for [{:keys [min-score uplift]} uplifted-stats
        :when (and min-score (pos? min-score))]
    (* 100.0 (/ uplift min-score))))

;; Computes number of uplifts (score improvements over time) and average uplift percentage.
;; Based on forward-only uplift transitions between consecutive scores for the same file.
(defn- compute-uplift-stats
  [review-events]
  ;; Produces one stat map per distinct file hash. Every review event carrying that hash joins the
  ;; same history, whoever sent it.
  (let [file-stats (->> review-events
                        (group-by (comp :file-hash :event_data))
                        (keep (fn [[file-hash events]]
                                (when file-hash
                                  (file-uplift-stat events)))))
        uplifted (filter (fn [{:keys [uplift]}]
                           ;; Only files that ended above their minimum feed the two averages, so
                           ;; both averages are nil when no file improved. Total uplifts, by
                           ;; contrast, sum transitions over all files.
                           (pos? uplift))
                         file-stats)
        uplifts (map :uplift uplifted)
        uplift-percentages (uplift-percents uplifted)]
    {:total-uplifts (reduce + 0 (map :uplift-transitions file-stats))
     :average-uplift-score (average uplifts)
     :average-uplift-percent (average uplift-percentages)}))

(defn- compute-usage-stats
  [events]
  {:most-used-tools
   ;; Tool names are the event types with the first "mcp-" removed, so "mcp-code-health-score" is
   ;; reported as "code-health-score".
   (let [tools (keep :event_type events)
         tools (map (fn [e] (str/replace-first e mcp-event-prefix "")) tools)
         tool-count (frequencies tools)]
     (->> tool-count
          (filter (fn [[_ cnt]] (pos? cnt)))
          ;; Orders by count descending, then tool name ascending for ties. For example,
          ;; analyze-change-set 3, code-health-score 3 and code-health-review 1 come out in that
          ;; order.
          (sort-by (juxt (comp - second) first))
          (map (fn [[tool count]]
                 {:tool tool :count count}))
          vec))})

;; For a single file's review history, returns the score drop and % drop between
;; the first two review scores (oldest first). Returns nil if there are fewer
;; than two comparable scores or the second score is not lower than the first.
(defn- degradation-first-two-scores
  [events]
  ;; Only the first two parseable scores by created_at matter, so later drops in the same file's
  ;; history are not counted.
  (let [scores (->> events
                    (sort-by :created_at)
                    (keep (comp ->double :score :event_data))
                    (take 2))]
    (when (= 2 (count scores))
      (let [[initial final] scores]
        ;; Example: an initial score of 8 followed by 6 gives a drop of 2 and 25.0 percent. The
        ;; percent stays nil when the initial score is not positive.
        (when (< final initial)
          (let [drop (- initial final)]
            {:score drop
             :percent (when (pos? initial)
                        (* 100.0 (/ drop initial)))}))))))

;; Event types whose verdicts count towards prevented degradations.
(def ^:private verdict-degradation-event-types
  #{"mcp-pre-commit-code-health-safeguard"
    "mcp-analyze-change-set"})

;; Coerces numeric or string event data to an int; unparseable values become 0.
(defn- ->int
  [x]
  ;; Numbers are truncated by int, so 1.9 becomes 1. Strings such as "2.0" fail Integer/parseInt
  ;; and count as 0.
  (cond
    (number? x) (int x)
    (string? x) (try (Integer/parseInt x) (catch Exception _ 0))
    :else 0))

;; A verdict event prevents a degradation when its verdicts flagged at least one
;; degraded result.
(defn- prevented-by-verdict?
  [{event-type :event_type
    event-data :event_data}]
  ;; Only the pre-commit safeguard and change-set analysis types are checked. A missing :verdicts
  ;; or :degraded value coerces to 0 and does not count.
  (and (contains? verdict-degradation-event-types event-type)
       (pos? (->int (get-in event-data [:verdicts :degraded])))))

;; Counts degradations prevented via the safeguards: files whose first two review
;; scores dropped plus verdict events that flagged a degradation.
(defn- compute-degradation-stats
  [review-events safeguard-events]
  ;; Review degradations and verdict degradations are counted separately and then added. A single
  ;; event can therefore feed both a file's first-two-score comparison and the verdict count.
  (let [degradations (->> review-events
                          (group-by (comp :file-hash :event_data))
                          (keep (fn [[file-hash events]]
                                  (when file-hash
                                    (degradation-first-two-scores events)))))
        prevented-from-reviews (count degradations)
        prevented-from-verdicts (count (filter prevented-by-verdict? safeguard-events))]
    {:count (+ prevented-from-reviews prevented-from-verdicts)}))

(defn- event-instance-id
  [{event-data :event_data}]
  ;; Accepts both the kebab-case and snake_case spelling of the instance id key, preferring
  ;; kebab-case when both are present.
  (or (:instance-id event-data)
      (:instance_id event-data)))

(defn- event-version
  [{event-data :event_data}]
  ;; Returns nil when no version is set, which makes the version accumulators skip the event. Only
  ;; the first "MCP-" prefix is removed.
  (when-let [version (:version event-data)]
    (str/replace-first version "MCP-" "")))

(defn- active-installation?
  [event cutoff-date]
  ;; An event whose created_at cannot be converted gives nil, which is falsy, so it never counts as
  ;; active.
  (when-let [event-date (mcp-period/created-at->local-date (:created_at event))]
    ;; An event dated on the cutoff itself counts as active, because only dates strictly before the
    ;; cutoff are rejected.
    (not (.isBefore ^LocalDate event-date ^ChronoLocalDate cutoff-date))))

;; Transients are used to build the sets quickly. The outer map stays persistent, and each updater
;; stores back the value returned by conj! or assoc!, because transient operations may return a new
;; object. Each transient must be made persistent exactly once, in finalize-installation-stats.
(defn- empty-installation-stats-acc []
  {:instance-ids (transient #{})
   :active-instance-ids (transient #{})
   :version->instance-ids (transient {})
   :version->active-instance-ids (transient {})})

(defn- add-instance-id
  [acc instance-id]
  (update acc :instance-ids conj! instance-id))

(defn- add-active-instance-id
  [acc event cutoff-date instance-id]
  (if (active-installation? event cutoff-date)
    (update acc :active-instance-ids conj! instance-id)
    acc))

(defn- add-version-install
  [acc event instance-id]
  (if-let [version (event-version event)]
    ;; The per-version value is a plain persistent set; only the outer version map is transient.
    (let [version->instance-ids (:version->instance-ids acc)]
      (assoc acc :version->instance-ids
             (assoc! version->instance-ids version
                     (conj (get version->instance-ids version #{}) instance-id))))
    acc))

(defn- add-active-version-install
  [acc event cutoff-date instance-id]
  ;; The and short-circuits on an inactive event, so the version is read only for active events.
  (if-let [version (and (active-installation? event cutoff-date)
                        (event-version event))]
    (let [m (:version->active-instance-ids acc)]
      (assoc acc :version->active-instance-ids
             (assoc! m version (conj (get m version #{}) instance-id))))
    acc))

(defn- update-installation-stats-acc
  [acc event cutoff-date]
  ;; Events without any instance id are ignored by all four counters.
  (if-let [instance-id (event-instance-id event)]
    ;; The four steps can run in any order, because each one touches a different key of the
    ;; accumulator.
    (-> acc
        (add-instance-id instance-id)
        (add-active-instance-id event cutoff-date instance-id)
        (add-version-install event instance-id)
        (add-active-version-install event cutoff-date instance-id))
    acc))

(defn- finalize-installation-stats
  [{:keys [instance-ids
           active-instance-ids
           version->instance-ids
           version->active-instance-ids]}]
  ;; Ends the transient phase, so the accumulator must not be updated after this.
  (let [instance-ids (persistent! instance-ids)
        active-instance-ids (persistent! active-instance-ids)
        version->instance-ids (persistent! version->instance-ids)
        version->active-instance-ids (persistent! version->active-instance-ids)
        versions (->> version->instance-ids
                      ;; Lists every version seen on any event, so a version with only old installs
                      ;; still appears, with zero active installs.
                      (map (fn [[version _]]
                             {:version version
                              :number-of-active-installs (count (get version->active-instance-ids version #{}))}))
                      ;; Sorts by active installs descending, then by version as a string. Ties are
                      ;; therefore ordered lexically, putting "1.10" before "1.9".
                      (sort-by (juxt (comp - :number-of-active-installs) :version))
                      vec)]
    {:number-of-installations (count instance-ids)
     :number-of-active-installations (count active-instance-ids)
     :versions versions}))

;; Counts total installations and active installations (instances that sent MCP events in the last 30 days).
;; Uses the event's created_at as a proxy for last-seen.
(defn- compute-installation-stats
  [events]
  ;; The cutoff is today minus 30 days in the clock's zone, which is UTC by default.
  (let [cutoff-date (.minusDays (LocalDate/now *clock*) 30)]
    (finalize-installation-stats
     (reduce (fn [acc event]
               (update-installation-stats-acc acc event cutoff-date))
             (empty-installation-stats-acc)
             events))))

;; Maps MCP-prefixed events to the insights output.
;; opts:
;; - :include-installation-stats?   include installation and version stats (default false)
(defn- mcp-events->insights
  ;; The two-arity form leaves installation stats out. The summary is returned as a sorted map, so
  ;; its keys come out in keyword order.
  ([events meta-info]
   (mcp-events->insights events meta-info {}))
  ([events meta-info {:keys [include-installation-stats?] :or {include-installation-stats? false}}]
   ;; Review events are a subset of safeguard events. Check counts, usage and installation stats
   ;; use all safeguard events, while uplift uses only review events. Degradations use review
   ;; events plus flagged verdict events.
   (let [safeguard-events (filter safeguard-event? events)
         review-events (filter review-event? events)
         ;; Compute uplift stats from review events with file hashes
         uplift-stats (compute-uplift-stats review-events)
         degradation-count (:count (compute-degradation-stats review-events safeguard-events))
         base {:number-of-safeguard-checks (count safeguard-events)
               :number-of-uplifts (:total-uplifts uplift-stats)
               :number-of-degradations-prevented degradation-count}
         usage (compute-usage-stats safeguard-events)
         installation (when include-installation-stats?
                        ;; Installation stats come only from safeguard events, so other MCP events
                        ;; do not register installs.
                        (compute-installation-stats safeguard-events))
         summary-map (merge base usage installation)]
     {:meta meta-info
      :summary (into (sorted-map) summary-map)})))

;; These are handed to mcp-period/add-dashboard. The summary function builds insights with empty
;; metadata and without installation stats, and the predicate is the same safeguard filter used
;; here.
(def ^:private period-dependencies
  {:summary-fn (fn [events] (:summary (mcp-events->insights events {})))
   :safeguard-event? safeguard-event?})

;; This wrapper makes every dashboard call use the same period-dependencies.
(defn- add-period-dashboard [insights events period-options]
  (mcp-period/add-dashboard insights events period-options period-dependencies))

(defn- mcp-event->outcome
  [{event-type :event_type
    event-data :event_data
    created-at :created_at
    user-identity :user_identity}]
  ;; Score, categories and category-count are lifted out of the properties. Score and categories
  ;; reappear as top-level keys only when truthy, and category-count is dropped.
  (let [score (:score event-data)
        categories (:categories event-data)
        ;; Strip "mcp-" prefix from event-type
        normalized-event-type (str/replace-first event-type mcp-event-prefix "")
        props (dissoc event-data :score :categories :category-count)
        ;; Strip "MCP-" prefix from version
        event-properties (cond-> props
                           ;; The version prefix is stripped only when the version is a string;
                           ;; other values pass through unchanged.
                           (string? (:version event-data))
                           (update :version #(str/replace-first % "MCP-" "")))]
    ;; The user-identity key is left out for events without an identity rather than set to nil.
    (cond-> {:event-type normalized-event-type
             :timestamp created-at
             :event-properties event-properties}
      score (assoc :score score)
      categories (assoc :categories categories)
      user-identity (assoc :user-identity user-identity))))

(defn- project-event->outcome
  [project-id event]
  ;; For project outcomes, the event's project-matching fields are replaced by the single
  ;; project-id being queried.
  (-> (mcp-event->outcome event)
      (assoc :project-id project-id)
      (update :event-properties dissoc :project-ids :no-project-matching-reason)))

(defn- thirty-days-ago []
  ;; Builds midnight UTC of the date thirty days back in the clock's zone, which is the same date
  ;; used as the active-installation cutoff. It is returned as a java.sql.Timestamp for the
  ;; database count queries.
  (-> (LocalDate/now *clock*)
      (.minusDays 30)
      (.atStartOfDay ZoneOffset/UTC)
      (.toInstant)
      (java.sql.Timestamp/from)))

(defn mcp-insights
  [{:keys [ok]} system request]
  ;; api-db-source returns a function that yields the db spec, and that function is called once per
  ;; request.
  (let [db-source-fn (api-core/api-db-source system)
        db-spec (db-source-fn)
        auth-component (api-core/api-auth system)
        user (auth/user auth-component request)
        events (run-query system :events-by-user db-spec mcp-event-prefix user {})]
    ;; Events are scoped to the authenticated user via events-by-user. The reported user identity
    ;; falls back from :identity to :user-id.
    (ok (mcp-events->insights
         events
         {:generated-at (str (Instant/now *clock*))
          :user-identity (or (:identity user) (:user-id user))}
         {:include-installation-stats? true}))))

;; Formats a page of items, or not-found when the page lies outside the available pages.
(defn- paginated-result
  [{:keys [ok not-found]} items total-count {:keys [page page-size list-kw processing-fn extra-map]
                                          :or {extra-map {}}}]
  ;; Items are processed before the range check. Example: 45 items at page-size 20 give ceil(2.25)
  ;; = 3 max pages, so page 4 or page 0 yields not-found.
  (let [processed-items (mapv processing-fn items)
        max-pages (int (Math/ceil (/ total-count page-size)))
        page-out-of-range? (or (<= page 0) (> page max-pages))]
    ;; With zero items any page is accepted, and the response carries an empty list with max-pages
    ;; 0.
    (if (and (pos? total-count) page-out-of-range?)
      (not-found (format "There's no data for the given page: %d" page))
      (ok (merge {:page page
                  :max-pages max-pages
                  list-kw processed-items}
                 extra-map)))))

(defn mcp-outcomes
  [response-config system request {:keys [page page-size require-identity]}]
  ;; Paging happens in the database. The whole user map is passed as the query scope, and
  ;; total-count comes from the same query.
  (let [db-source-fn (api-core/api-db-source system)
        db-spec (db-source-fn)
        auth-component (api-core/api-auth system)
        user (auth/user auth-component request)
        {events :events total-count :count} (run-query system :safeguard-events-paged db-spec
                                                       {:event-types safeguard-event-types
                                                        :page page
                                                        :page-size page-size
                                                        :scope user
                                                        :require-identity require-identity})]
    (paginated-result response-config events total-count
                      {:page page
                       :page-size page-size
                       :list-kw :outcomes
                       :processing-fn mcp-event->outcome})))

(defn insights-me
  "User-scoped MCP insights for the authenticated principal."
  [response-config system request]
  (mcp-insights response-config system request))

(defn outcomes-me
  "User-scoped MCP outcomes for the authenticated principal.
   Excludes events with nil user_identity since they cannot be
   reliably attributed to the current user."
  [response-config system request opts]
  ;; Forces require-identity so that events with no user identity are excluded for the caller.
  (mcp-outcomes response-config system request (assoc opts :require-identity true)))

(defn- user-summary
  [events generated-at identity user-id]
  ;; Per-user summaries reuse mcp-events->insights without installation stats, and the identity
  ;; falls back to user-id.
  (let [user-meta {:generated-at generated-at
                   :user-identity (or identity user-id)}]
    (:summary (mcp-events->insights events user-meta))))

;; Users are scoped to the project when a project-id is given, otherwise to the account.
;; With a sort order or a project scope all users are loaded and paged afterwards.
(defn- scoped-users
  [response-config system request {:keys [project-id page page-size sort-by] :as options}]
  ;; The db spec, user and scope are resolved once. The loader closures given to scoped-page
  ;; capture db-spec and scope, so metadata and events are fetched only for the refs it selects.
  (let [db-source-fn (api-core/api-db-source system)
        db-spec (db-source-fn)
        auth-component (api-core/api-auth system)
        user (auth/user auth-component request)
        account-id (:account-id user)
        scope (if project-id {:project-id project-id} {:account-id account-id})
        user-info-provider (api-core/api-user-info system)
        generated-at (str (Instant/now *clock*))
        {:keys [candidates prepare-users add-name]} (user-cohorts/user-name-context
                                                     (api-core/api-active-authors-source system)
                                                     user-info-provider
                                                     request
                                                     options)
        project-scope? (some? project-id)
        load-all-users? (or sort-by project-scope?)
        version-fn (partial user-cohorts/user-version event-version)
        {users :users event-user-count :count}
        ;; When all users are needed, the query asks for page 1 with Integer/MAX_VALUE rows, so one
        ;; call returns every user ref and scoped-page does the paging. Otherwise the database
        ;; returns just the requested page.
        (run-query system :user-refs-paged db-spec
                   (merge scope {:type-prefix mcp-event-prefix
                                 :page (if load-all-users? 1 page)
                                 :page-size (if load-all-users? Integer/MAX_VALUE page-size)}))
        event-users (user-cohorts/order-event-users (prepare-users users) project-scope? options version-fn)
        users-resolved (mapv #(user-cohorts/resolve-identity user-info-provider %) event-users)
        {user-insights :users total-count :total-count cohorts :cohorts}
        ;; scoped-page receives today's date from *clock* along with the loaders. The total-count
        ;; it returns drives the final page check in paginated-result.
        (user-cohorts/scoped-page users-resolved
                                  candidates
                                  (assoc options :today (LocalDate/now *clock*))
                                  {:generated-at generated-at
                                   :event-user-count event-user-count
                                   :event-users event-users
                                   :event-version event-version
                                   :user-summary user-summary
                                   :load-metadata (fn [refs window]
                                                    (run-query system :user-page-metadata db-spec
                                                               mcp-event-prefix refs (merge scope window)))
                                   :load-events (fn [refs]
                                                  (run-query system :events-for-users db-spec
                                                             mcp-event-prefix refs scope))})]
    ;; The total count is exposed only for project scope, and cohorts only when scoped-page returns
    ;; them. add-name is applied to each user on the page.
    (paginated-result response-config user-insights total-count
                      {:page page
                       :page-size page-size
                       :list-kw :users
                       :processing-fn add-name
                       :extra-map (cond-> {:meta {:generated-at generated-at}}
                                    project-id (assoc :total-count total-count)
                                    cohorts (assoc :cohorts cohorts))})))

(defn org-users
  "Organization-scoped MCP user insights."
  [response-config system request page-options]
  ;; Shares its handler with project-users; the presence of :project-id in the options selects
  ;; project or account scope.
  (scoped-users response-config system request page-options))

(defn project-users
  "Project-scoped MCP user insights independent of the sender's account."
  [response-config system request options]
  (scoped-users response-config system request options))

(defn insights-org
  "Organization-scoped MCP insights.
   In cloud, scope by account-id.
   In single-tenant/on-prem (no account-id on token), scope to all MCP events.
   Includes adoption metrics when seat/user info is available."
  ;; The three-argument form uses no period options.
  ([response-config system request]
   (insights-org response-config system request {}))
  ([{:keys [ok]} system request period-options]
   (let [db-source-fn (api-core/api-db-source system)
         db-spec (db-source-fn)
         auth-component (api-core/api-auth system)
         user (auth/user auth-component request)
         account-id (:account-id user)
         seat-info-provider (api-core/api-seat-info system)
         events (if account-id
                  ;; Without an account id on the token, all MCP events are read, and the user
                  ;; counts below receive a nil account-id.
                  (run-query system :events-by-account db-spec mcp-event-prefix account-id)
                  (run-query system :events db-spec mcp-event-prefix {}))
         meta-info {:generated-at (str (Instant/now *clock*))}
         {:keys [paid-seats total-users]} (seat-info/seat-info seat-info-provider user)
         number-of-users (run-query system :count-users db-spec
                                    {:type-prefix mcp-event-prefix :account-id account-id})
         number-of-active-users (run-query system :count-active-users db-spec
                                           {:type-prefix mcp-event-prefix
                                            :account-id account-id
                                            :since (thirty-days-ago)})
         base-counts {:number-of-users number-of-users
                      :number-of-active-users number-of-active-users}
         with-seats (if (and paid-seats (pos? paid-seats))
                      ;; Paid seats are reported only when positive.
                      (assoc base-counts :number-of-paid-seats paid-seats)
                      base-counts)
         adoption-stats (if (and total-users (pos? total-users))
                          (assoc with-seats :adoption-percentage
                                 ;; Adoption is distinct MCP users over total users as a percent,
                                 ;; capped at 100. For example, 15 of 60 gives 25.0, and 30 of 20
                                 ;; gives 100.0.
                                 (min (* (/ (double number-of-users) (double total-users)) 100.0) 100.0))
                          with-seats)]
     (ok (add-period-dashboard
          ;; Adoption figures are merged after the insights are built, and merging into the sorted
          ;; summary keeps its keyword ordering.
          (-> (mcp-events->insights events meta-info {:include-installation-stats? true})
              (update :summary merge adoption-stats))
          events
          period-options)))))

(defn insights-project
  "Project-scoped MCP insights independent of the sender's account."
  ([response-config system request project-id]
   (insights-project response-config system request project-id {}))
  ([{:keys [ok]} system request project-id period-options]
   ;; No authenticated user is read here; the scope comes only from the project id, which is passed
   ;; both positionally and in the scope map.
   (let [db-source-fn (api-core/api-db-source system)
         db-spec (db-source-fn)
         query-scope {:project-id project-id}
         events (run-query system :events-by-project db-spec mcp-event-prefix
                          project-id query-scope)
         number-of-users (run-query system :count-users db-spec
                                    (assoc query-scope :type-prefix mcp-event-prefix))
         number-of-active-users (run-query system :count-active-users db-spec
                                           (assoc query-scope
                                                  :type-prefix mcp-event-prefix
                                                  :since (thirty-days-ago)))
         insights (mcp-events->insights events {:project-id project-id
                                                 :generated-at (str (Instant/now *clock*))}
                                         {:include-installation-stats? true})]
     (ok (add-period-dashboard
          (update insights :summary merge {:number-of-users number-of-users
                                           :number-of-active-users number-of-active-users})
          events
          ;; Adds a developer-details function, built from the active authors source and the user
          ;; info component, to the options passed to the period dashboard.
          (assoc period-options
                 :developer-details-fn
                 (user-cohorts/project-developer-details-fn
                  (api-core/api-active-authors-source system)
                  (api-core/api-user-info system)
                  request
                  project-id)))))))

(defn outcomes-org
  "Organization-scoped MCP outcomes.
   In cloud, scope by account-id.
   In single-tenant/on-prem (no account-id on token), scope to all MCP events."
  [response-config system request {:keys [page page-size]}]
  ;; Follows the same paging path as mcp-outcomes, but the scope is the account, or an empty map
  ;; covering all events when the token has no account id.
  (let [db-source-fn (api-core/api-db-source system)
        db-spec (db-source-fn)
        auth-component (api-core/api-auth system)
        user (auth/user auth-component request)
        account-id (:account-id user)
        scope (if account-id {:account-id account-id} {})
        {events :events total-count :count} (run-query system :safeguard-events-paged db-spec
                                                       {:event-types safeguard-event-types
                                                        :page page
                                                        :page-size page-size
                                                        :scope scope})]
    (paginated-result response-config events total-count
                      {:page page
                       :page-size page-size
                       :list-kw :outcomes
                       :processing-fn mcp-event->outcome})))

(defn outcomes-project
  "Paginated project-scoped MCP outcomes independent of the sender's account."
  [response-config system request {:keys [project-id page page-size]}]
  (let [db-source-fn (api-core/api-db-source system)
        db-spec (db-source-fn)
        scope {:project-id project-id}
        candidates-by-key (user-cohorts/project-candidate-index
                           ;; The candidate index is built once per request and reused to attach
                           ;; author details to every outcome on the page.
                           (api-core/api-active-authors-source system) request project-id)
        {events :events total-count :count}
        (run-query system :safeguard-events-paged db-spec
                   {:event-types safeguard-event-types
                    :page page
                    :page-size page-size
                    :scope scope})]
    (paginated-result response-config events total-count
                      {:page page
                       :page-size page-size
                       :list-kw :outcomes
                       :processing-fn #(merge (project-event->outcome project-id %)
                                              (user-cohorts/event-author-details
                                               candidates-by-key %))})))
