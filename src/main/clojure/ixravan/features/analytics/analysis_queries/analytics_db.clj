;; Finds at most one analytical unit by account, project, type and name, with hyphenated column
;; keys.
(ns ixravan.features.analytics.analysis-queries.analytics-db
  "Looks analytical units up in the analytics database."
  (:require [clojure.java.jdbc :as jdbc]))

(defn get-analytical-unit-by-name-and-type
  "The unit of the project with that type (a keyword) and name. A nil :account-id looks among the
  units that belong to no account."
  [{:keys [db-spec account-id project-id]} unit-type unit-name]
  ;; IS NOT DISTINCT FROM lets a nil account id match rows whose account_id is NULL, which = never
  ;; would. The ::integer cast gives that null parameter a type. Among duplicates, the lowest id
  ;; wins.
  (first (jdbc/query db-spec ["SELECT id, account_id, project_id, type, name FROM analytical_units
                               WHERE account_id IS NOT DISTINCT FROM ?::integer AND project_id = ? AND type = ? AND name = ?
                               ORDER BY id LIMIT 1"
                              account-id project-id (name unit-type) unit-name]
                     {:identifiers #(.replace ^String % \_ \-)})))
