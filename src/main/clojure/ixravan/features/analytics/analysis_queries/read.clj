;; Reads units and observations with clojure.java.jdbc, turning snake_case columns into kebab-case
;; keys and the type and metric strings into keywords. The analytics API passes the window reader
;; the ids of units it has already scoped to the caller's account.
(ns ixravan.features.analytics.analysis-queries.read
  "Reads analytical units and their observations from the analytics database. Unit types and
  metrics are answered as keywords."
  (:require [clojure.java.jdbc :as jdbc])
  (:import (java.sql Timestamp)))

(def ^:private kebab {:identifiers #(.replace ^String % \_ \-)})

(defn- ->observation [row]
  ;; Only rows that carry analytical-unit-type get it keywordised. Those come from the project
  ;; query's join; the window query selects no type.
  (cond-> (update row :metric keyword)
    (:analytical-unit-type row) (update :analytical-unit-type keyword)))

(defn get-analytical-units-for-project [db-spec account-id project-id]
  (mapv #(update % :type keyword)
        (jdbc/query db-spec ["SELECT id, name, type FROM analytical_units WHERE account_id = ? AND project_id = ?"
                             account-id project-id] kebab)))

(defn get-observations-for-project [db-spec account-id project-id]
  (mapv ->observation
        (jdbc/query db-spec ["SELECT o.id, o.analytical_unit_id, u.type AS analytical_unit_type, o.metric, o.value, o.created_at
                              FROM observations o JOIN analytical_units u ON u.id = o.analytical_unit_id
                              WHERE u.account_id = ? AND u.project_id = ? ORDER BY o.id"
                             account-id project-id] kebab)))

(defn get-observations-for-analytical-units
  "The observations of the units created within the window {:from :to} (Instants), oldest first."
  [db-spec unit-ids {:keys [from to]}]
  ;; An empty id list returns at once, because IN () is not valid SQL.
  (if (empty? unit-ids)
    []
    (mapv ->observation
          (jdbc/query db-spec (into [(str "SELECT id, analytical_unit_id, metric, value, created_at FROM observations
                                           WHERE created_at >= ? AND created_at < ? AND analytical_unit_id IN ("
                                          ;; One placeholder per id, so three ids give "?,?,?".
                                          ;; Rows are filtered on the observation's own created_at
                                          ;; and ordered by time, with id as tie-break.
                                          (apply str (interpose "," (repeat (count unit-ids) "?"))) ") ORDER BY created_at, id")
                                     ;; The parameter order must match the SQL: the two timestamps
                                     ;; first, then the ids in placeholder order.
                                     (Timestamp/from from) (Timestamp/from to)]
                                    unit-ids)
                      kebab))))
