;; Builds the Ring handler for the REST API: one router with malli coercion serves an OpenAPI spec
;; route and the authenticated "/api" routes. Safeguards and quality routes are added only when
;; their feature flags are on. Requests the router does not match go to the Swagger UI handler, and
;; then to a handler that returns nil.
(ns ixravan.features.api-reborn.routes.routes
  (:require [ixravan.features.api-reborn.routes.quality :as quality]
            [ixravan.features.api.core :as api]
            [ixravan.features.api-reborn.routes.account :as account-api]
            [ixravan.features.api-reborn.routes.analytics :as analytics-api]
            [ixravan.features.api-reborn.routes.dashboards :as dashboards-api]
            [ixravan.features.api-reborn.routes.safeguards :as safeguards-api]
            [ixravan.features.api.auth :as api-auth]
            [ixravan.features.api.privileges :as api-privileges]
            [ixravan.features.api-reborn.middleware :as m]
            [ixravan.features.api.scopes :as api-scopes]
            [ixravan.features.components.ff :as ff]
            [malli.core :as mc]
            [malli.registry :as mr]
            [reitit.ring :as rring]
            [reitit.ring.coercion :as rrc]
            [reitit.openapi :as openapi]
            [reitit.swagger-ui :as swagger-ui]
            [reitit.coercion.malli :as malli]
            [ixravan.features.util.api :as api-util]
            [ixravan.features.api-reborn.schemas.registry :as s]))

;; Used as malli's encode-error, so a coercion failure answers with only the error's location and
;; its humanized messages under :errors.
(defn friendly-coercion-error [{:keys [in humanized]}]
  {:in     in
   :errors humanized})

;; A nil system counts as enabled, so the quality routes are included whenever no system is given.
(defn- reborn-quality-enabled? [system]
  (or (nil? system)
      (ff/on? (api/api-ff system) :reborn-quality-api)))

;; As with the quality flag, a nil system enables the safeguards routes.
(defn- safeguards-enabled? [system]
  (or (nil? system)
      (ff/on? (api/api-ff system) :code-health-safeguards-rest-api)))

;; First in the router middleware vector, so it wraps the coercion middleware too and turns their
;; exceptions, as well as the handler's, into bad-request responses.
(defn- wrap-exceptions [handler]
  (fn [request]
    (api-util/with-exceptions-as-bad-request*
      (fn [] (handler request)))))

(defn build-router
  "Builds a reitit router with malli coercion from a vector of route definitions, ignoring nils."
  [routes]
  (rring/router
   ;; Routes that are disabled show up as nil entries, and this drops them before reitit sees them.
   (filterv some? routes)
   {:data {:coercion   (malli/create
                        {:encode-error friendly-coercion-error
                         :options      {:registry (mr/composite-registry
                                                   mc/default-registry
                                                   s/registry)}})
           :middleware [wrap-exceptions
                        rrc/coerce-exceptions-middleware
                        rrc/coerce-request-middleware
                        rrc/coerce-response-middleware]}}))

(defn- sort-schemas
  "Sorts components/schemas alphabetically so Swagger UI and the exported spec have a stable order."
  [response]
  ;; A missing schemas map stays nil instead of becoming an empty sorted map.
  (update-in response [:body :components :schemas]
             (fn [schemas]
               (when schemas
                 (into (sorted-map) schemas)))))

(defn openapi-spec-route
  []
  (let [handler (openapi/create-openapi-handler)]
    ["/openapi.json"
     {:get {:no-doc  true
            :openapi {:info {:title       "IxraVan API"
                             :description "API for IxraVan"
                             :version     "3.0"}}
            :handler (fn [req] (sort-schemas (handler req)))}}]))

(defn openapi-docs-handler
  [prefix]
  (swagger-ui/create-swagger-ui-handler
   {:path   (format "%s/docs" prefix)
    :url    (format "%s/openapi.json" prefix)
    :config {:validatorUrl nil
             :docExpansion "list"}}))

(defn sub-routes
  ([system] (sub-routes system {}))
  ([system {:keys [project-mcp-middleware]}]
   ;; This route sits outside the next "/api" entry, so it gets none of the authentication, scope
   ;; or instrumentation middleware.
   (let [api-prefix-route ["/api" (openapi-spec-route)]]
     (rring/ring-handler
      (build-router
       [api-prefix-route
        ["/api" {:middleware [api-auth/wrap-authenticated
                              ;; Every route in this group needs a token that carries the
                              ;; "restapi.read" scope.
                              (api-auth/->wrap-validate-scope #{"restapi.read"})
                              m/wrap-instrumented]
                 :responses  {400 {:body [:ref "BadRequestError"]}
                              401 {:body [:ref "UnauthorizedError"]}
                              403 {:body [:ref "ForbiddenError"]}
                              404 {:body [:ref "NotFoundError"]}}}
         account-api/sub-routes
         analytics-api/sub-routes
         dashboards-api/sub-routes
         ;; When the flag is off this is nil and gets filtered out by build-router.
         (when (safeguards-enabled? system)
           (safeguards-api/sub-routes
            {:project-privilege     "api.project.configuration.read"
             :project-mcp-middleware project-mcp-middleware
             :response-config       safeguards-api/response-config}))
         (when (reborn-quality-enabled? system)
           quality/sub-routes)]])
      ;; Each default handler is tried in turn: the Swagger UI serves "/api/docs", and the last one
      ;; returns nil for anything else.
      (rring/routes
       (openapi-docs-handler "/api")
       (fn [_request] nil))))))
