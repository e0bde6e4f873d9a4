;; Stand-in for reitit's OpenAPI 3 handler, which no registry here serves: builds the document from
;; the router's routes (paths, methods, summary, tags, parameters, request and response bodies),
;; with every [:ref "Name"] schema under components/schemas and :no-doc routes left out.
(ns reitit.openapi
  (:require [malli.core :as mc]))

(defn- json-schema [registry refs schema]
  (let [schema (mc/form schema)
        [props children] (when (vector? schema) (mc/props-and-children schema))
        sub #(json-schema registry refs %)]
    (merge
     (when-let [d (:description props)] {:description d})
     (if (vector? schema)
       ;; malli's own JSON Schema transform renders :maybe as a oneOf with a null type and :nil as
       ;; type null. This stub marks both as nullable instead.
       (case (first schema)
         :map (let [entries (mc/entries schema)]
                (cond-> {:type "object"
                         :properties (into {} (for [[k p s] entries] [(name k) (merge (sub s) (select-keys p [:description]))]))}
                  (some (comp not :optional second) entries)
                  (assoc :required (vec (for [[k p] entries :when (not (:optional p))] (name k))))))
         (:vector :sequential) {:type "array" :items (sub (first children))}
         :maybe (assoc (sub (first children)) :nullable true)
         :or {:anyOf (mapv sub children)}
         :enum {:enum (mapv #(if (keyword? %) (name %) %) children)}
         :ref (let [n (first children)]
                (when-not (contains? @refs n)
                  (swap! refs assoc n nil)
                  (swap! refs assoc n (sub (get registry n))))
                {:$ref (str "#/components/schemas/" n)}))
       (case schema
         :int {:type "integer"} :double {:type "number"} :number {:type "number"}
         :string {:type "string"} :boolean {:type "boolean"} :keyword {:type "string"}
         :nil {:nullable true}
         {})))))

(defn- parameters* [registry refs in schema]
  (for [[k props s] (mc/entries (mc/form schema))]
    (cond-> {:in (name in) :name (name k)
             :required (or (= in :path) (not (:optional props)))
             :schema (json-schema registry refs s)}
      (:description props) (assoc :description (:description props)))))

(defn- operation [registry refs {:keys [summary description tags parameters responses openapi]}]
  (merge
   (cond-> {:responses (into {} (for [[status {:keys [body]}] responses]
                                  [(str status) (cond-> {:description ""}
                                                  body (assoc :content {"application/json" {:schema (json-schema registry refs body)}}))]))}
     summary (assoc :summary summary)
     description (assoc :description description)
     tags (assoc :tags (vec tags))
     (or (:path parameters) (:query parameters))
     (assoc :parameters (vec (mapcat #(when-let [s (% parameters)] (parameters* registry refs % s)) [:path :query])))
     (:body parameters)
     (assoc :requestBody {:content {"application/json" {:schema (json-schema registry refs (:body parameters))}}}))
   (dissoc openapi :info)))

(defn create-openapi-handler []
  (fn [request]
    (let [routes (:routes (:reitit.core/router request))
          registry (-> request :reitit.core/match :data :coercion :options :registry)
          refs (atom {})
          paths (reduce (fn [acc {:keys [path methods]}]
                          (reduce (fn [acc [method {:keys [data]}]]
                                    (if (:no-doc data)
                                      acc
                                      (assoc-in acc [path (name method)] (operation registry refs data))))
                                  acc methods))
                        {} routes)]
      {:status 200
       :body   (merge {:openapi "3.1.0"}
                      (-> request :reitit.core/match :data :openapi (select-keys [:info]))
                      {:paths paths
                       :components {:schemas @refs}})})))
