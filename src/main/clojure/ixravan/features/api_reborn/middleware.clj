;; Ring middleware for the reborn API: request logging, camelCasing of response keys,
;; project-scoped authorization and a check that the path's project has a successful analysis. The
;; project wrappers take the project id from the coerced path parameters and the system map from
;; the request.
(ns ixravan.features.api-reborn.middleware
  (:require [clojure.string :as str]
            [clojure.tools.logging :as log]
            [clojure.walk :as walk]
            [ixravan.features.api.auth :as api-auth]
            [ixravan.features.api.core :as api-core]
            [ixravan.features.components.analysis :as analysis]
            [ixravan.features.util.api :as api-util]))

(defn wrap-instrumented
  "Logs each request with its status and duration."
  [handler]
  (fn [request]
    (let [start (System/nanoTime)
          response (handler request)]
      (log/infof "%s %s -> %s in %d ms" (name (:request-method request)) (:uri request)
                 ;; Only the handler's run is timed, in whole milliseconds, by integer division of
                 ;; the nanoseconds.
                 (:status response) (quot (- (System/nanoTime) start) 1000000))
      response)))

(defn- camel [k]
  (if (keyword? k)
    ;; Each hyphen and the character after it become that character in upper case, so
    ;; :hotspot-code-health turns into :hotspotCodeHealth. Non-keyword keys pass through unchanged.
    (keyword (str/replace (name k) #"-(\w)" #(str/upper-case (second %))))
    k))

(defn wrap-camel-response
  "Turns the keyword keys of a response body from kebab-case into camelCase."
  [handler]
  (fn [request]
    (let [response (handler request)]
      (if (coll? (:body response))
        ;; postwalk reaches maps nested inside vectors and other maps. Bodies that are not
        ;; collections, such as strings, are left alone.
        (update response :body #(walk/postwalk (fn [x] (if (map? x) (update-keys x camel) x)) %))
        response))))

(defn- project-id [request]
  (get-in request [:parameters :path :project-id]))

(defn ->wrap-authorize-project
  "Passes when the user holds the privilege globally or for the path's project."
  [privilege]
  (api-auth/authorized-by (fn [user request]
                            (or (api-auth/has-global? user privilege)
                                ;; The project key is the path parameter as coerced, so it must
                                ;; have the same type as the keys of :project-privileges to match.
                                (contains? (set (get (:project-privileges user) (project-id request))) privilege)))
                          privilege))

(defn wrap-validate-project-has-analysis [handler]
  (fn [request]
    (if (analysis/latest-successful-analysis (api-core/api-analyses (:system request)) (project-id request))
      (handler request)
      (api-util/not-found "The project has no successful analysis"))))
