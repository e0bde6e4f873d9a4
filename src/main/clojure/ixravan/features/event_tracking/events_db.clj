;; Builds parameterized SQL over the events table for event lists, pages, distinct-user counts and
;; per-user first and last dates. where turns a scope map into conditions, refs-where narrows to
;; given users, and every user-level query groups by the same user-key expression. All calls take a
;; clojure.java.jdbc db spec.
(ns ixravan.features.event-tracking.events-db
  "Queries over the events table. An event's user is its user id, else its user identity; its
  event_data JSON is answered parsed, with keyword keys."
  (:require [cheshire.core :as json]
            [clojure.java.jdbc :as jdbc]
            [clojure.string :as str]))

(def ^:private event-columns "id, account_id, project_id, user_id, user_identity, event_type, event_data, created_at")

;; The user id as text wins over the identity, and the cohort code's user-key builds the same value
;; in Clojure.
(def ^:private user-key "COALESCE(user_id::text, user_identity)")

(defn- where
  "The SQL conditions and their values for a scope map: any of :type-prefix, :event-types,
  :account-id, :project-id, :user-id, :since, :from and :to (Instants or dates), :require-identity."
  [{:keys [type-prefix event-types account-id project-id user-id since from to require-identity]}]
  ;; Each clause is [sql & values]. The placeholders of all clauses line up with their values in
  ;; clause order.
  (let [clauses (cond-> []
                  type-prefix (conj ["event_type LIKE ?" (str type-prefix "%")])
                  ;; One placeholder per type. An empty event-types is skipped, which is different
                  ;; from matching nothing.
                  (seq event-types) (conj (into [(str "event_type IN (" (str/join "," (repeat (count event-types) "?")) ")")] event-types))
                  account-id (conj ["account_id = ?" account-id])
                  project-id (conj ["project_id = ?" project-id])
                  user-id (conj ["user_id = ?" user-id])
                  since (conj ["created_at >= ?" since])
                  from (conj ["created_at >= ?::date" (str from)])
                  to (conj ["created_at < ?::date" (str to)])
                  require-identity (conj ["user_identity IS NOT NULL"]))]
    ;; The TRUE seed keeps an empty scope valid and lets every clause join with AND. For example,
    ;; {:account-id 3} gives ["TRUE AND account_id = ?" 3].
    (into [(str/join " AND " (cons "TRUE" (map first clauses)))] (mapcat rest clauses))))

(defn- refs-where
  "The condition that an event belongs to one of the user refs ({:user-id :identity})."
  [refs]
  ;; With no refs the query matches nothing, instead of producing an invalid "IN ()".
  (if (empty? refs)
    ["FALSE"]
    (into [(str user-key " IN (" (str/join "," (repeat (count refs) "?")) ")")]
          ;; Each ref is compared as text against the user key, with the user id winning over the
          ;; identity.
          (map #(str (or (:user-id %) (:identity %))) refs))))

(defn- limit-offset
  "The LIMIT and OFFSET values of a 1-based page."
  [page page-size]
  [page-size (* (dec (max page 1)) page-size)])

;; Parses event_data with keyword keys.
(defn- ->event [row] (update row :event_data #(json/parse-string % true)))

;; Without extra the condition is TRUE. The scope values go before the extra values to match the
;; placeholder order, and the oldest events come first.
(defn- events [db-spec scope & [extra]]
  (let [[scope-sql & scope-values] (where scope)
        [extra-sql & extra-values] (or extra ["TRUE"])]
    (mapv ->event (jdbc/query db-spec (into [(str "SELECT " event-columns " FROM events WHERE " scope-sql " AND " extra-sql
                                                   " ORDER BY created_at, id")]
                                            (concat scope-values extra-values))))))

(defn get-events-by-type-prefix [db-spec type-prefix scope]
  (events db-spec (assoc scope :type-prefix type-prefix)))

;; Narrows by the user's account as well as the user id.
(defn get-events-by-type-prefix-and-user [db-spec type-prefix {:keys [user-id account-id]} scope]
  (events db-spec (assoc scope :type-prefix type-prefix :user-id user-id :account-id account-id)))

(defn get-events-by-type-prefix-and-project [db-spec type-prefix project-id scope]
  (events db-spec (assoc scope :type-prefix type-prefix :project-id project-id)))

;; No further scope is applied beyond the prefix and the account.
(defn get-events-by-type-prefix-and-account [db-spec type-prefix account-id]
  (events db-spec {:type-prefix type-prefix :account-id account-id}))

(defn get-events-by-type-prefix-for-users [db-spec type-prefix refs scope]
  (events db-spec (assoc scope :type-prefix type-prefix) (refs-where refs)))

(defn get-safeguard-events-paged
  "One page (1-based) of the scope's events of the given types, newest first, and their count. A
  scope holding a user (with :user-id) narrows to that user's events."
  [db-spec {:keys [event-types page page-size scope require-identity]}]
  ;; Only the account, project and user are taken from the scope. The page query and the count
  ;; share one set of conditions, so the count ignores the LIMIT.
  (let [[sql & values] (where (merge (select-keys scope [:account-id :project-id :user-id])
                                     {:event-types event-types :require-identity require-identity}))]
    {:events (mapv ->event (jdbc/query db-spec (into [(str "SELECT " event-columns " FROM events WHERE " sql
                                                           " ORDER BY created_at DESC, id DESC LIMIT ? OFFSET ?")]
                                                     (concat values (limit-offset page page-size)))))
     :count (:count (first (jdbc/query db-spec (into [(str "SELECT count(*) AS count FROM events WHERE " sql)] values))))}))

(defn count-distinct-users-by-type-prefix [db-spec scope]
  (let [[sql & values] (where scope)]
    ;; count(DISTINCT) skips NULL keys, so events with neither a user id nor an identity are not
    ;; counted.
    (:count (first (jdbc/query db-spec (into [(str "SELECT count(DISTINCT " user-key ") AS count FROM events WHERE " sql)] values))))))

(defn count-active-distinct-users-by-type-prefix
  "The distinct users of the scope with an event since :since."
  [db-spec scope]
  ;; Narrowing to active users relies on the scope holding :since, which where turns into
  ;; created_at >= ?.
  (count-distinct-users-by-type-prefix db-spec scope))

(defn get-user-refs-paged-by-type-prefix
  "One page (1-based) of the scope's distinct event users, as {:user-id :identity}, by their latest
  event first, and their count."
  [db-spec {:keys [page page-size] :as scope}]
  ;; GROUP BY makes one row per user key. max() picks that user's id and identity, and the ties in
  ;; the latest event are broken by the key. NULL keys are excluded, just as the count skips them.
  (let [[sql & values] (where (dissoc scope :page :page-size))]
    {:users (mapv (fn [{:keys [user_id user_identity]}] {:user-id user_id :identity user_identity})
                  (jdbc/query db-spec (into [(str "SELECT max(user_id) AS user_id, max(user_identity) AS user_identity FROM events
                                                   WHERE " sql " AND " user-key " IS NOT NULL GROUP BY " user-key
                                                  " ORDER BY max(created_at) DESC, " user-key " LIMIT ? OFFSET ?")]
                                            (concat values (limit-offset page page-size)))))
     :count (count-distinct-users-by-type-prefix db-spec scope)}))

(defn get-user-page-metadata
  "Per user ref (by user id, else identity): the first and last event dates of the scope's events."
  [db-spec type-prefix refs scope]
  (let [[sql & values] (where (assoc scope :type-prefix type-prefix))
        [refs-sql & ref-values] (refs-where refs)]
    ;; Keys are the text user key. Each timestamp becomes a date string through its JDBC local
    ;; date-time.
    (into {} (map (fn [{:keys [user_key first_event last_event]}]
                    [user_key {:first-event-date (str (.toLocalDate (.toLocalDateTime first_event)))
                               :last-event-date (str (.toLocalDate (.toLocalDateTime last_event)))}]))
          (jdbc/query db-spec (into [(str "SELECT " user-key " AS user_key, min(created_at) AS first_event, max(created_at) AS last_event
                                           FROM events WHERE " sql " AND " refs-sql " GROUP BY " user-key)]
                                    (concat values ref-values))))))
