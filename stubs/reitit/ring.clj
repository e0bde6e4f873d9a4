;; Stand-in for reitit's ring router, which no registry here serves: nested route vectors with
;; {param} segments, route data merged from parent to child (middleware concatenated
;; outermost-first, parameters and responses merged per key), per-method data, and a ring handler
;; that runs the matched method through its middleware chain.
(ns reitit.ring
  (:require [clojure.string :as str]))

(def request-methods #{:get :head :post :put :patch :delete :options})

(defn- merge-data [parent child]
  (merge parent child
         {:middleware (into (vec (:middleware parent)) (:middleware child))
          :parameters (merge (:parameters parent) (:parameters child))
          :responses  (merge (:responses parent) (:responses child))}))

(defn- flatten-routes [prefix data route]
  (cond
    (nil? route) []
    (string? (first route))
    (let [[path & args] route
          own (apply merge (filter map? args))
          path (str prefix path)
          data (merge-data data (apply dissoc own request-methods))
          children (filter #(or (vector? %) (seq? %)) args)]
      (concat (when (some request-methods (keys own))
                [{:path path :data data :methods (select-keys own request-methods)}])
              (mapcat #(flatten-routes path data %) children)))
    :else (mapcat #(flatten-routes prefix data %) route)))

(defn- compile-method [data method-data]
  (let [data (merge-data data method-data)
        handler (reduce (fn [h mw] (mw h)) (:handler data) (reverse (:middleware data)))]
    {:data data :handler handler}))

(defn- path-matcher [path]
  (let [names (map (comp keyword second) (re-seq #"\{([^}]+)\}" path))
        regex (re-pattern (str "^" (str/replace path #"\{[^}]+\}" "([^/]+)") "$"))]
    (fn [uri]
      (when-let [found (re-matches regex uri)]
        (zipmap names (map #(java.net.URLDecoder/decode ^String % "UTF-8") (if (string? found) [] (rest found))))))))

;; Conflicting paths are not detected here, so where routes overlap, the first listed route
;; matching the uri and method answers. reitit's router throws on path conflicts by default.
(defn router
  ([routes] (router routes {}))
  ([routes {:keys [data]}]
   (let [entries (flatten-routes "" (merge-data {} data) routes)]
     {:routes (vec (for [{:keys [path data methods]} entries]
                     {:path    path
                      :match   (path-matcher path)
                      :methods (into {} (for [[m md] methods] [m (compile-method data md)]))}))})))

(defn routes
  "Combines handlers: the first non-nil response wins."
  [& handlers]
  (fn [request] (some #(% request) handlers)))

(defn ring-handler
  ([router] (ring-handler router (constantly nil)))
  ([router default-handler]
   (fn [request]
     (or (some (fn [{:keys [match methods path]}]
                 (when-let [path-params (match (:uri request))]
                   (when-let [{method-data :data handler :handler} (get methods (:request-method request))]
                     (handler (assoc request
                                     :path-params path-params
                                     :reitit.core/router router
                                     :reitit.core/match {:template path :data method-data :path-params path-params})))))
               (:routes router))
         (default-handler request)))))
