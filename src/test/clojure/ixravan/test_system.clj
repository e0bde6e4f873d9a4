;; Shared settings, database and request helpers for the tests. The settings and db come from
;; server/read-settings with no argument. Tests use with-empty-db as their :each fixture so that
;; the listed tables start empty and their ids restart at 1, which the ids in their expectations
;; rely on.
(ns ixravan.test-system
  "The system of the shipped settings over its database, emptied before each test, and calls through
  the handler that the start serves."
  (:require [cheshire.core :as json]
            [clojure.java.io :as io]
            [clojure.java.jdbc :as jdbc]
            [clojure.string :as str]
            [ixravan.server :as server]))

(def settings (server/read-settings nil))

(def db (:db settings))

(defn with-empty-db [test]
  ;; The schema is applied first so that TRUNCATE finds its tables on a fresh database. RESTART
  ;; IDENTITY resets the ids, and CASCADE also clears rows in tables that reference these.
  (server/apply-schema! db)
  (jdbc/execute! db ["TRUNCATE projects, analyses, analytical_units, observations, areas, area_projects, tags,
                      unit_tags, dashboards, events RESTART IDENTITY CASCADE"])
  (test))

;; Each row is a map of column to value, and all rows are written in one insert.
(defn insert! [table & rows] (jdbc/insert-multi! db table rows))

(defn call
  "Calls the started app as a client: the uri may hold a query string, body is sent as JSON.
  Answers the status and the JSON body read back as data."
  ([system method uri token] (call system method uri token nil))
  ([system method uri token body]
   ;; Splitting at most once keeps any further question marks inside the query string, and a uri
   ;; without one gives a nil query.
   (let [[path query] (str/split uri #"\?" 2)
         request (cond-> {:request-method method :uri path :query-string query :headers {}}
                   token (assoc-in [:headers "authorization"] (str "Bearer " token))
                   body (-> (assoc-in [:headers "content-type"] "application/json")
                            (assoc :body (io/input-stream (.getBytes (json/generate-string body))))))
         {:keys [status body]} ((server/app system) request)]
     {:status status
      :body (let [body (if (instance? java.io.File body) (slurp body) body)]
              (if (string? body) (json/parse-string body true) body))})))
