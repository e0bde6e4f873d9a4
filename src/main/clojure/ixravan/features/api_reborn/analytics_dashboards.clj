;; Each handler resolves the caller through the auth component, works on the dashboards table with
;; kebab-cased keys and wraps the result in ok or created. The layout is stored as JSON text and
;; parsed back with keyword keys on every read. Get, update, delete and restore first load the row
;; through dashboard, which is scoped to the caller's account, because the statements that follow
;; filter by id alone.
(ns ixravan.features.api-reborn.analytics-dashboards
  "The account's analytics dashboards, stored in the dashboards table of the main database. A
  dashboard is a name and a layout of widgets, made from a template or given whole; deleting one
  marks it deleted, so that it can be restored."
  (:require [cheshire.core :as json]
            [clojure.java.jdbc :as jdbc]
            [ixravan.features.api-reborn.routes.utils :refer [ok created query-params]]
            [ixravan.features.api.core :as api-core]
            [ixravan.features.components.auth :as auth]
            [ixravan.features.util.api :as api-util]))

;; Templates are fixed in code. Creating a dashboard from one copies its name and layout into the
;; row and keeps template_id, so later edits to a template don't reach existing dashboards.
(def ^:private templates
  [{:id "code-health-overview" :name "Code Health overview"
    :description "Average, hotspot and worst performer Code Health of the chosen projects."
    :layout [{:widget "metric-trend" :metric "average-code-health"}
             {:widget "metric-trend" :metric "hotspot-code-health"}
             {:widget "metric-trend" :metric "worst-performer-code-health"}]}
   {:id "codebase-size" :name "Codebase size"
    :description "Lines of code of the chosen projects over time."
    :layout [{:widget "metric-trend" :metric "lines-of-code"}]}])

;; Shared by every SELECT and RETURNING, so list, get, create, update and restore all answer the
;; same fields.
(def ^:private columns "id, name, template_id, owner_id, layout, created_at, updated_at")

(defn- db [system] ((api-core/api-db-source system)))

(defn- caller [system request] (auth/user (api-core/api-auth system) request))

;; Layout text is parsed with keyword keys, so each widget reads as a map with :widget and :metric.
(defn- ->dashboard [row] (update row :layout #(json/parse-string % true)))

(defn- query [system sql-params]
  (mapv ->dashboard (jdbc/query (db system) sql-params {:identifiers #(.replace ^String % \_ \-)})))

(defn- dashboard
  "The account's dashboard with that id, deleted or not as `deleted?` says, or a 404."
  [system request dashboard-id deleted?]
  (or (first (query system [(str "SELECT " columns " FROM dashboards WHERE account_id = ? AND id = ? AND deleted_at IS "
                                 ;; deleted? chooses live or deleted rows. Get, update and delete
                                 ;; see only live ones, and restore sees only deleted ones, so
                                 ;; deleting twice or restoring a live dashboard answers 404.
                                 (if deleted? "NOT NULL" "NULL"))
                            (:account-id (caller system request)) dashboard-id]))
      (api-util/throw-not-found (str "Dashboard not found: " dashboard-id))))

(defn list-dashboards [system request]
  (let [{:keys [account-id user-id]} (caller system request)
        own? (:owner (query-params request))]
    ;; When owner is unset or false, (? = false) holds and every live dashboard of the account is
    ;; listed; when it is set, only the caller's own dashboards are listed.
    (ok {:dashboards (query system [(str "SELECT " columns " FROM dashboards
                                          WHERE account_id = ? AND deleted_at IS NULL AND (? = false OR owner_id = ?) ORDER BY id")
                                    account-id (boolean own?) user-id])})))

(defn list-dashboard-templates [_system _request]
  (ok {:templates templates}))

(defn create-dashboard [system request {:keys [name templateId layout]}]
  (let [template (when templateId
                   ;; An unknown templateId fails with 400 before anything is written.
                   (or (first (filter #(= templateId (:id %)) templates))
                       (api-util/throw-bad-request "Unknown templateId:" templateId)))
        {:keys [account-id user-id]} (caller system request)]
    (created (first (query system [(str "INSERT INTO dashboards (account_id, owner_id, name, template_id, layout)
                                         VALUES (?, ?, ?, ?, ?) RETURNING " columns)
                                   account-id user-id
                                   ;; name falls back to the template's name. With neither present,
                                   ;; the 400 is thrown while the parameters are being built,
                                   ;; before the INSERT runs. layout falls back to the template's
                                   ;; layout, then to an empty vector.
                                   (or name (:name template) (api-util/throw-bad-request "name or templateId is required"))
                                   templateId (json/generate-string (or layout (:layout template) []))])))))

(defn get-dashboard [system request dashboard-id]
  (ok (dashboard system request dashboard-id false)))

(defn update-dashboard [system request dashboard-id {:keys [name layout]}]
  (let [current (dashboard system request dashboard-id false)]
    (ok (first (query system [(str "UPDATE dashboards SET name = ?, layout = ?, updated_at = now() WHERE id = ? RETURNING " columns)
                              ;; Fields left out keep their current values. A given layout replaces
                              ;; the stored one whole rather than being merged into it.
                              (or name (:name current)) (json/generate-string (or layout (:layout current))) dashboard-id])))))

(defn delete-dashboard [system request dashboard-id]
  (dashboard system request dashboard-id false)
  ;; The row is marked rather than removed; restore-dashboard depends on this.
  (jdbc/execute! (db system) ["UPDATE dashboards SET deleted_at = now() WHERE id = ?" dashboard-id])
  (ok {:success true}))

(defn restore-dashboard [system request dashboard-id]
  (dashboard system request dashboard-id true)
  (ok (first (query system [(str "UPDATE dashboards SET deleted_at = NULL, updated_at = now() WHERE id = ? RETURNING " columns)
                            dashboard-id]))))
