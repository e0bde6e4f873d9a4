;; Builds the reitit route data for the analytics API: areas, tags, per-project tag scopes, metric
;; queries, metric definitions and dashboards. Each handler takes the `system` component from the
;; request and hands it, with the request and the coerced path or body params, to the analytical or
;; dashboards namespace, then wraps the result with `ok`, `created` or `sorted-page`. Mutating
;; routes add `wrap-authorize-admin`, and every dashboard route is gated by a per-account feature
;; flag. All groups are concatenated and mounted under `/analytics`, where camel-case response
;; middleware applies to every child route.
(ns ixravan.features.api-reborn.routes.analytics
  "This namespace defines the analytics API routes."
  (:require [ixravan.features.api.analytics :as analytical]
            [ixravan.features.api.core :as api-core]
            [ixravan.features.api-reborn.middleware :as mw]
            [ixravan.features.api-reborn.analytics-dashboards :as dashboards]
            [ixravan.features.api-reborn.schemas.analytics :as schema]
            [ixravan.features.api-reborn.schemas.dashboards :as dashboard-schema]
            [ixravan.features.api-reborn.schemas.errors :as error-schema]
            [ixravan.features.api-reborn.routes.utils :refer [ok created sorted-page wrap-authorize-admin body-params path-params path-param]]
            [ixravan.features.analytics.analysis-queries.metric-description :as metric-desc]
            [ixravan.features.api-reborn.schemas.query-params :as qp]
            [ixravan.features.components.auth :as auth]
            [ixravan.features.components.ff :as ff]
            [reitit.coercion.malli]))

;; =============================================================================
;; Areas
;; =============================================================================

(def areas-routes
  ;; The admin middleware vector and the `areaId` path schema are shared by several methods below;
  ;; `merge` or `assoc` adds a `:body` schema to the shared path map where a method needs one.
  (let [admin-mw [wrap-authorize-admin]
        area-id {:path {:areaId :int}}]
    [["/areas"
      {:get  {:summary "List all areas"
              :parameters {:query qp/query-page-params}
              :handler (fn [{:keys [system] :as req}]
                         ;; `sorted-page` gets the full area collection, the key to list items
                         ;; under, and the request, whose query params (validated by
                         ;; `qp/query-page-params`) drive sorting and paging.
                         (sorted-page (analytical/analytical-areas system req) :areas req))
              :responses {200 {:body schema/areas-response}}}
       :post {:summary "Create a new area"
              :middleware admin-mw
              :parameters {:body [:map
                                  [:name :string]
                                  [:parentAreaId {:optional true} :int]]}
              :handler (fn [{:keys [system] :as req}]
                         ;; `created` pairs with the declared 201 response, while the other area
                         ;; methods use `ok` and 200.
                         (created (analytical/add-area system req (body-params req))))
              :responses {201 {:body [:ref "Area"]}}}}]
     ["/areas/{areaId}"
      {:get    {:summary "Get area by ID"
                :parameters area-id
                :handler (fn [{:keys [system] :as req}]
                           ;; `path-param` reads the id that reitit has already coerced to an int
                           ;; by the `area-id` schema.
                           (ok (analytical/get-area system req (path-param :areaId req))))
                :responses {200 {:body [:ref "Area"]}}}
       :patch  {:summary "Update area"
                :parameters (merge area-id {:body {:name :string}})
                :middleware admin-mw
                :handler (fn [{:keys [system] :as req}]
                           ;; Only `name` is accepted in the body, so the edit can rename but
                           ;; cannot change the parent area.
                           (ok (analytical/edit-area system req (path-param :areaId req) (body-params req))))
                :responses {200 {:body [:ref "Area"]}}}
       :delete {:summary "Delete area"
                :parameters area-id
                :middleware admin-mw
                :handler (fn [{:keys [system] :as req}]
                           (ok (analytical/delete-area system req (path-param :areaId req))))
                :responses {200 {:body error-schema/success-response}}}}]
     ["/areas/{areaId}/projects"
      {:post   {:summary "Assign projects to area"
                :parameters (assoc area-id :body {:projectIds [:vector :int]})
                :middleware admin-mw
                :handler (fn [{:keys [system] :as req}]
                           ;; Path and body params are merged into one map, so the area id and
                           ;; `projectIds` reach `assign-area` together.
                           (ok (analytical/assign-area system req (merge (path-params req) (body-params req)))))
                :responses {200 {:body error-schema/success-response}}}
       :delete {:summary "Unassign all projects from area"
                :parameters area-id
                :middleware admin-mw
                :handler (fn [{:keys [system] :as req}]
                           ;; Removes every project from the area, unlike the
                           ;; `/projects/{projectId}` route below, which removes one.
                           (ok (analytical/unassign-area system req (path-param :areaId req))))
                :responses {200 {:body error-schema/success-response}}}}]
     ["/areas/{areaId}/projects/{projectId}"
      {:delete {:summary "Unassign specific project from area"
                :parameters {:path {:areaId :int :projectId :int}}
                :middleware admin-mw
                :handler (fn [{:keys [system] :as req}]
                           ;; Both ids come from the path, and each is coerced to an int by the
                           ;; route's schema.
                           (ok (analytical/unassign-area-project system req (path-param :areaId req) (path-param :projectId req))))
                :responses {200 {:body error-schema/success-response}}}}]]))

;; =============================================================================
;; Tags
;; =============================================================================

(def tags-routes
  [["/tags"
    {:get  {:summary "List all tags"
            :parameters {:query qp/query-page-params}
            :handler (fn [{:keys [system] :as req}]
                       ;; Unscoped tag listing; the project routes below call the three-argument
                       ;; form of `analytical-tags` to narrow it.
                       (sorted-page (analytical/analytical-tags system req) :tags req))
            :responses {200 {:body schema/tags-response}}}
     :post {:summary "Create a new tag"
            :parameters {:body [:map [:name :string]]}
            :middleware [wrap-authorize-admin]
            :handler (fn [{:keys [system] :as req}]
                       ;; Tag creation is admin-only, but listing and reading tags need no admin
                       ;; check.
                       (created (analytical/add-tag system req (body-params req))))
            :responses {201 {:body [:ref "Tag"]}}}}]
   ["/tags/{tagId}"
    {:get    {:summary "Get tag by ID"
              :parameters {:path {:tagId :int}}
              :handler (fn [{:keys [system] :as req}]
                         (ok (analytical/get-tag system req (path-param :tagId req))))
              :responses {200 {:body [:ref "Tag"]}}}
     :patch  {:summary "Update tag"
              :parameters {:path {:tagId :int}
                           :body {:name :string}}
              :middleware [wrap-authorize-admin]
              :handler (fn [{:keys [system] :as req}]
                         (ok (analytical/edit-tag system req (path-param :tagId req) (body-params req))))
              :responses {200 {:body [:ref "Tag"]}}}
     :delete {:summary "Delete tag"
              :parameters {:path {:tagId :int}}
              :middleware [wrap-authorize-admin]
              :handler (fn [{:keys [system] :as req}]
                         (ok (analytical/delete-tag system req (path-param :tagId req))))
              :responses {200 {:body error-schema/success-response}}}}]])

;; =============================================================================
;; Projects & Analytical Units
;; =============================================================================

(def ^:private unit-scope-description
  ;; Shown as the route description in the generated API docs; the priority it describes is not
  ;; applied by `unit-scope`, which passes every given param on.
  (str "Scope is determined by the first matching query param: "
       "component > team > language. "
       "Omit all three to target the project itself. "
       "Passing multiple scope params is not recommended — only the highest-priority one takes effect."))

;; All three scope params are optional strings; none of them set means the scope is the project
;; itself.
(def ^:private unit-scope-query
  [:map
   [:component {:optional true} :string]
   [:team {:optional true} :string]
   [:language {:optional true} :string]])

;; Builds the scope map by starting from the project id and adding only the scope names the caller
;; supplied, renamed with a `-name` suffix. Example: projectId 7 with `?team=core` gives
;; `{:project-id 7 :team-name "core"}`; adding `&language=clj` also adds `:language-name "clj"`, so
;; choosing between several names is left to the callee.
(defn- unit-scope
  "Build the analytical-unit search-params map from path + query params."
  [request]
  ;; The project id is read from the `projectId` path segment. The query values come from the
  ;; coerced `:parameters`, not the raw query string.
  (let [{project-id :projectId} (path-params request)
        {:keys [component team language]} (:query (:parameters request))]
    (cond-> {:project-id project-id}
      component (assoc :component-name component)
      team      (assoc :team-name team)
      language  (assoc :language-name language))))

;; Route-level `:parameters` and `:description` on each path below are shared by every method under
;; it, so `unit-scope` can read the project id and scope query in each handler.
(def ^:private projects-routes
  [["/projects"
    {:get {:summary "List all projects"
           :parameters {:query qp/query-page-params}
           :handler (fn [{:keys [system] :as req}]
                      ;; Lists projects with the same sorted paging as areas and tags.
                      (sorted-page (analytical/analytical-projects system req) :projects req))
           :responses {200 {:body schema/projects-response}}}}]
   ["/projects/{projectId}/tags"
    ;; Route-level parameters shared by all methods of this path.
    {:parameters {:path {:projectId :int} :query unit-scope-query}
     :description unit-scope-description
     :get {:summary "List tags for project, component, team, or language"
           :parameters {:query (into unit-scope-query
                                     [qp/query-page-size qp/query-page-token qp/query-sort])}
           :handler (fn [{:keys [system] :as req}]
                      ;; `into` appends the page-size, page-token and sort entries to the scope
                      ;; `:map` schema, so GET accepts scope and paging params together.
                      (sorted-page
                       ;; Passing the scope map restricts the listed tags to the project or to the
                       ;; chosen component, team or language.
                       (analytical/analytical-tags system req (unit-scope req))
                       :tags req))
           :responses {200 {:body schema/tags-response}}}
     :post {:summary "Assign tags to project, component, team, or language"
            :parameters {:body [:map [:tagIds [:vector :int]]]}
            :handler (fn [{:keys [system] :as req}]
                       ;; The scope map and the `tagIds` body are merged, so one call carries both
                       ;; the target unit and the tags to assign.
                       (ok (analytical/assign-tags system req (merge (unit-scope req) (body-params req)))))
            :responses {200 {:body error-schema/success-response}}}
     :delete {:summary "Unassign all tags from project, component, team, or language"
              :handler (fn [{:keys [system] :as req}]
                         ;; Clears every tag on the scoped unit; the `{tagId}` route below removes
                         ;; a single tag.
                         (ok (analytical/unassign-tags system req (unit-scope req))))
              :responses {200 {:body error-schema/success-response}}}}]
   ["/projects/{projectId}/tags/{tagId}"
    {:parameters {:path {:projectId :int :tagId :int} :query unit-scope-query}
     :description unit-scope-description
     :delete {:summary "Unassign specific tag from project, component, team, or language"
              :handler (fn [{:keys [system] :as req}]
                         ;; Uses the same scope as the collection routes, extended with the one tag
                         ;; to unassign.
                         (ok (analytical/unassign-tag-from-unit
                              system req
                              ;; `tagId` comes from the path, and `:tag-id` is added in kebab case
                              ;; to match the scope map's keys.
                              (assoc (unit-scope req) :tag-id (path-param :tagId req)))))
              :responses {200 {:body error-schema/success-response}}}}]])

;; =============================================================================
;; Queries
;; =============================================================================

(def ^:private query-routes
  [["/query"
    {:post {:summary "Query user's default area metrics"
            :openapi {:deprecated true}
            :handler (fn [{:keys [system] :as req}]
                       ;; `nil` is passed in place of an area-params map, so the query is not tied
                       ;; to any area id; the route is flagged deprecated in the docs.
                       (ok (analytical/query-user system req nil)))
            :responses {200 {:body :any}}}}]
   ["/query/area/{areaId}"
    {:post {:summary "Query area metrics"
            :parameters {:path {:areaId :int}
                         :body schema/analytics-date-range-params}
            :handler (fn [{:keys [system] :as req}]
                       ;; The path `areaId` and the date-range body are merged into one params map
                       ;; for the query.
                       (ok (analytical/query-area system req (merge (path-params req) (body-params req)))))
            :responses {200 {:body schema/analytics-area-query-response}}}}]
   ["/query/analytical-unit/{analyticalUnitId}"
    {:post {:summary "Query analytical unit metrics"
            :parameters {:path {:analyticalUnitId :int}
                         :body schema/analytics-date-range-params}
            :handler (fn [{:keys [system] :as req}]
                       ;; Same shape as the area query, keyed by the analytical unit id instead.
                       (ok (analytical/query-analytical-unit system req (merge (path-params req) (body-params req)))))
            :responses {200 {:body schema/analytics-analytical-unit-query-response}}}}]])

;; =============================================================================
;; Metric Definitions
;; =============================================================================

(def ^:private metric-routes
  [["/metrics"
    {:get {:summary "List all metric definitions"
           :handler (fn [_req] (ok (metric-desc/metrics)))
           :responses {200 {:body schema/metrics-response}}}}]])

;; =============================================================================
;; Dashboards
;; =============================================================================

;; Per-account dashboard feature flag; always on when there is no system.
(defn- dashboards-enabled? [system user]
  (or (nil? system)
      ;; Only the account and user ids are given to the flag check, so the flag can differ per
      ;; account or per user.
      (ff/on? (api-core/api-ff system) :panorama-user-dashboards
              (select-keys user [:account-id :user-id]))))

;; Middleware that only calls the handler when the dashboards flag is on,
;; otherwise it yields nil.
(defn- wrap-dashboards-enabled
  [handler]
  (fn [{:keys [system] :as request}]
    ;; The user is resolved from the auth component on every request, before the flag is checked.
    (let [user (auth/user (api-core/api-auth system) request)]
      ;; When the flag is off the handler is never called and the whole call returns `nil`.
      (when (dashboards-enabled? system user)
        (handler request)))))

(def dashboards-routes
  ;; reitit applies middleware vectors outermost-first, so the admin check runs before the flag
  ;; check. Only dashboard creation uses this pair; the other dashboard methods apply only the flag
  ;; check.
  (let [admin-mw [wrap-authorize-admin wrap-dashboards-enabled]
        dashboard-id {:path {:dashboardId :int}}
        owner-query  {:query [:map [:owner {:optional true} :boolean]]}]
    [["/dashboards"
      {:get  {:summary "List account dashboards"
              :parameters owner-query
              :middleware [wrap-dashboards-enabled]
              :handler (fn [{:keys [system] :as req}] (dashboards/list-dashboards system req))
              :responses {200 {:body dashboard-schema/dashboards-list-response}}}
       :post {:summary "Create a dashboard"
              :middleware admin-mw
              :parameters {:body dashboard-schema/dashboard-create-request}
              :handler (fn [{:keys [system] :as req}]
                         ;; The return value is not wrapped in `created` here, so the dashboards
                         ;; namespace must build the 201 response itself.
                         (dashboards/create-dashboard system req (body-params req)))
              :responses {201 {:body dashboard-schema/dashboard-instance-response}}}}]
     ["/dashboards/{dashboardId}"
      {:get    {:summary "Get dashboard by ID"
                :parameters dashboard-id
                :middleware [wrap-dashboards-enabled]
                :handler (fn [{:keys [system] :as req}]
                           ;; As with the other dashboard handlers, the result is returned as is,
                           ;; without `ok`.
                           (dashboards/get-dashboard system req (path-param :dashboardId req)))
                :responses {200 {:body dashboard-schema/dashboard-instance-response}}}
       :patch  {:summary "Update dashboard"
                :parameters (merge dashboard-id
                                   {:body dashboard-schema/dashboard-update-request})
                :middleware [wrap-dashboards-enabled]
                :handler (fn [{:keys [system] :as req}]
                           ;; Unlike create, update applies only the flag check, with no admin
                           ;; middleware.
                           (dashboards/update-dashboard system req (path-param :dashboardId req) (body-params req)))
                :responses {200 {:body dashboard-schema/dashboard-instance-response}}}
       :delete {:summary "Delete dashboard"
                :parameters dashboard-id
                :middleware [wrap-dashboards-enabled]
                :handler (fn [{:keys [system] :as req}]
                           ;; The response uses its own delete schema rather than the generic
                           ;; success response used for areas and tags.
                           (dashboards/delete-dashboard system req (path-param :dashboardId req)))
                :responses {200 {:body dashboard-schema/delete-dashboard-response}}}}]
     ["/dashboards/{dashboardId}/restore"
      {:post {:summary "Restore a soft-deleted dashboard"
              :parameters dashboard-id
              :middleware [wrap-dashboards-enabled]
              :handler (fn [{:keys [system] :as req}]
                         ;; Takes only the dashboard id and is a separate POST route from delete.
                         (dashboards/restore-dashboard system req (path-param :dashboardId req)))
              :responses {200 {:body dashboard-schema/dashboard-instance-response}}}}]
     ["/dashboard-templates"
      {:get {:summary "List dashboard templates"
             :middleware [wrap-dashboards-enabled]
             :handler (fn [{:keys [system] :as req}]
                        ;; Takes no parameters; only the feature flag gates the template list.
                        (dashboards/list-dashboard-templates system req))
             :responses {200 {:body dashboard-schema/dashboard-templates-response}}}}]]))

;; =============================================================================
;; Combined Routes
;; =============================================================================

(def analytics-routes
  ;; `concat` keeps this order of groups; the result is a lazy sequence of route vectors, consumed
  ;; by `into` below.
  (concat metric-routes
          areas-routes
          tags-routes
          projects-routes
          query-routes
          dashboards-routes))

;; =============================================================================
;; Assembled sub-router
;; =============================================================================

(def sub-routes
  ;; `into` puts each route vector after the `/analytics` data map, so every route becomes a child
  ;; that inherits the camel-case response middleware and the `analytics` tag.
  (into ["/analytics" {:middleware [mw/wrap-camel-response] :tags ["analytics"]}]
        analytics-routes))
