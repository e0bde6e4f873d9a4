;; Serves the analytics API. Each handler takes the system map and the request, gets the caller's
;; account id from the auth component and scopes its reads to that account. Statements that address
;; a row by id alone come after get-area or get-tag, which answer 404 for another account's row, so
;; that check must stay first. Metric queries resolve a date window and pick a set of units: all
;; the account's project units, an area's project units or one unit. They then return those units'
;; observations in the window, with its bounds as strings.
(ns ixravan.features.api.analytics
  "Areas, tags and their assignments, projects and metric queries of the analytics API, scoped to
  the account of the caller and stored in the analytics database."
  (:require [clojure.java.jdbc :as jdbc]
            [ixravan.features.analytics.analysis-queries.analytics-db :as analytics-db]
            [ixravan.features.analytics.analysis-queries.core :as analytics-core]
            [ixravan.features.analytics.analysis-queries.read :as read]
            [ixravan.features.api.core :as api-core]
            [ixravan.features.components.auth :as auth]
            [ixravan.features.util.api :as api-util])
  (:import (java.time Instant LocalDate ZoneOffset)))

(def ^:private kebab {:identifiers #(.replace ^String % \_ \-)})

;; The source is a no-arg fn, so each call asks it for the db spec again.
(defn- db [system] ((api-core/api-analytics-db-source system)))

(defn- account-id [system request]
  (:account-id (auth/user (api-core/api-auth system) request)))

;; Columns come back kebab-cased, so parent_area_id becomes :parent-area-id.
(defn- query [system sql-params] (jdbc/query (db system) sql-params kebab))

(def ^:private success {:success true})

;; Areas

(defn analytical-areas [system request]
  (query system ["SELECT id, name, parent_area_id FROM areas WHERE account_id = ? ORDER BY id"
                 (account-id system request)]))

(defn get-area [system request area-id]
  (or (first (query system ["SELECT id, name, parent_area_id FROM areas WHERE account_id = ? AND id = ?"
                            (account-id system request) area-id]))
      ;; An unknown id and another account's area both end in the same not-found error.
      (api-util/throw-not-found (str "Area not found: " area-id))))

(defn add-area [system request {:keys [name parentAreaId]}]
  ;; A given parent is first looked up in the caller's account, so a new area can't be placed under
  ;; another account's area. A nil parent makes a root area.
  (when parentAreaId (get-area system request parentAreaId))
  (first (query system ["INSERT INTO areas (account_id, name, parent_area_id) VALUES (?, ?, ?)
                         RETURNING id, name, parent_area_id"
                        (account-id system request) name parentAreaId])))

(defn edit-area [system request area-id {:keys [name]}]
  (get-area system request area-id)
  ;; The UPDATE filters by id alone; the account check is the get-area call above it.
  (first (query system ["UPDATE areas SET name = ? WHERE id = ? RETURNING id, name, parent_area_id" name area-id])))

(defn delete-area [system request area-id]
  (get-area system request area-id)
  (jdbc/execute! (db system) ["DELETE FROM areas WHERE id = ?" area-id])
  success)

(defn assign-area [system request {:keys [areaId projectIds]}]
  (get-area system request areaId)
  (doseq [project-id projectIds]
    ;; The INSERT ... SELECT produces a row only when the project belongs to the caller's account,
    ;; so foreign or unknown project ids are skipped silently. ON CONFLICT DO NOTHING skips a
    ;; conflicting row instead of raising an error.
    (jdbc/execute! (db system) ["INSERT INTO area_projects (area_id, project_id)
                                 SELECT ?, id FROM projects WHERE id = ? AND account_id = ? ON CONFLICT DO NOTHING"
                                areaId project-id (account-id system request)]))
  success)

(defn unassign-area [system request area-id]
  (get-area system request area-id)
  ;; Removes every project link of the area, whereas unassign-area-project removes one.
  (jdbc/execute! (db system) ["DELETE FROM area_projects WHERE area_id = ?" area-id])
  success)

(defn unassign-area-project [system request area-id project-id]
  (get-area system request area-id)
  (jdbc/execute! (db system) ["DELETE FROM area_projects WHERE area_id = ? AND project_id = ?" area-id project-id])
  success)

;; Tags

(defn get-tag [system request tag-id]
  (or (first (query system ["SELECT id, name FROM tags WHERE account_id = ? AND id = ?"
                            (account-id system request) tag-id]))
      (api-util/throw-not-found (str "Tag not found: " tag-id))))

;; The scope's unit: the first of component, team and language that is named, else the project.
(defn- scoped-unit [system request {:keys [project-id component-name team-name language-name]}]
  ;; Only the first named dimension is used: given both a component and a team name, the team name
  ;; is ignored.
  (let [[unit-type unit-name] (cond component-name [:component component-name]
                                    team-name [:team team-name]
                                    language-name [:language language-name]
                                    :else [:project nil])
        account (account-id system request)]
    ;; A named unit is looked up by type and name. With no name, the project's lowest-id unit of
    ;; type project is used.
    (or (if unit-name
          (analytics-db/get-analytical-unit-by-name-and-type
           {:db-spec (db system) :account-id account :project-id project-id} unit-type unit-name)
          (first (query system ["SELECT id FROM analytical_units WHERE account_id = ? AND project_id = ? AND type = 'project'
                                 ORDER BY id LIMIT 1" account project-id])))
        ;; The error names the chosen type, as in "No component found in project 7".
        (api-util/throw-not-found (str "No " (name unit-type) " found in project " project-id)))))

(defn analytical-tags
  ([system request]
   (query system ["SELECT id, name FROM tags WHERE account_id = ? ORDER BY id" (account-id system request)]))
  ([system request scope]
   (query system ["SELECT t.id, t.name FROM tags t JOIN unit_tags ut ON ut.tag_id = t.id
                   WHERE ut.analytical_unit_id = ? ORDER BY t.id"
                  ;; With a scope, only the tags assigned to the resolved unit are listed. A scope
                  ;; that resolves to no unit answers 404 before this query runs.
                  (:id (scoped-unit system request scope))])))

(defn add-tag [system request {:keys [name]}]
  (first (query system ["INSERT INTO tags (account_id, name) VALUES (?, ?) RETURNING id, name"
                        (account-id system request) name])))

(defn edit-tag [system request tag-id {:keys [name]}]
  (get-tag system request tag-id)
  (first (query system ["UPDATE tags SET name = ? WHERE id = ? RETURNING id, name" name tag-id])))

(defn delete-tag [system request tag-id]
  (get-tag system request tag-id)
  (jdbc/execute! (db system) ["DELETE FROM tags WHERE id = ?" tag-id])
  success)

(defn assign-tags [system request {:keys [tagIds] :as scope}]
  ;; The unit is resolved and every tag id checked before the first insert, so one unknown tag
  ;; aborts with 404 and nothing is written.
  (let [unit-id (:id (scoped-unit system request scope))]
    (run! #(get-tag system request %) tagIds)
    (doseq [tag-id tagIds]
      ;; Assigning a tag the unit already has conflicts and is skipped.
      (jdbc/execute! (db system) ["INSERT INTO unit_tags (analytical_unit_id, tag_id) VALUES (?, ?) ON CONFLICT DO NOTHING"
                                  unit-id tag-id]))
    success))

(defn unassign-tags [system request scope]
  ;; Clears every tag of the unit in one statement.
  (jdbc/execute! (db system) ["DELETE FROM unit_tags WHERE analytical_unit_id = ?" (:id (scoped-unit system request scope))])
  success)

(defn unassign-tag-from-unit [system request {:keys [tag-id] :as scope}]
  (let [unit-id (:id (scoped-unit system request scope))]
    ;; The tag check ties the tag to the caller's account. The DELETE itself matches only the unit
    ;; and tag ids.
    (get-tag system request tag-id)
    (jdbc/execute! (db system) ["DELETE FROM unit_tags WHERE analytical_unit_id = ? AND tag_id = ?" unit-id tag-id])
    success))

;; Projects

(defn analytical-projects [system request]
  (query system ["SELECT id, name FROM projects WHERE account_id = ? ORDER BY id" (account-id system request)]))

;; Queries

;; The window of the from and to dates (YYYY-MM-DD, both inclusive); without from the default window
;; that ends at to, else now.
(defn- date-window [{:keys [from to]}]
  ;; to is inclusive, so the window ends at the start of the following day in UTC; with no to, it
  ;; ends now. With no from, it starts the default 90 days before that end.
  (let [start-of #(.toInstant (.atStartOfDay (LocalDate/parse %)) ZoneOffset/UTC)
        end (if to (start-of (str (.plusDays (LocalDate/parse to) 1))) (Instant/now))
        window {:from (if from (start-of from) (:from (analytics-core/query-time-window end)))
                :to   end}]
    ;; isBefore is strict, so equal bounds are rejected too. A single day still passes, because to
    ;; is moved one day on.
    (when-not (.isBefore ^Instant (:from window) (:to window))
      (api-util/throw-bad-request "from must not be after to"))
    window))

(defn- unit-observations [system unit-ids window]
  ;; Keeps only the four fields the API returns; the observation's own id is dropped.
  (mapv #(select-keys % [:analytical-unit-id :metric :value :created-at])
        (read/get-observations-for-analytical-units (db system) unit-ids window)))

(defn- query-units [system units params]
  ;; One window serves both the query and the returned :from and :to, so the answer shows exactly
  ;; the range that was searched.
  (let [window (date-window params)]
    {:from (str (:from window)) :to (str (:to window))
     :analytical-units (vec units)
     :observations (unit-observations system (map :id units) window)}))

(defn query-user
  "The observations of the account's projects: with no area chosen, the account is the area."
  [system request params]
  ;; Only units of type project are taken, so component, team and language units stay out of the
  ;; account-wide view.
  (query-units system (query system ["SELECT id, name, type, project_id FROM analytical_units
                                      WHERE account_id = ? AND type = 'project' ORDER BY id"
                                     (account-id system request)])
               params))

(defn query-area [system request {:keys [areaId] :as params}]
  ;; The area is checked first, so another account's area answers 404 rather than an empty result.
  ;; The join also requires the unit to be in the caller's account.
  (get-area system request areaId)
  (assoc (query-units system (query system ["SELECT u.id, u.name, u.type, u.project_id FROM analytical_units u
                                             JOIN area_projects ap ON ap.project_id = u.project_id
                                             WHERE ap.area_id = ? AND u.account_id = ? AND u.type = 'project' ORDER BY u.id"
                                            areaId (account-id system request)])
                      params)
         :area-id areaId))

(defn query-analytical-unit [system request {:keys [analyticalUnitId] :as params}]
  ;; The unit must belong to the caller's account. Its observations are read whatever its type.
  (let [unit (or (first (query system ["SELECT id, name, type, project_id FROM analytical_units WHERE account_id = ? AND id = ?"
                                       (account-id system request) analyticalUnitId]))
                 (api-util/throw-not-found (str "Analytical unit not found: " analyticalUnitId)))]
    (assoc (query-units system [unit] params) :analytical-unit-id analyticalUnitId)))
