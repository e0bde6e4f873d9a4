;; Stand-in for reitit's ring coercion middleware, which no registry here serves: request
;; parameters are coerced and validated by the route's malli :parameters into (:parameters
;; request), response bodies are checked against the :responses schema of their status, and a
;; failure answers with the coercion's encode-error.
(ns reitit.ring.coercion
  (:require [malli.core :as mc]))

(defn- route-data [request] (:data (:reitit.core/match request)))

(defn- keywordize [m] (into {} (map (fn [[k v]] [(keyword k) v])) m))

(def ^:private sources
  {:path  [:path-params :path-params]
   :query [:query-params :query-params]
   :body  [:body-params :body-params]})

(defn coerce-request-middleware [handler]
  (fn [request]
    (let [{:keys [parameters coercion]} (route-data request)
          options (:options coercion)]
      (handler
       (reduce (fn [request [in schema]]
                 (let [[raw-key error-in] (sources in)
                       value (mc/coerce schema (keywordize (get request raw-key)) options)
                       errors (mc/explain schema value options)]
                   (when (seq errors)
                     (throw (ex-info "Request coercion failed"
                                     {:type ::request-coercion :status 400 :coercion coercion
                                      :in [:request error-in] :humanized (mc/humanize errors)})))
                   (assoc-in request [:parameters in] value)))
               request
               (select-keys parameters (keys sources)))))))

(defn coerce-response-middleware [handler]
  (fn [request]
    (let [response (handler request)
          {:keys [responses coercion]} (route-data request)
          schema (get-in responses [(:status response) :body])]
      ;; The body is only checked, and only when it is a collection. It is returned exactly as the
      ;; handler built it, whereas reitit's response coercion also transforms it.
      (when (and schema (coll? (:body response)))
        (let [errors (mc/explain schema (:body response) (:options coercion))]
          (when (seq errors)
            (throw (ex-info "Response coercion failed"
                            {:type ::response-coercion :status 500 :coercion coercion
                             :in [:response :body] :humanized (mc/humanize errors)})))))
      response)))

(defn coerce-exceptions-middleware [handler]
  (fn [request]
    (try
      (handler request)
      (catch clojure.lang.ExceptionInfo e
        (let [{:keys [type status coercion] :as data} (ex-data e)]
          (if (#{::request-coercion ::response-coercion} type)
            {:status status :body ((:encode-error coercion) (select-keys data [:in :humanized]))}
            (throw e)))))))
