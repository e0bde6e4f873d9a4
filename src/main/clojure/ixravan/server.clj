;; Builds a system map from the settings, a ring handler from that map, and runs the handler in
;; jetty. A request passes wrap-params, then wrap-json, then the route lookup with the system
;; attached, and its response goes back out through wrap-json to be encoded. -main applies the
;; schema before it serves.
(ns ixravan.server
  "Starts the REST API: reads the settings, builds the system map, applies the database schema and
  serves routes/sub-routes with jetty. The host parts that the routes expect are added here: the
  system on each request, JSON request and response bodies, and query params."
  (:gen-class)
  (:require [cheshire.core :as json]
            [cheshire.generate :as json-generate]
            [clojure.edn :as edn]
            [clojure.java.io :as io]
            [clojure.java.jdbc :as jdbc]
            [clojure.string :as str]
            [clojure.tools.logging :as log]
            [ixravan.features.api-reborn.routes.routes :as routes]
            [ring.adapter.jetty :as jetty]
            [ring.middleware.params :refer [wrap-params]]))

(defn read-settings
  "The EDN settings at path, or the shipped settings.edn when path is nil."
  [path]
  (edn/read-string (slurp (or path (io/resource "settings.edn")))))

(defn system [settings]
  ;; Both sources are fns that always return the same spec, and the analytics database falls back
  ;; to :db when :analytics-db is unset. Users are keyed by :user-id from the token entries, so two
  ;; tokens with one user id leave a single entry.
  (let [db-source (constantly (:db settings))
        analytics-db-source (constantly (or (:analytics-db settings) (:db settings)))]
    {:settings              settings
     :ff                    (:flags settings)
     :auth                  {:tokens (:tokens settings)}
     :db-source             db-source
     :analytics-db-source   analytics-db-source
     :analyses              {:db-source db-source :results-dir (:results-dir settings)}
     :seat-info             {}
     :user-info             {:users (into {} (map (juxt :user-id identity)) (vals (:tokens settings)))}
     :active-authors-source (:active-authors settings)}))

(defn apply-schema!
  "Creates the tables of schema.sql that the database lacks."
  [db]
  ;; Statements are split at every semicolon and blank pieces, such as the text after the last one,
  ;; are dropped, so schema.sql may hold semicolons only where statements end.
  (jdbc/db-do-commands db (remove str/blank? (str/split (slurp (io/resource "schema.sql")) #";"))))

;; Joda date-times, as clj-time gives them, are answered as their ISO strings.
(json-generate/add-encoder org.joda.time.DateTime json-generate/encode-str)

(defn- wrap-json [handler]
  (fn [request]
    ;; The content type is matched anywhere in the header, so a charset suffix still counts. A body
    ;; that fails to parse is answered with 400 before any route runs.
    (let [json-body? (some->> (get-in request [:headers "content-type"]) (re-find #"application/json"))
          body-params (when (and json-body? (:body request))
                        (try (json/parse-string (slurp (:body request)) true)
                             (catch Exception _ ::malformed)))]
      (if (= ::malformed body-params)
        {:status 400 :headers {"Content-Type" "application/json"} :body "{\"error\":\"Malformed JSON body\"}"}
        (let [response (handler (cond-> request body-params (assoc :body-params body-params)))]
          ;; Only collection bodies are encoded and labelled JSON. String bodies, such as the 400
          ;; body above, pass through unchanged.
          (if (coll? (:body response))
            (-> response
                (update :body json/generate-string)
                (assoc-in [:headers "Content-Type"] "application/json"))
            response))))))

(defn app [system]
  (let [handler (routes/sub-routes system)]
    (-> (fn [request]
          ;; A nil from the route handler becomes 404. This fallback sits inside wrap-json, so its
          ;; map body is encoded too.
          (or (handler (assoc request :system system))
              {:status 404 :body {:error "Not found"}}))
        wrap-json
        wrap-params)))

(defn -main [& [settings-path]]
  ;; The settings path comes from the argument, else the environment, else the shipped resource.
  ;; With :join? true, run-jetty blocks this thread.
  (let [settings (read-settings (or settings-path (System/getenv "IXRAVAN_SETTINGS")))
        system (system settings)]
    (apply-schema! (:db settings))
    (log/infof "Serving the API on port %d" (:port settings))
    (jetty/run-jetty (app system) {:port (:port settings) :join? true})))
